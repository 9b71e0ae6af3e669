package io.flowtree.git;

import io.flowtree.jobs.FileStager;

import java.io.IOException;
import java.util.Set;

/**
 * The two sides of a merge, precomputed once so that callers can ask, per file,
 * whether each side actually changed it.
 *
 * <p>Each side is diffed against the merge-base of {@code HEAD} and the merged
 * commit, not against one another.</p>
 */
public final class MergeSides {
    private final String mergedCommit;
    private final Set<String> branchChanges;
    private final Set<String> baseChanges;
    private final boolean trusted;

    private MergeSides(String mergedCommit,
                       Set<String> branchChanges, Set<String> baseChanges,
                       boolean trusted) {
        this.mergedCommit = mergedCommit;
        this.branchChanges = branchChanges;
        this.baseChanges = baseChanges;
        this.trusted = trusted;
    }

    /**
     * Computes the two sides of {@code mergedCommit} relative to {@code HEAD}.
     *
     * @param gitOps Git operations bound to the worktree
     * @param mergedCommit The final merged commit
     * @param trusted True if the base side is a trusted upstream commit
     * @return The changed paths of both sides
     * @throws IOException If no merge-base can be found or a git command fails
     * @throws InterruptedException If a git command is interrupted
     */
    public static MergeSides of(FileStager.GitOperations gitOps,
                                String mergedCommit, boolean trusted)
            throws IOException, InterruptedException {
        // A blank or null merge-base means the two commits share no history, so no side can be
        // computed.
        String mergeBase = gitOps.executeOrNull("merge-base", "HEAD", mergedCommit);
        if (mergeBase == null || mergeBase.trim().isEmpty()) {
            throw new IOException("Could not find the merge-base of HEAD and " + mergedCommit);
        }
        // Both diffs start at the merge-base, so a file both sides changed appears in both sets.
        return new MergeSides(
                mergedCommit,
                gitOps.changedPaths(mergeBase.trim(), "HEAD"),
                gitOps.changedPaths(mergeBase.trim(), mergedCommit),
                trusted);
    }

    /** @return True if the merged-in side is a trusted upstream commit. */
    public boolean isTrusted() {
        return trusted;
    }

    /** @return The final merged commit. */
    public String mergedCommit() {
        return mergedCommit;
    }

    /**
     * @param path Repository-relative file path
     * @return True if the base (upstream) side changed this file since the merge-base
     */
    public boolean baseChanged(String path) {
        return baseChanges.contains(path);
    }

    /**
     * @param path Repository-relative file path
     * @return True if the branch side changed this file since the merge-base
     */
    public boolean branchChanged(String path) {
        return branchChanges.contains(path);
    }

    /**
     * Chooses the clean side a path should be taken from.
     *
     * <p>A path the base side did not change is taken from {@code HEAD}. A path the base
     * side changed is taken from the merged commit only if the base is trusted and the
     * branch side did not change it; otherwise no clean side is chosen.</p>
     *
     * @param path Repository-relative file path
     * @return The clean side to take from: {@link #mergedCommit()} or {@code HEAD}, or
     *         null if no clean side can be chosen
     */
    public String cleanSource(String path) {
        // If upstream left the file alone, the branch's version is the only change and is taken as
        // it stands.
        if (!baseChanged(path)) return "HEAD";
        // A file both sides touched, or any untrusted upstream change, yields null so the caller
        // must resolve it some other way.
        return trusted && !branchChanged(path) ? mergedCommit : null;
    }
}
