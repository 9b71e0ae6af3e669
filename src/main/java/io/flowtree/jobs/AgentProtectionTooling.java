/*
 * Fetches a protection script's text as it stood at the merge base of the upstream base branch and
 * HEAD, trying each configured local clone in order. The read method skips a clone that is not a
 * directory, has no resolvable base ref, gives a merge-base that is not a bare hex SHA, or lacks
 * the file at that commit. The first clone that succeeds is logged and its text returned.
 * resolveBaseRef prefers origin/<baseBranch> when it verifies to a SHA, and otherwise falls back
 * to the remote's default branch. Nothing here decides whether anything is allowed.
 */
package io.flowtree.jobs;

import io.flowtree.git.GitOperations;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.galbenia.io.ConsoleFeatures;

/**
 * Reads the agent protection scripts from the merge base of the upstream base
 * branch and {@code HEAD}, rather than from the working checkout.
 *
 * <p>The scripts live in {@code tools/ci/agent-protection/}. Reading them at the
 * merge base yields the base-branch version regardless of changes made on the
 * current branch. This class makes no allow/deny decision; it only returns the
 * script text.</p>
 */
public final class AgentProtectionTooling {
	/** The protection scripts, relative to the repository root. */
	public static final String DIRECTORY = "tools/ci/agent-protection/";

	/** A bare commit SHA, used to refuse reading from anything else as the merge base. */
	private static final Pattern SHA_PATTERN = Pattern.compile("^[0-9a-fA-F]{7,40}$");

	private final List<String> repositories;
	private final String baseBranch;

	/**
	 * Creates a reader over the given local clones.
	 *
	 * @param repositories repository paths to try, in order
	 * @param baseBranch   the upstream base branch, or {@code null} to fall back to
	 *                     the remote's default branch
	 */
	public AgentProtectionTooling(List<String> repositories, String baseBranch) {
		// List.copyOf makes an unmodifiable copy, so later changes to the caller's list do not
		// affect lookups, and it throws NullPointerException on a null element. A null list
		// becomes empty, so read then returns null at once.
		this.repositories = repositories != null ? List.copyOf(repositories) : Collections.emptyList();
		this.baseBranch = baseBranch;
	}

	/**
	 * Reads a single script from the merge base of the base branch and
	 * {@code HEAD} in the first local clone that can supply it.
	 *
	 * @param script the script file name
	 * @param logger console for the read note
	 * @return the script text as it exists at the merge base, or {@code null} when
	 *         no local clone can supply it
	 * @throws IOException          if a git command fails to launch
	 * @throws InterruptedException if a git command is interrupted
	 */
	public String read(String script, ConsoleFeatures logger) throws IOException, InterruptedException {
		String path = DIRECTORY + script;
		for (String repository : repositories) {
			// A path that is not a directory skips the clone before any git command runs against
			// it.
			if (!Files.isDirectory(Path.of(repository))) {
				continue;
			}
			GitOperations git = new GitOperations(repository, null);
			// A clone where neither the configured branch nor the remote default resolves is
			// skipped, not treated as a failure.
			String baseRef = resolveBaseRef(git);
			if (baseRef == null) {
				continue;
			}
			GitOperations.Result mergeBase = git.executeForStdout("merge-base", baseRef, "HEAD");
			String commit = mergeBase.output().trim();
			// The trimmed output must be 7 to 40 hex digits. A failed command, empty output or
			// error text skips the clone, so show never receives anything but a SHA before the
			// colon.
			if (!mergeBase.succeeded() || !SHA_PATTERN.matcher(commit).matches()) {
				continue;
			}
			// The argument takes the form "<sha>:tools/ci/agent-protection/<script>" and names the
			// file as stored at that commit, so edits in the working tree or on the branch cannot
			// change what is read. If the file is absent there, the loop moves on to the next
			// clone.
			GitOperations.Result content = git.executeForStdout("show", commit + ":" + path);
			if (content.succeeded()) {
				logger.log("Read " + path + " from " + repository + " at merge-base " + commit);
				// The text is returned untrimmed, unlike the SHA.
				return content.output();
			}
		}
		// Reached when the list is empty or every clone was skipped.
		return null;
	}

	/**
	 * Resolves the upstream base ref usable as the merge-base anchor in a clone.
	 *
	 * @param git the clone to resolve against
	 * @return a ref naming the upstream base, or {@code null} when neither the
	 *         configured branch nor the remote default resolves
	 */
	private String resolveBaseRef(GitOperations git) throws IOException, InterruptedException {
		// A null or empty branch goes straight to the remote default.
		if (baseBranch != null && !baseBranch.isEmpty()) {
			GitOperations.Result preferred = git.executeForStdout(
					"rev-parse", "--verify", "--quiet", "origin/" + baseBranch);
			// Only a verified lookup whose trimmed output is a hex SHA counts. The ref name is
			// returned, not the SHA. For example, baseBranch "main" yields "origin/main".
			if (preferred.succeeded() && SHA_PATTERN.matcher(preferred.output().trim()).matches()) {
				return "origin/" + baseBranch;
			}
		}
		GitOperations.Result head = git.executeForStdout(
				"symbolic-ref", "--short", "refs/remotes/origin/HEAD");
		// Unlike the preferred branch, the default ref's output is not checked against the SHA
		// pattern. Success with non-empty output is enough.
		String ref = head.output().trim();
		if (head.succeeded() && !ref.isEmpty()) {
			return ref;
		}
		return null;
	}
}
