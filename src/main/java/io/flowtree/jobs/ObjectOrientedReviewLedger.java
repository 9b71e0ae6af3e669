package io.flowtree.jobs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The questions a review has already answered, recorded where the next run will
 * find them.
 *
 * <p>The ledger lives beside the repository rather than inside it, in a
 * per-branch file, and keeps a reviewer from being asked again about something
 * it already decided.</p>
 *
 * <p>A stored verdict answers for one thing only: the content identity it was
 * recorded against. Editing the class changes that identity and so voids the
 * verdict without anyone revoking it.</p>
 */
class ObjectOrientedReviewLedger {

    private static final String SEPARATOR = "\t";

    /**
     * The verdicts that may be recorded by default. A caller whose settled state
     * is something else -- the audit's {@code AUDITED} -- passes its own.
     */
    static final Set<String> REVIEW_VERDICTS = Set.of("CLEAN", "FIXED");

    /** The ledgers' folder, resolved against the working directory's parent. */
    static final String LEDGER_DIR = ".flowtree-locks/oop-verdicts";

    private final Path file;
    private final Set<String> settled;
    private Map<String, String> verdicts;

    /**
     * @param file the ledger, or {@code null} for a ledger that remembers nothing
     */
    ObjectOrientedReviewLedger(Path file) {
        this(file, REVIEW_VERDICTS);
    }

    /**
     * @param file the ledger, or {@code null} for a ledger that remembers nothing
     * @param settled the verdicts that may be recorded
     */
    ObjectOrientedReviewLedger(Path file, Set<String> settled) {
        this.file = file;
        this.settled = Set.copyOf(settled);
    }

    /**
     * The ledger for a job's branch, or one that remembers nothing.
     *
     * @param job the job that is reviewing
     * @param suffix the file name suffix for the branch's ledger
     * @param settled the verdicts it may record
     * @return the branch's ledger under the shared store, or one with no file
     *         when the branch or working directory is unknown
     */
    static ObjectOrientedReviewLedger forBranch(GitManagedJob job, String suffix, Set<String> settled) {
        // The target branch is preferred; the base branch is used only when there is no target.
        String branch = job.getTargetBranch() != null ? job.getTargetBranch() : job.getBaseBranch();
        return new ObjectOrientedReviewLedger(branchFile(job.getWorkingDirectory(), branch, suffix), settled);
    }

    /**
     * The ledger the reviews of {@code branch} share. It sits beside the
     * repository rather than inside it, keeping bookkeeping out of the diff
     * under review and out of anything staged.
     *
     * @param workingDirectory the worktree that names the store, or {@code null}
     * @param branch the branch
     * @param suffix the caller's file name for each branch
     * @return the ledger's file, or {@code null} when none can be named
     */
    private static Path branchFile(String workingDirectory, String branch, String suffix) {
        // A null file makes the ledger remember nothing: reads find no verdicts and writes are
        // dropped.
        if (workingDirectory == null || branch == null || branch.isEmpty()) return null;
        Path repoRoot = Path.of(workingDirectory);
        // A root working directory has no parent, so no store can be placed beside it.
        Path parent = repoRoot.getParent();
        if (parent == null) return null; // no parent directory to hold the store
        String repoName = repoRoot.getFileName() != null ? repoRoot.getFileName().toString() : "repo";
        return parent.resolve(LEDGER_DIR)
                .resolve(repoName)
                .resolve(branch.replaceAll("[^A-Za-z0-9._-]", "-") + suffix);
    }

    /**
     * Whether a class's current revision already carries a verdict.
     *
     * @param classPath the class file, repo-relative forward slashes
     * @param blobId the class's content identity, or {@code null} when unknown
     * @return {@code true} when its current revision already carries a verdict
     */
    boolean isReviewed(String classPath, String blobId) {
        return verdict(classPath, blobId) != null;
    }

    /**
     * What the ledger answers for a class at its current revision.
     *
     * @param classPath the class file, repo-relative forward slashes
     * @param blobId the class's content identity, or {@code null} when unknown
     * @return the verdict, or {@code null} when none is recorded for this revision
     */
    String verdict(String classPath, String blobId) {
        // A null identity never matches, so unknown content always counts as unreviewed.
        if (blobId == null || classPath == null) return null;
        return load().get(key(blobId, classPath));
    }

    /**
     * Records a verdict.
     *
     * @param classPath the class file, repo-relative forward slashes
     * @param blobId the class's content identity
     * @param verdict one of this ledger's settled verdicts; anything else is ignored
     */
    void record(String classPath, String blobId, String verdict) {
        if (blobId == null || classPath == null || !isSettled(verdict)) return;
        String key = key(blobId, classPath);
        // Recording the same verdict again writes nothing, so repeated runs do not grow the file.
        if (verdict.equals(load().get(key))) return;
        // load() above has set verdicts, so the map is non-null here.
        verdicts.put(key, verdict);
        persist(key, verdict);
    }

    /**
     * The verdicts this ledger records as a question answered.
     *
     * @param verdict the verdict in question
     * @return {@code true} when recording it means the question is settled
     */
    private boolean isSettled(String verdict) {
        return verdict != null && settled.contains(verdict);
    }

    private static String key(String blobId, String classPath) {
        // The identity comes first, so each key splits at its first tab into identity and path.
        return blobId + SEPARATOR + classPath;
    }

    /**
     * Loads the ledger at most once.
     *
     * <p>Only verdicts that are settled are kept.</p>
     */
    private Map<String, String> load() {
        if (verdicts != null) return verdicts;
        verdicts = new LinkedHashMap<>();
        if (file == null || !Files.isRegularFile(file)) {
            // Not yet on disk is an empty ledger.
            return verdicts;
        }
        try {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                // On disk each line is identity, verdict, path; the limit of 3 keeps any tab
                // inside the path.
                String[] parts = line.split(SEPARATOR, 3);
                // Lines with a verdict this ledger does not accept are skipped, so ledgers for
                // different uses can tell their verdicts apart.
                if (parts.length == 3 && isSettled(parts[1])) {
                    // A later line for the same key overrides an earlier one.
                    verdicts.put(key(parts[0], parts[2]), parts[1]);
                }
            }
        } catch (IOException e) {
            // An unreadable ledger answers nothing.
            verdicts.clear();
        }
        return verdicts;
    }

    /**
     * Appends one verdict to the ledger file.
     *
     * <p>Best-effort recordkeeping: losing a line costs a repeated question,
     * while aborting the review would destroy work already done.</p>
     */
    private void persist(String key, String verdict) {
        if (file == null) return;
        String[] parts = key.split(SEPARATOR, 2);
        String line = parts[0] + SEPARATOR + verdict + SEPARATOR + parts[1] + "\n";
        try {
            Files.createDirectories(file.getParent());
            // Append-only; nothing is ever removed, and an outdated entry simply stops matching
            // once the content changes.
            Files.writeString(file, line, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            // Best effort -- see above.
        }
    }
}
