package io.flowtree.git;

import java.util.regex.Pattern;

/**
 * Reads, strips, and writes a single-line git commit-message trailer.
 */
public final class CommitTrailer {
    private final String key;
    private final Pattern line;

    /**
     * Defines a trailer with the given key.
     *
     * @param key The trailer token, without the trailing colon
     */
    public CommitTrailer(String key) {
        this.key = key;
        // Case-insensitive and multiline, so a line such as "  key  : x" matches wherever it sits;
        // Pattern.quote keeps regex characters in the key literal.
        this.line = Pattern.compile("(?im)^[ \t]*" + Pattern.quote(key) + "[ \t]*:.*$");
    }

    /** @return The trailer token, without the trailing colon. */
    public String key() {
        return key;
    }

    /**
     * Returns {@code message} with every {@code key:} line removed. Every remaining
     * line, including the last, is terminated with a newline.
     *
     * @param message The commit message
     * @return The message without the trailer, or an empty string for a null or empty message
     */
    public String strip(String message) {
        if (message == null || message.isEmpty()) return "";

        StringBuilder out = new StringBuilder(message.length());
        // One final newline is dropped before splitting, and the -1 limit keeps the remaining
        // trailing empty fields, so "a\n" splits into "a" alone and comes back as "a\n".
        String body = message.endsWith("\n") ? message.substring(0, message.length() - 1) : message;
        for (String text : body.split("\n", -1)) {
            if (!this.line.matcher(text).matches()) out.append(text).append('\n');
        }
        return out.toString();
    }

    /**
     * Returns {@code message} with the trailer set to {@code value}, replacing any existing
     * trailer line and starting a fresh trailing line if needed.
     *
     * @param message The commit message
     * @param value The trailer value, or null/empty to remove the trailer entirely
     * @return The updated message
     */
    public String apply(String message, String value) {
        String cleaned = strip(message);
        if (value == null || value.isEmpty()) return cleaned;

        // The newline is added only when strip returned nothing; any non-empty strip result
        // already ends in one.
        return cleaned + (cleaned.endsWith("\n") ? "" : "\n") + this.key + ": " + value + "\n";
    }
}
