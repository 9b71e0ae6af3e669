/*
 * Runs the git command line against one working copy: a command's exit status and standard
 * output, the changed paths of the working copy, the paths a job never stages (build output, IDE
 * and OS litter), and the PATH a child process needs to find git and the build tools on hosts
 * where the JVM was started with a bare PATH.
 */
package io.flowtree.git;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

/**
 * Runs git in one repository.
 */
public class GitOperations {
	/** Directories added to PATH when absent, so git, mvn and python3 are found. */
	private static final List<String> EXTRA_PATH = List.of(
			"/usr/local/bin", "/opt/homebrew/bin", "/usr/bin", "/bin");

	/** Path segments a job never stages. */
	private static final Set<String> EXCLUDED_SEGMENTS = Set.of(
			"target", "build", "node_modules", ".idea", ".gradle", ".DS_Store", "__pycache__",
			".flowtree-locks");

	private final String repository;
	private final Map<String, String> environment;

	/**
	 * The result of one git command.
	 *
	 * @param exitCode the exit status
	 * @param output the standard output
	 * @param error the standard error
	 */
	public record Result(int exitCode, String output, String error) {
		/** @return whether the command exited with status 0 */
		public boolean succeeded() { return exitCode == 0; }
	}

	/**
	 * @param repository the working copy git runs in
	 * @param environment extra environment variables for every command, or null
	 */
	public GitOperations(String repository, Map<String, String> environment) {
		this.repository = repository;
		this.environment = environment;
	}

	/** @return the working copy */
	public String getRepository() { return repository; }

	/**
	 * Runs {@code git <args>} and captures its output.
	 *
	 * @param args the git arguments
	 * @return the exit status and output
	 * @throws IOException when git cannot be started
	 * @throws InterruptedException when interrupted while waiting
	 */
	public Result executeForStdout(String... args) throws IOException, InterruptedException {
		List<String> command = new ArrayList<>();
		command.add("git");
		command.addAll(List.of(args));
		ProcessBuilder pb = new ProcessBuilder(command).directory(new File(repository));
		augmentPath(pb);
		if (environment != null) pb.environment().putAll(environment);
		Process process = pb.start();
		process.getOutputStream().close();
		CompletableFuture<String> err = CompletableFuture.supplyAsync(() -> read(process.getErrorStream()));
		String out = read(process.getInputStream());
		int exit = process.waitFor();
		return new Result(exit, out, err.join());
	}

	/**
	 * Runs {@code git <args>}.
	 *
	 * @param args the git arguments
	 * @return the exit status
	 * @throws IOException when git cannot be started
	 * @throws InterruptedException when interrupted while waiting
	 */
	public int execute(String... args) throws IOException, InterruptedException {
		return executeForStdout(args).exitCode();
	}

	/**
	 * Runs {@code git <args>} and fails on a nonzero status.
	 *
	 * @param args the git arguments
	 * @return the standard output
	 * @throws IOException when git cannot be started or fails
	 * @throws InterruptedException when interrupted while waiting
	 */
	public String require(String... args) throws IOException, InterruptedException {
		Result r = executeForStdout(args);
		if (!r.succeeded()) {
			throw new IOException("git " + String.join(" ", args) + " failed (" + r.exitCode()
					+ "): " + r.error().trim());
		}
		return r.output();
	}

	/**
	 * Lists the changed paths of a working copy (staged, unstaged and untracked).
	 *
	 * @param workDir the working copy
	 * @return the repository-relative paths, in git's order
	 * @throws IOException when the listing cannot be read
	 */
	public static List<String> requireChangedFiles(String workDir) throws IOException {
		try {
			String status = new GitOperations(workDir, null)
					.require("status", "--porcelain", "-z", "--untracked-files=all");
			return StatusEntry.paths(StatusEntry.parseAll(status));
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IOException("interrupted while listing changed files", e);
		}
	}

	/**
	 * @param path a repository-relative path
	 * @return whether the path lies in build output or tool litter, which a job never stages
	 */
	public static boolean isExcludedPath(String path) {
		if (path == null || path.isEmpty()) return true;
		for (String segment : path.split("/")) {
			if (EXCLUDED_SEGMENTS.contains(segment)) return true;
		}
		return path.endsWith(".class") || path.endsWith(".log");
	}

	/**
	 * Adds the usual tool directories to a child process's PATH when they are missing.
	 *
	 * @param pb the process to start
	 */
	public static void augmentPath(ProcessBuilder pb) {
		Map<String, String> env = pb.environment();
		String path = env.getOrDefault("PATH", "");
		Set<String> parts = new LinkedHashSet<>(List.of(path.split(File.pathSeparator)));
		parts.remove("");
		parts.addAll(EXTRA_PATH);
		env.put("PATH", String.join(File.pathSeparator, parts));
	}

	private static String read(InputStream in) {
		try (in) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return "";
		}
	}
}
