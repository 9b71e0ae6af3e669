package io.flowtree.github;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What review cannot resolve on a branch: the unresolved review threads on its
 * pull request and the TODOs the branch itself added, rendered as the block a
 * caller appends to its escalation message.
 *
 * <p>The unresolved-thread set doubles as the review-activity stamp when
 * {@link #reviewThreadsComplete} is set (see {@link #reviewActivity(String)}).</p>
 *
 * @param prUrl                   the branch's open pull request, or {@code null}
 * @param unresolvedThreads       the unresolved review threads, one summarised finding each
 * @param addedTodos              the TODO introductions the branch added, one finding each
 * @param reviewThreadsComplete   whether {@code unresolvedThreads} is complete and
 *                                therefore safe to fingerprint
 */
public record PullRequestEscalation(String prUrl, List<PullRequestEscalation.Finding> unresolvedThreads,
									List<PullRequestEscalation.Finding> addedTodos, boolean reviewThreadsComplete) {

	/** An escalation with nothing attached. */
	public static final PullRequestEscalation NONE = new PullRequestEscalation(null, List.of(), List.of(), false);

	/**
	 * @return the review-activity stamp under {@code label}, or {@code null} when
	 * there is no safe fingerprint: there must be a pull request, the thread set
	 * must be complete (see {@link #reviewThreadsComplete}), and every thread
	 * needs its anchor URL, which serves as its id.
	 */
	public ReviewActivity reviewActivity(String label) {
		// An incomplete list could leave threads out and make a later comparison report nothing
		// new, so no stamp is produced.
		if (prUrl == null || !reviewThreadsComplete) return null;
		// The TreeSet drops duplicate anchors and sorts them, so the stamp does not depend on the
		// order of the threads.
		Set<String> threads = new TreeSet<>();
		for (Finding thread : unresolvedThreads) {
			// A single thread without an anchor makes the whole stamp unavailable rather than
			// partial. An empty but complete list still yields a stamp with no threads.
			if (thread.url() == null || thread.url().isBlank()) return null;
			threads.add(thread.url());
		}
		return new ReviewActivity(label, threads);
	}

	/**
	 * Appends the escalation block to {@code message}: the pull-request link when
	 * a pull request exists, then the two buckets. The shape is fixed no matter
	 * which bucket is empty, so every escalation message reads the same way.
	 *
	 * @param message the message being built
	 */
	public void appendTo(StringBuilder message) {
		if (prUrl != null) {
			message.append("\n\nPull request: ").append(prUrl);
		}

		appendSection(message, "Unresolved review threads", unresolvedThreads);
		appendSection(message, "TODOs added on this branch", addedTodos);
	}

	private static void appendSection(StringBuilder message, String title, List<Finding> findings) {
		message.append("\n\n").append(title).append(':');
		// A null list is treated like an empty one: the heading followed by "- none".
		if (findings == null || findings.isEmpty()) {
			message.append("\n- none");
			return;
		}

		for (Finding finding : findings) {
			message.append('\n').append(finding.toBullet());
		}
	}

	/**
	 * One escalation bullet: a path, an optional line, an optional anchor URL, and
	 * a short detail line.
	 *
	 * @param path   the file the finding is attached to
	 * @param line   the line within {@code path}, or {@code 0} when none applies
	 * @param url    the jump link for this one finding (a file line link for a
	 *               TODO, the thread's own anchor for a review comment), or
	 *               {@code null} when there is none
	 * @param detail a human-readable description, or {@code null}
	 */
	public record Finding(String path, int line, String url, String detail) {
		/**
		 * Captures the new-file start line from a hunk header, e.g. "@@ -12,5 +20,7 @@" gives 20;
		 * the line counts are optional.
		 */
		private static final Pattern HUNK_HEADER = Pattern.compile("^@@ -\\d+(?:,\\d+)? \\+(\\d+)");
		private static final Pattern TODO_MARKER = Pattern.compile("\\bTODO\\b");
		private static final int MAX_DETAIL_LENGTH = 120;

		/**
		 * Summarises one captured review comment as an escalation bullet. Only the
		 * first nonblank line of the body is kept, clipped to keep a long comment
		 * from flooding the message.
		 *
		 * @param path the file {@code body} is attached to
		 * @param line the line within {@code path}, or {@code 0} when none applies
		 * @param url  the comment's anchor URL, or {@code null}
		 * @param body the comment body, or {@code null}
		 * @return the escalation bullet for the comment
		 */
		public static Finding reviewComment(String path, int line, String url, String body) {
			String detail = null;
			if (body != null) {
				// The limit -1 keeps trailing empty pieces, which the blank check skips; the first
				// nonblank line wins.
				for (String bodyLine : body.split("\n", -1)) {
					String trimmed = bodyLine.strip();
					if (trimmed.isEmpty()) continue;
					// Clipping keeps 117 characters and adds "...", so a 200-character line ends
					// up exactly MAX_DETAIL_LENGTH long.
					detail = trimmed.length() <= MAX_DETAIL_LENGTH ? trimmed
							: trimmed.substring(0, MAX_DETAIL_LENGTH - 3) + "...";
					break;
				}
			}

			return new Finding(path, line, url, detail);
		}

		/**
		 * Extracts the TODO introductions from a file's diff, i.e. the added lines
		 * that carry the word TODO.
		 *
		 * @param path    the file the diff belongs to
		 * @param patch   the file's unified diff
		 * @param fileUrl the URL of {@code path} on GitHub, or {@code null}; each
		 *                finding's anchor line is added to it
		 * @return one finding per added TODO line
		 */
		public static List<Finding> addedTodos(String path, String patch, String fileUrl) {
			List<Finding> todos = new ArrayList<>();
			// newLine holds the new-file number of the next diff line, and it only has meaning
			// once the first hunk header has set it.
			int newLine = 0;
			for (String line : patch.split("\n", -1)) {
				if (line.startsWith("@@")) {
					Matcher header = HUNK_HEADER.matcher(line);
					if (header.find()) newLine = Integer.parseInt(header.group(1));
				} else if (line.startsWith("+")) {
					if (TODO_MARKER.matcher(line).find()) {
						String url = fileUrl == null ? null : fileUrl + "#L" + newLine;
						todos.add(new Finding(path, newLine, url, null));
					}
					newLine++;
				} else if (!line.startsWith("-") && !line.startsWith("\\")) {
					// A context line advances the new file; removed lines and
					// "\ No newline" markers do not.
					newLine++;
				}
			}
			return todos;
		}

		/**
		 * Renders this finding as one bullet, e.g.
		 * {@code - `path:line` — detail (url)}.
		 *
		 * @return the bullet text
		 */
		public String toBullet() {
			StringBuilder bullet = new StringBuilder("- `").append(path);
			// A line of 0 or less drops the ":line" part, giving "- `src/A.java`" instead of "-
			// `src/A.java:12` — rename (u)".
			if (line > 0) bullet.append(':').append(line);
			bullet.append('`');
			if (detail != null && !detail.isBlank()) {
				bullet.append(" — ").append(detail.strip());
			}
			if (url != null && !url.isBlank()) {
				bullet.append(" (").append(url).append(')');
			}
			return bullet.toString();
		}
	}
}
