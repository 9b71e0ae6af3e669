/*
 * Works out which files of a job's working copy would be staged for its commit: every changed
 * path except build output and tool litter, paths under a .ftignore marker, and, while
 * sensitive-file protection is on, the files a job must not touch unsigned (CI settings, agent
 * hooks). Its GitOperations interface is the view of git that the job's gates use.
 */
package io.flowtree.jobs;

import io.flowtree.git.FtignoreMatcher;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Chooses the files a job stages.
 */
public class FileStager {
	/** Path prefixes held back while sensitive-file protection is on. */
	static final List<String> SENSITIVE_PREFIXES = List.of(".github/", ".claude/", "tools/ci/");

	/**
	 * The git commands the gates run in a job's working copy.
	 */
	public interface GitOperations {
		/**
		 * @param args git arguments
		 * @return the exit status
		 * @throws IOException when git cannot be started
		 * @throws InterruptedException when interrupted
		 */
		int execute(String... args) throws IOException, InterruptedException;

		/**
		 * @param args git arguments
		 * @return the standard output, or null when the command failed
		 * @throws IOException when git cannot be started
		 * @throws InterruptedException when interrupted
		 */
		String executeForStdoutOrNull(String... args) throws IOException, InterruptedException;

		/**
		 * Runs a command whose output is a NUL- or newline-separated path list.
		 *
		 * @param args git arguments
		 * @return the paths, or null when the command failed
		 * @throws IOException when git cannot be started
		 * @throws InterruptedException when interrupted
		 */
		default Set<String> executeForPaths(String... args) throws IOException, InterruptedException {
			String out = executeForStdoutOrNull(args);
			if (out == null) return null;
			Set<String> paths = new LinkedHashSet<>();
			for (String p : out.split("[\0\n]")) {
				if (!p.isEmpty()) paths.add(p);
			}
			return paths;
		}

		/**
		 * @param args git arguments
		 * @return the standard output, or null on failure or error
		 */
		default String executeOrNull(String... args) {
			try {
				return executeForStdoutOrNull(args);
			} catch (IOException e) {
				return null;
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return null;
			}
		}

		/**
		 * @param from a commit
		 * @param to a later commit
		 * @return the paths changed between them; empty when git fails
		 */
		default Set<String> changedPaths(String from, String to) {
			String out = executeOrNull("diff", "--name-only", "-z", from, to);
			if (out == null) return Set.of();
			Set<String> paths = new LinkedHashSet<>();
			for (String p : out.split("\0")) {
				if (!p.isEmpty()) paths.add(p);
			}
			return paths;
		}
	}

	/**
	 * What a staging pass would stage and what it holds back.
	 *
	 * @param stagedFiles the paths to stage
	 * @param skippedFiles the changed paths held back
	 */
	public record StagingResult(List<String> stagedFiles, List<String> skippedFiles) {
		/** @return the paths to stage */
		public List<String> getStagedFiles() { return stagedFiles; }

		/** @return the changed paths held back */
		public List<String> getSkippedFiles() { return skippedFiles; }
	}

	private final File workingDirectory;
	private final boolean protectSensitiveFiles;

	/**
	 * @param workingDirectory the job's working copy
	 * @param protectSensitiveFiles whether sensitive paths are held back
	 */
	public FileStager(File workingDirectory, boolean protectSensitiveFiles) {
		this.workingDirectory = workingDirectory;
		this.protectSensitiveFiles = protectSensitiveFiles;
	}

	/**
	 * Sorts the changed paths of the working copy into staged and held back.
	 *
	 * @param changed the changed paths
	 * @return the split
	 */
	public StagingResult evaluate(List<String> changed) {
		List<String> staged = new ArrayList<>();
		List<String> skipped = new ArrayList<>();
		for (String path : changed) {
			if (io.flowtree.git.GitOperations.isExcludedPath(path)
					|| FtignoreMatcher.isIgnored(workingDirectory, path)
					|| (protectSensitiveFiles && isSensitive(path))) {
				skipped.add(path);
			} else {
				staged.add(path);
			}
		}
		return new StagingResult(List.copyOf(staged), List.copyOf(skipped));
	}

	/**
	 * Lists the working copy's changes and sorts them.
	 *
	 * @return the split
	 * @throws IOException when the changes cannot be listed
	 */
	public StagingResult preview() throws IOException {
		return evaluate(io.flowtree.git.GitOperations.requireChangedFiles(workingDirectory.getPath()));
	}

	/**
	 * @param path a repository-relative path
	 * @return whether the path is one a job must not change unsigned
	 */
	static boolean isSensitive(String path) {
		return SENSITIVE_PREFIXES.stream().anyMatch(path::startsWith)
				|| Arrays.asList(".gitattributes", ".gitmodules").contains(path);
	}
}
