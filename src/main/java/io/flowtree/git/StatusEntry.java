package io.flowtree.git;

import java.util.ArrayList;
import java.util.List;

/**
 * A single entry in {@code git status --porcelain -z} output.
 *
 * <p>The {@code -z} form terminates records with NUL rather than a newline,
 * which keeps paths containing spaces intact, and a rename/copy entry is
 * immediately followed by one more NUL-separated field holding its source path
 * (see {@link #isRenameOrCopy()}). {@link #parseAll} skips that extra field and
 * ignores records too short to carry a path.</p>
 *
 * @param code The two-character porcelain status code, such as {@code " M"} or {@code ??}
 * @param path The path reported by git, exactly as given
 */
public record StatusEntry(String code, String path) {
    /**
     * Parses raw {@code git status --porcelain -z} output.
     *
     * <p>Only a malformed record is skipped; the rest of the output is still parsed.</p>
     *
     * @param statusOutput Raw stdout of {@code git status --porcelain -z}
     * @return Every changed path
     */
    public static List<StatusEntry> parseAll(String statusOutput) {
        List<StatusEntry> entries = new ArrayList<>();
        String[] fields = statusOutput.split("\0", -1);
        for (int i = 0; i < fields.length; i++) {
            String field = fields[i];
            // A record needs two code characters, a space and at least one path character, so four
            // characters minimum; the trailing empty field after the final NUL is skipped here
            // too.
            if (field.length() <= 3) continue;
            StatusEntry entry = new StatusEntry(field.substring(0, 2), field.substring(3));
            // Skips the source-path field that follows a rename or copy so it is not parsed as a
            // record of its own.
            if (entry.isRenameOrCopy()) i++;
            entries.add(entry);
        }
        return entries;
    }

    /**
     * Extracts the bare paths from a list of entries.
     *
     * @param entries The entries from {@link #parseAll(String)}
     * @return The path of each entry, rename/copy records carrying only their current path
     */
    public static List<String> paths(List<StatusEntry> entries) {
        List<String> files = new ArrayList<>();
        for (StatusEntry entry : entries) files.add(entry.path());
        return files;
    }

    /** @return True if this entry is a rename or copy, whose next field is the source path */
    public boolean isRenameOrCopy() {
        return code.indexOf('R') >= 0 || code.indexOf('C') >= 0;
    }

    /** @return True if this entry is unmerged (a merge conflict) in the git index */
    public boolean isUnmerged() {
        // Besides any U, both-added and both-deleted also mark a conflict.
        return code.indexOf('U') >= 0 || "AA".equals(code) || "DD".equals(code);
    }
}
