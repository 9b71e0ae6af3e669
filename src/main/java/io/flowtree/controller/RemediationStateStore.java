/*
 * Keeps a per-workstream remediation ledger in two tables: one row per workstream holding the
 * no-progress count, the last produced and dispatched commits, the notified latch and the encoded
 * review activity, plus a job table mapping remediation job IDs to workstreams. Every public
 * method reads the row through read, derives a new RemediationState and persists it with write, a
 * single MERGE upsert, all under the instance lock, so a read-decide-write sequence never
 * interleaves with another call on the same store. registerJob must precede completeJob for a
 * job's commit to be credited, and markNotified and releaseNotification toggle the one-shot
 * notification latch.
 */
package io.flowtree.controller;

import io.flowtree.github.ReviewActivity;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.Instant;

/**
 * Durable record of each workstream's remediation ledger.
 *
 * <p>{@link #evaluateSubmission} applies the no-progress budget and the
 * repeat-feedback guard, and records the dispatch in the same write that
 * decides it.
 *
 * <h3>Job attribution</h3>
 * Remediation jobs are registered against their workstream with
 * {@link #registerJob}. When such a job finishes, {@link #completeJob}
 * credits a produced commit to the workstream and forgets the
 * registration. Registrations are stored in the database, so they
 * survive restarts.
 *
 * @see RemediationState
 */
public class RemediationStateStore extends ControllerDatabase {

    /**
     * The last two columns appear here for fresh databases and again in ADDED_COLUMNS for older
     * tables, because CREATE TABLE IF NOT EXISTS leaves an existing table unchanged.
     */
    private static final String CREATE_TABLE =
            "CREATE TABLE IF NOT EXISTS pr_remediation ("
                    + "workstream_id VARCHAR(255) PRIMARY KEY, "
                    + "repo_url VARCHAR(1000), "
                    + "branch VARCHAR(255), "
                    + "consecutive_no_progress INTEGER DEFAULT 0 NOT NULL, "
                    + "last_produced_commit VARCHAR(64), "
                    + "notified BOOLEAN DEFAULT FALSE NOT NULL, "
                    + "updated_at TIMESTAMP, "
                    // Columns added later; see ADDED_COLUMNS.
                    + "last_dispatched_commit VARCHAR(64), "
                    + "last_review_state VARCHAR(16000))";

    /**
     * Must stay in step with the last two columns of CREATE_TABLE, or fresh and upgraded databases
     * would end up with different schemas.
     */
    private static final String[] ADDED_COLUMNS = {
            "ALTER TABLE pr_remediation ADD COLUMN last_dispatched_commit VARCHAR(64)",
            "ALTER TABLE pr_remediation ADD COLUMN last_review_state VARCHAR(16000)"
    };

    /**
     * job_id is the key, so a job maps to at most one workstream and re-registering replaces the
     * mapping instead of adding a row.
     */
    private static final String CREATE_JOBS_TABLE =
            "CREATE TABLE IF NOT EXISTS pr_remediation_job ("
                    + "job_id VARCHAR(255) PRIMARY KEY, "
                    + "workstream_id VARCHAR(255) NOT NULL)";

    /** Outcome of {@link #evaluateSubmission}. */
    public enum Decision {
        /** Within budget and not a repeat — dispatch the job. */
        DISPATCH,
        /** Budget spent and no notification claimed yet — send exactly one. */
        BUDGET_SPENT_NOTIFY,
        /** Budget spent but the notification was already claimed — drop silently. */
        BUDGET_SPENT_SILENT,
        /** The current commit was already reviewed — drop without charging. */
        ALREADY_REVIEWED,
        /**
         * The ledger could not be read or written. The submission is
         * refused rather than treated as a fresh workstream, so the
         * safety gate fails closed.
         */
        UNAVAILABLE
    }

    /**
     * Opens (creating if needed) the remediation ledger table in the
     * database file at {@code dbPath}.
     */
    public RemediationStateStore(String dbPath) {
        super(dbPath);
    }

    @Override
    protected void prepare() throws SQLException {
        // Both tables are created before addColumns runs, so the ALTER statements find
        // pr_remediation already present.
        try (Statement stmt = connection().createStatement()) {
            stmt.execute(CREATE_TABLE);
            stmt.execute(CREATE_JOBS_TABLE);
        }
        // Databases created before these columns existed lack them.
        addColumns(ADDED_COLUMNS);
    }

