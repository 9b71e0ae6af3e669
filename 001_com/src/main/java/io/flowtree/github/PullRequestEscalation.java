package io.flowtree.github;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Findings that could not be resolved during review and that are reported
 * along with an escalation.
 *
 * @param prUrl the escalated pull request, or {@code null} if it could not be determined
 * @param unresolvedThreads unresolved review threads of the pull request
 * @param addedTodos TODO comments introduced by the branch
 */
public record PullRequestEscalation(String prUrl,
                                    List<PullRequestEscalation.Finding> unresolvedThreads,
                                    List<PullRequestEscalation.Finding> addedTodos) {
    /**
     * No pull request and no findings: appending it adds only the two empty sections.
     */
    public static final PullRequestEscalation NONE =
            new PullRequestEscalation(null, List.of(), List.of());

    /**
     * Appends the pull-request link and the two finding sections to an escalation
     * message.
     *
     * @param message the message to continue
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
        // An empty or null section still prints, as "- none", so readers see it was checked.
        if (findings == null || findings.isEmpty()) {
            message.append("\n- none");
            return;
        }
        for (Finding finding : findings) {
            message.append('\n').append(finding.toBullet());
        }
    }

    /**
     * A single finding: where it is, what it says, and where to click to see it.
     *
     * @param path the file, or {@code null} when the finding is not tied to one
     * @param line the line, or {@code -1} when the finding is not tied to one
     * @param url the browser URL of the finding, or {@code null} if none is known
     * @param detail a short description, or {@code null} if none is available
     */
    public record Finding(String path, int line, String url, String detail) {
        /**
         * A unified-diff hunk header; group 1 is the first line number of the
         * hunk in the new version of the file.
         */
        private static final Pattern HUNK_HEADER =
                Pattern.compile("^@@ -\\d+(?:,\\d+)? \\+(\\d+)");

        private static final Pattern TODO_MARKER =
                Pattern.compile("\\bTODO\\b");

        private static final int MAX_DETAIL_LENGTH = 120;

        /**
         * Builds the finding for a review thread, deriving the detail as the
         * first non-blank line of the comment body.
         *
         * @param path the file the thread is attached to, or {@code null}
         * @param line the line the thread is attached to, or {@code -1} if not determinable
         * @param url the browser URL of the thread, or {@code null}
         * @param body the first comment's body
         * @return the finding
         */
        public static Finding reviewComment(String path, int line, String url, String body) {
            String detail = null;
            if (body != null) {
                for (String bodyLine : body.split("\n", -1)) {
                    String trimmed = bodyLine.strip();
                    if (!trimmed.isEmpty()) {
                        // Lines over 120 characters become 117 characters plus "...", so the
                        // detail is never longer than 120.
                        detail = trimmed.length() <= MAX_DETAIL_LENGTH
                                ? trimmed
                                : trimmed.substring(0, MAX_DETAIL_LENGTH - 3) + "...";
                        break;
                    }
                }
            }
            return new Finding(path, line, url, detail);
        }

        /**
         * Finds TODO comments introduced by a file's patch, each positioned at the
         * line it was added at.
         *
         * @param path the file
         * @param patch the unified diff as returned by the pull-files API
         * @param blobUrl the browser URL of the new version of the file, or {@code null}
         * @return the added TODOs
         */
        public static List<Finding> addedTodos(String path, String patch, String blobUrl) {
            List<Finding> todos = new ArrayList<>();
            // Stays 0 until the first hunk header sets it, so added lines before any header are
            // reported at line 0.
            int newLine = 0;

            for (String line : patch.split("\n", -1)) {
                if (line.startsWith("@@")) {
                    Matcher matcher = HUNK_HEADER.matcher(line);
                    if (matcher.find()) newLine = Integer.parseInt(matcher.group(1));
                } else if (line.startsWith("+")) {
                    if (TODO_MARKER.matcher(line).find()) {
                        String url = blobUrl == null ? null : blobUrl + "#L" + newLine;
                        todos.add(new Finding(path, newLine, url, null));
                    }
                    // Added lines and context lines advance the new-file counter; removed lines
                    // and "\ No newline" markers do not.
                    newLine++;
                } else if (!line.startsWith("-") && !line.startsWith("\\")) {
                    newLine++;
                }
            }
            return todos;
        }

        /**
         * @return the finding as a markdown bullet
         */
        public String toBullet() {
            // A null path prints as "null" inside the backticks.
            StringBuilder line = new StringBuilder("- `").append(path);
            // Line -1 or 0 is left out, so the bullet shows only the path.
            if (this.line > 0) line.append(':').append(this.line);
            line.append('`');
            if (detail != null && !detail.isBlank()) line.append(" — ").append(detail.strip());
            if (url != null && !url.isBlank()) line.append(" (").append(url).append(')');
            return line.toString();
        }
    }
}