    /**
     * Records that {@code jobId} is a remediation pass for
     * {@code workstreamId}, so its completion can later be attributed to
     * the workstream.
     *
     * @param jobId remediation job ID
     * @param workstreamId stable workstream key the job works to fix
     */
    public synchronized void registerJob(String jobId, String workstreamId) {
        // A closed store or blank key is ignored without logging; nothing is registered, so a
        // later completeJob for this job returns null.
        if (!isOpen() || jobId == null || jobId.isEmpty()
                || workstreamId == null || workstreamId.isEmpty()) {
            return;
        }
        // Upsert keyed on job_id: registering job j1 for ws-a and then for ws-b leaves one row
        // mapping j1 to ws-b.
        final String sql = "MERGE INTO pr_remediation_job USING (VALUES(?, ?)) AS vals(jid, wid) "
                + "ON pr_remediation_job.job_id = vals.jid "
                + "WHEN MATCHED THEN UPDATE SET workstream_id = vals.wid "
                + "WHEN NOT MATCHED THEN INSERT (job_id, workstream_id) VALUES (vals.jid, vals.wid)";
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            ps.setString(1, jobId);
            ps.setString(2, workstreamId);
            ps.executeUpdate();
        } catch (SQLException e) {
            // A failed registration is only logged and the caller is not told; the job's
            // completion will later be ignored as unregistered.
            warn("Failed to register remediation job " + jobId + ": " + e.getMessage());
        }
    }

    /**
     * Attributes a finished remediation job to the workstream it was
     * registered against. When the job counts as a pass and produced a
     * commit, that commit is recorded (together with the branch) and the
     * registration is forgotten; otherwise the registration is simply
     * forgotten. Unregistered jobs are ignored.
     *
     * @param jobId finished job ID
     * @param workstreamId workstream key reported by the caller
     * @param branch branch the job worked on, or null
     * @param producedCommit branch tip the job pushed to, or null
     * @param countsAsPass whether the job's outcome counts as a pass
     * @return the updated state, or null when nothing was recorded
     */
    public synchronized RemediationState completeJob(String jobId, String workstreamId, String branch,
                                                     String producedCommit, boolean countsAsPass) {
        if (!isOpen() || jobId == null || jobId.isEmpty()) {
            return null;
        }

        // The workstream stored at registration is used, not the workstreamId argument; a failed
        // lookup is logged inside registeredWorkstream and handled like an unregistered job.
        final String registeredWorkstream = registeredWorkstream(jobId);
        if (registeredWorkstream == null) {
            return null;
        }

        // Only a passing job with a non-empty commit is credited; a failed job, or a passing one
        // that pushed nothing, falls through and only drops its registration.
        if (countsAsPass && producedCommit != null && !producedCommit.isEmpty()) {
            RemediationState current;
            try {
                current = read(registeredWorkstream);
            } catch (SQLException e) {
                // The registration stays in place so the produced commit
                // can still be credited later.
                warn("Failed to read remediation state for " + registeredWorkstream
                        + "; keeping the job registered so the produced commit is not lost: "
                        + e.getMessage());
                return null;
            }
            // A registered job whose workstream has no ledger row yet starts from an empty state,
            // so its first produced commit creates the row.
            if (current == null) {
                current = RemediationState.empty(registeredWorkstream);
            }

            final RemediationState next = current.withProducedCommit(producedCommit);
            // repoUrl is passed as null so COALESCE keeps any stored repo_url, while a non-null
            // branch replaces the stored branch.
            if (!write(next, null, branch)) {
                // Nothing was stored, so the registration must stay.
                return null;
            }
            // The registration is removed only after the write succeeded; a failed delete here is
            // just logged and leaves the job registered.
            forgetJob(jobId);
            return next;
        }

        forgetJob(jobId);
        return null;
    }

    /**
     * Returns null both when no row exists and when the query fails, so callers cannot tell the
     * two apart. Runs under the caller's lock.
     */
    private String registeredWorkstream(String jobId) {
        try (PreparedStatement ps = connection().prepareStatement(
                "SELECT workstream_id FROM pr_remediation_job WHERE job_id = ?")) {
            ps.setString(1, jobId);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return rs.getString(1);
                }
            }
            return null;
        } catch (SQLException e) {
            warn("Failed to read remediation job " + jobId + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Deleting an unknown job affects no rows and is not an error; SQL failures are logged and
     * swallowed.
     */
    private void forgetJob(String jobId) {
        try (PreparedStatement ps = connection().prepareStatement(
                "DELETE FROM pr_remediation_job WHERE job_id = ?")) {
            ps.setString(1, jobId);
            ps.executeUpdate();
        } catch (SQLException e) {
            warn("Failed to forget remediation job " + jobId + ": " + e.getMessage());
        }
    }

    /**
     * Returns the current ledger state for a workstream, or an empty
     * state when the workstream has no row yet.
     *
     * @param workstreamId stable workstream key
     * @return state copy; never null
     */
    public synchronized RemediationState get(String workstreamId) {
        // Never returns null: a closed store, blank key, missing row and failed read all yield
        // RemediationState.empty, indistinguishable from a fresh workstream.
        if (!isOpen() || workstreamId == null || workstreamId.isEmpty()) {
            return RemediationState.empty(workstreamId);
        }
        try {
            RemediationState state = read(workstreamId);
            return state != null ? state : RemediationState.empty(workstreamId);
        } catch (SQLException e) {
            warn("Failed to read remediation state for " + workstreamId + ": " + e.getMessage());
            return RemediationState.empty(workstreamId);
        }
    }

    /**
     * Unlike get, returns null for a missing row and lets SQLException propagate, so each caller
     * chooses between failing closed and defaulting to an empty state. Callers hold the instance
     * lock.
     */
    private RemediationState read(String workstreamId) throws SQLException {
        final String sql = "SELECT consecutive_no_progress, last_produced_commit, notified, "
                + "last_dispatched_commit, last_review_state FROM pr_remediation WHERE workstream_id = ?";
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            ps.setString(1, workstreamId);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    // Columns are read by position in SELECT order; the stored review-state text,
                    // which is NULL for rows written without activity, is handed to
                    // ReviewActivity.decode.
                    return new RemediationState(
                            workstreamId,
                            rs.getInt(1),
                            rs.getString(2),
                            rs.getBoolean(3),
                            rs.getString(4),
                            ReviewActivity.decode(rs.getString(5)));
                }
            }
        }
        return null;
    }

    /**
     * Decides whether a submission may dispatch. On DISPATCH the
     * dispatched commit is recorded, so an identical finding is not
     * dispatched twice. Once the budget is exhausted, submissions are
     * refused exactly once ({@link Decision#BUDGET_SPENT_NOTIFY}, via the
     * {@code notified} latch) and then dropped silently.
     *
     * @param workstreamId stable workstream key
     * @param budget the no-progress budget
     * @param triggerCommit branch tip the inbound item examined, or null
     * @return the decision
     */
    public synchronized Decision evaluateSubmission(String workstreamId, int budget,
                                                    String triggerCommit) {
        // Passing no activity makes the repeat guard compare the commit alone.
        return evaluateSubmission(workstreamId, budget, triggerCommit, (ReviewActivity) null);
    }

    /**
     * Activity-aware variant of {@link #evaluateSubmission(String, int,
     * String)}.
     *
     * @param workstreamId stable workstream key
     * @param budget the no-progress budget
     * @param triggerCommit branch tip the inbound item examined, or null
     * @param activity full activity observed at this pass, or null for a
     *                 commit-only check
     * @return the decision
     */
    public synchronized Decision evaluateSubmission(String workstreamId, int budget,
                                                    String triggerCommit,
                                                    ReviewActivity activity) {
        if (!isOpen() || workstreamId == null || workstreamId.isEmpty()) {
            return Decision.DISPATCH;
        }
        final RemediationState current;
        try {
            // A missing row (null) counts as a fresh workstream, but a failed read does not:
            // defaulting it to empty would reset the budget and allow dispatch.
            current = read(workstreamId);
        } catch (SQLException e) {
            warn("Failed to read remediation state for " + workstreamId
                    + "; refusing automated submission until it can be read: "
                    + e.getMessage());
            return Decision.UNAVAILABLE;
        }

        RemediationState state = current != null ? current : RemediationState.empty(workstreamId);

        // A commit not produced by a remediation pass breaks the
        // consecutive-no-progress streak.
        if (!state.wasProducedByRemediationPass(triggerCommit)) {
            // The reset lives only in memory until the next write here, the notification claim or
            // the dispatch record; the silent and already-reviewed paths return without storing
            // it.
            state = state.afterForeignCommitReset();
        }

        // Budget spent: refuse exactly once, then drop silently.
        if (state.budgetExhausted(budget)) {
            // The budget check precedes the repeat guard, so an exhausted workstream reports the
            // budget even for a reviewed commit; three submissions after exhaustion give NOTIFY,
            // SILENT, SILENT, and a failed latch write also yields SILENT.
            return claimNotification(state) ? Decision.BUDGET_SPENT_NOTIFY : Decision.BUDGET_SPENT_SILENT;
        }

        // Repeat guard: nothing changed since the last review.
        if (state.isRepeatOf(triggerCommit, activity)) {
            return Decision.ALREADY_REVIEWED;
        }

        // Record the dispatch so the repeat guard sees this commit and
        // activity next time.
        if (!write(state.afterDispatch(triggerCommit, activity), null, null)) {
            return Decision.UNAVAILABLE;
        }
        return Decision.DISPATCH;
    }

    /**
     * Claims the one-time budget-exhaustion notification for the
     * workstream. Returns true only when the {@code notified} latch was
     * not yet set and could be stored.
     *
     * @param workstreamId stable workstream key
     * @return true only the first time the notification may be sent
     */
    public synchronized boolean markNotified(String workstreamId) {
        if (!isOpen() || workstreamId == null || workstreamId.isEmpty()) {
            return false;
        }
        final RemediationState current;
        try {
            current = read(workstreamId);
        } catch (SQLException e) {
            // Fail closed: without a readable ledger the notification is
            // not claimed, so it cannot be delivered twice.
            warn("Failed to read remediation state for " + workstreamId
                    + "; not claiming the notification: " + e.getMessage());
            return false;
        }
        // For an unseen workstream the claim writes a new row through write.
        RemediationState state = current != null ? current : RemediationState.empty(workstreamId);
        return claimNotification(state);
    }

    /**
     * Releases a claimed notification for redelivery: clears the
     * {@code notified} latch {@link #markNotified} set and persists it,
     * which lets a later submission re-claim and re-send.
     *
     * <p>The clear is conditional on {@code notified} still being true.
     *
     * @param workstreamId stable workstream key
     * @return true only if a claimed notification was actually cleared
     */
    public synchronized boolean releaseNotification(String workstreamId) {
        if (!isOpen() || workstreamId == null || workstreamId.isEmpty()) {
            return false;
        }
        final RemediationState current;
        try {
            current = read(workstreamId);
        } catch (SQLException e) {
            warn("Failed to read remediation state for " + workstreamId
                    + "; not releasing the notification: " + e.getMessage());
            return false;
        }
        // A missing row or an unset latch leaves the store untouched and returns false, so a
        // second release in a row returns false.
        if (current != null && current.isNotified()) {
            return write(current.afterNotificationUndelivered(), null, null);
        }
        return false;
    }

    /**
     * Callers hold the instance lock; the latch test and the write are atomic only under that
     * lock, not in SQL. A false result covers both an already-set latch and a failed write.
     */
    private boolean claimNotification(RemediationState current) {
        if (current.isNotified()) {
            return false;
        }
        return write(current.afterNotified(), null, null);
    }

    /**
     * Upserts the whole row: every ledger column is overwritten from state, so callers must pass a
     * state derived from the latest read or earlier changes are lost; updated_at is stamped with
     * the current time on each write.
     */
    private boolean write(RemediationState state, String repoUrl, String branch) {
        // Passing null for repoUrl/branch must not clobber an existing
        // value, so COALESCE keeps the prior value when the caller did
        // not supply one.
        final String sql = "MERGE INTO pr_remediation USING (VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?)) "
                + "AS vals(wid, ru, br, cnp, lpc, nt, ua, ldc, lrs) "
                + "ON pr_remediation.workstream_id = vals.wid "
                + "WHEN MATCHED THEN UPDATE SET "
                + "consecutive_no_progress = vals.cnp, "
                + "last_produced_commit = vals.lpc, "
                + "notified = vals.nt, "
                + "updated_at = vals.ua, "
                + "last_dispatched_commit = vals.ldc, "
                + "last_review_state = vals.lrs, "
                + "repo_url = COALESCE(vals.ru, pr_remediation.repo_url), "
                + "branch = COALESCE(vals.br, pr_remediation.branch) "
                + "WHEN NOT MATCHED THEN INSERT (workstream_id, repo_url, branch, "
                + "consecutive_no_progress, last_produced_commit, notified, updated_at, "
                + "last_dispatched_commit, last_review_state) "
                + "VALUES (vals.wid, vals.ru, vals.br, vals.cnp, vals.lpc, vals.nt, vals.ua, vals.ldc, vals.lrs)";
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            ps.setString(1, state.getWorkstreamId());
            ps.setString(2, repoUrl);
            ps.setString(3, branch);
            // The state's pass count is what fills consecutive_no_progress, the column read back
            // as the first field of RemediationState.
            ps.setInt(4, state.getPassCount());
            ps.setString(5, state.getLastProducedCommit());
            ps.setBoolean(6, state.isNotified());
            ps.setTimestamp(7, Timestamp.from(Instant.now()));
            ps.setString(8, state.getLastDispatchedCommit());
            // Absent review activity is stored as SQL NULL rather than encoded.
            ps.setString(9, state.getLastReviewed() == null
                    ? null : state.getLastReviewed().encode());
            ps.executeUpdate();
            return true;
        } catch (SQLException e) {
            warn("Failed to write remediation state for " + state.getWorkstreamId() + ": " + e.getMessage());
            return false;
        }
    }
}
