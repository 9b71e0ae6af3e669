package io.flowtree.controller;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.Instant;

/**
 * Persists the {@link RemediationState} of each workstream the controller
 * submits for automated remediation, so the budget survives across jobs and
 * restarts.
 *
 * <p>{@link #evaluateSubmission} is the decision point consulted before an
 * automated submission. A remediation pass that produces a fix earns the
 * budget back.</p>
 *
 * <p>Failures are logged at warn level; write failures are surfaced to the
 * caller.</p>
 */
public class RemediationStateStore extends ControllerDatabase {

	/** Table storing one remediation-state row per workstream. */
	private static final String CREATE_TABLE =
		"CREATE TABLE IF NOT EXISTS pr_remediation (" +
		"workstream_id VARCHAR(255) PRIMARY KEY, " +
		"repo_url VARCHAR(1000), " +
		"branch VARCHAR(255), " +
		"consecutive_no_progress INTEGER DEFAULT 0 NOT NULL, " +
		"last_produced_commit VARCHAR(64), " +
		"notified BOOLEAN DEFAULT FALSE NOT NULL, " +
		"updated_at TIMESTAMP)";

	/**
	 * Table mapping a submitted remediation job to its workstream, so the
	 * commit a pass produced can be attributed back to the workstream its
	 * budget belongs to.
	 */
	private static final String CREATE_JOBS_TABLE =
		"CREATE TABLE IF NOT EXISTS pr_remediation_job (" +
		"job_id VARCHAR(255) PRIMARY KEY, " +
		"workstream_id VARCHAR(255) NOT NULL)";

	/**
	 * Creates a store backed by the given database path.
	 *
	 * @param dbPath HSQLDB connection string
	 */
	public RemediationStateStore(String dbPath) {
		super(dbPath);
	}

	@Override
	protected void prepare() throws SQLException {
		try (Statement stmt = connection().createStatement()) {
			// Both tables must exist before registerJob or completeJob run, since each writes to
			// or reads from pr_remediation_job.
			stmt.execute(CREATE_TABLE);
			stmt.execute(CREATE_JOBS_TABLE);
		}
	}

	/**
	 * Records that {@code jobId} was submitted to work on {@code workstreamId}.
	 *
	 * <p>Must run before the job's completion is offered to
	 * {@link #completeJob}, because the job-to-workstream mapping is created
	 * only here.</p>
	 *
	 * @param jobId the submitted job identifier
	 * @param workstreamId the workstream the job was submitted to work on
	 */
	public synchronized void registerJob(String jobId, String workstreamId) {
		if (!isOpen() || jobId == null || jobId.isEmpty()
				|| workstreamId == null || workstreamId.isEmpty()) {
			return;
		}

		// MERGE makes a re-registration of the same job overwrite its workstream instead of
		// failing on the primary key.
		final String sql = "MERGE INTO pr_remediation_job USING (VALUES(?, ?)) AS vals(jid, wid) " +
			"ON pr_remediation_job.job_id = vals.jid " +
			"WHEN MATCHED THEN UPDATE SET workstream_id = vals.wid " +
			"WHEN NOT MATCHED THEN INSERT (job_id, workstream_id) VALUES (vals.jid, vals.wid)";

		try (PreparedStatement ps = connection().prepareStatement(sql)) {
			ps.setString(1, jobId);
			ps.setString(2, workstreamId);
			ps.executeUpdate();
		} catch (SQLException e) {
			// A failed registration is only logged; the later completion then finds no mapping and
			// leaves the budget untouched.
			warn("Failed to register remediation job " + jobId + ": " + e.getMessage());
		}
	}

	/**
	 * Notifies the store that a job has completed and attributes its result to
	 * the workstream it was registered for.
	 *
	 * <p>A commit is recorded only when the job produced one and it counts as
	 * a pass. The attribution rides the {@code pr_remediation_job} mapping
	 * written by {@link #registerJob}.</p>
	 *
	 * <p>The registration is removed only once its work is done, because it is
	 * the only thing that maps the produced commit to a workstream. If the read
	 * or write fails the registration stays.</p>
	 *
	 * @param jobId the completed job identifier
	 * @param workstreamId accepted for call-site clarity; attribution is by registration
	 * @param branch the task branch the job committed to
	 * @param producedCommit the commit observed on the branch, or null
	 * @param countsAsPass whether the job's result counts as a remediation pass
	 * @return the state after the notification, or null when nothing changed
	 */
	public synchronized RemediationState completeJob(String jobId, String workstreamId, String branch,
													 String producedCommit, boolean countsAsPass) {
		if (!isOpen() || jobId == null || jobId.isEmpty()) {
			return null;
		}

		String registeredWorkstream = registeredWorkstream(jobId);
		if (registeredWorkstream == null) {
			// Not a remediation job we can attribute; there is no budget to touch.
			return null;
		}

		// A job that produced no usable commit still has its mapping dropped, because keeping it
		// would gain nothing on a retry.
		if (!countsAsPass || producedCommit == null || producedCommit.isEmpty()) {
			// Nothing to record, so nothing needs retrying.
			forgetJob(jobId);
			return null;
		}

		// The registration is the only source for this commit, so it is removed
		// only after the write lands.
		RemediationState current;
		try {
			// If the read fails, the mapping stays, so a later completion of the same job can
			// still record the commit.
			current = read(registeredWorkstream);
		} catch (SQLException e) {
			warn("Failed to read remediation state for " + registeredWorkstream
				+ "; keeping the job registered so the produced commit is not lost: " + e.getMessage());
			return null;
		}
		if (current == null) {
			current = RemediationState.empty(registeredWorkstream);
		}

		RemediationState next = current.withProducedCommit(producedCommit);
		// repoUrl is passed as null so the stored repository survives; only the branch may change
		// here.
		if (!write(next, null, branch)) {
			return null;
		}
		// Runs only after the write succeeds; a failed write keeps the mapping for a later
		// attempt.
		forgetJob(jobId);
		return next;
	}

	/**
	 * Looks up the workstream a job was submitted to work on.
	 *
	 * @param jobId the job identifier
	 * @return the workstream, or null when the job was never registered or cannot be read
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
		} catch (SQLException e) {
			warn("Failed to read remediation job " + jobId + ": " + e.getMessage());
		}
		return null;
	}

	/**
	 * Forgets a job's workstream mapping once its completion has been handled.
	 *
	 * @param jobId the job identifier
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
	 * Returns the recorded state for a workstream.
	 *
	 * @param workstreamId the workstream identity
	 * @return the stored state, or {@linkplain RemediationState#empty a zero
	 *         state} when the workstream has no row or the read fails
	 */
	public synchronized RemediationState get(String workstreamId) {
		if (!isOpen() || workstreamId == null || workstreamId.isEmpty()) {
			// A closed store or a missing id reads as a zero state rather than failing the caller.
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
	 * Reads a workstream's row.
	 *
	 * @param workstreamId the workstream identity
	 * @return the stored state, or null when no row exists
	 * @throws SQLException if the read fails
	 */
	private RemediationState read(String workstreamId) throws SQLException {
		final String sql = "SELECT consecutive_no_progress, last_produced_commit, notified " +
			"FROM pr_remediation WHERE workstream_id = ?";
		try (PreparedStatement ps = connection().prepareStatement(sql)) {
			ps.setString(1, workstreamId);
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					// A row is rebuilt through the constructor, so a negative stored count is
					// clamped to zero here.
					return new RemediationState(workstreamId, rs.getInt(1),
						rs.getString(2), rs.getBoolean(3));
				}
			}
		}
		return null;
	}

	/**
	 * The outcome of {@link #evaluateSubmission}.
	 *
	 * <p>{@link #DISPATCH} is the only value that permits a submission. The two
	 * "spent" values differ only in whether the human should still be told: the
	 * notification is claimed once per exhaustion, so a workstream that keeps
	 * being triggered reports on the first trigger after its budget is spent
	 * and stays quiet thereafter.</p>
	 */
	public enum Decision {
		/** The budget allows an automated submission, which has been recorded. */
		DISPATCH,

		/** The budget is spent and the human had not yet been told; they should be. */
		BUDGET_SPENT_NOTIFY,

		/** The budget is spent and the human has already been told. */
		BUDGET_SPENT_SILENT,

		/**
		 * The budget could not be evaluated or persisted. No automated
		 * submission may proceed.
		 */
		UNAVAILABLE
	}

	/**
	 * Decides whether one more automated submission for a workstream may
	 * proceed, and records it when it may.
	 *
	 * <p>When the current head is not a commit a remediation pass produced, the
	 * budget restarts rather than carrying a spend earned against other code.</p>
	 *
	 * @param workstreamId the workstream about to be submitted
	 * @param budget the configured maximum (0 = unlimited)
	 * @param triggerCommit the commit the failing check ran against, or null
	 * @return the decision
	 */
	public synchronized Decision evaluateSubmission(String workstreamId, int budget, String triggerCommit) {
		if (!isOpen() || workstreamId == null || workstreamId.isEmpty()) {
			// With no store or no workstream id there is nothing to count against, so submission
			// is allowed without recording a spend.
			return Decision.DISPATCH;
		}

		RemediationState state;
		try {
			state = read(workstreamId);
		} catch (SQLException e) {
			// An unreadable budget is not an empty budget; refuse rather than
			// grant submissions whenever the database errors.
			warn("Failed to read remediation state for " + workstreamId
				+ "; refusing automated submission until it can be read: " + e.getMessage());
			return Decision.UNAVAILABLE;
		}
		if (state == null) {
			state = RemediationState.empty(workstreamId);
		}

		// Only a commit a remediation pass produced keeps the current count;
		// any other head restarts the budget.
		if (!state.wasProducedByRemediationPass(triggerCommit)) {
			state = state.afterForeignCommitReset();
		}

		if (state.budgetExhausted(budget)) {
			// An exhausted budget records no spend; the reset above is persisted only if the
			// notification claim writes.
			return claimNotification(state) ? Decision.BUDGET_SPENT_NOTIFY : Decision.BUDGET_SPENT_SILENT;
		}

		// The spend is persisted before DISPATCH is returned; if it cannot be stored, no
		// submission is allowed.
		if (!write(state.afterDispatch(), null, null)) {
			return Decision.UNAVAILABLE;
		}
		return Decision.DISPATCH;
	}

	/**
	 * Records that the human slot has been notified about an exhausted budget.
	 *
	 * <p>Claiming the notification is a compare-and-set: only the caller that
	 * flips {@code notified} from unset to set may send.</p>
	 *
	 * @param workstreamId the workstream whose budget is spent
	 * @return true if this call claimed the notification, false if it was
	 *         already claimed or could not be read
	 */
	public synchronized boolean markNotified(String workstreamId) {
		if (!isOpen() || workstreamId == null || workstreamId.isEmpty()) {
			return false;
		}
		RemediationState current;
		try {
			current = read(workstreamId);
		} catch (SQLException e) {
			// A failed read must not claim the notification.
			warn("Failed to read remediation state for " + workstreamId
				+ "; not claiming the notification: " + e.getMessage());
			return false;
		}
		// A missing row is claimed from a zero state, which creates the row with notified set.
		return claimNotification(current != null ? current : RemediationState.empty(workstreamId));
	}

	/**
	 * Releases a notification claim whose delivery was not accepted, so the
	 * next trigger reports the spent budget again instead of going silent.
	 *
	 * <p>Only a claim that was made may be released; releasing an unclaimed row
	 * is a no-op.</p>
	 *
	 * @param workstreamId the workstream whose notification was declined
	 * @return true if a claim was released
	 */
	public synchronized boolean releaseNotification(String workstreamId) {
		if (!isOpen() || workstreamId == null || workstreamId.isEmpty()) {
			return false;
		}
		RemediationState current;
		try {
			current = read(workstreamId);
		} catch (SQLException e) {
			warn("Failed to read remediation state for " + workstreamId
				+ "; not releasing the notification: " + e.getMessage());
			return false;
		}
		if (current == null || !current.isNotified()) {
			return false;
		}
		return write(current.afterNotificationUndelivered(), null, null);
	}

	/**
	 * Persists a claim on the notification if it has not already been made.
	 *
	 * @param current the state to consult and extend
	 * @return true if this call made the claim
	 */
	private boolean claimNotification(RemediationState current) {
		// The synchronized callers make this read-then-write act as a compare-and-set within this
		// store instance.
		if (current.isNotified()) {
			return false;
		}
		// A failed write returns false, so the notification counts as unclaimed.
		return write(current.afterNotified(), null, null);
	}

	/**
	 * Persists a state row, creating it if absent.
	 *
	 * @param state the state to write
	 * @param repoUrl the workstream's repository, or null to leave it as stored
	 * @param branch the workstream's branch, or null to leave it as stored
	 * @return true if the write succeeded
	 */
	private boolean write(RemediationState state, String repoUrl, String branch) {
		final String sql = "MERGE INTO pr_remediation USING (VALUES(?, ?, ?, ?, ?, ?, ?)) AS vals(wid, ru, br, cnp, lpc, nt, ua) " +
			"ON pr_remediation.workstream_id = vals.wid " +
			"WHEN MATCHED THEN UPDATE SET consecutive_no_progress = vals.cnp, " +
			"last_produced_commit = vals.lpc, notified = vals.nt, updated_at = vals.ua, " +
			"repo_url = COALESCE(vals.ru, pr_remediation.repo_url), " +
			"branch = COALESCE(vals.br, pr_remediation.branch) " +
			"WHEN NOT MATCHED THEN INSERT (workstream_id, repo_url, branch, " +
			"consecutive_no_progress, last_produced_commit, notified, updated_at) " +
			"VALUES (vals.wid, vals.ru, vals.br, vals.cnp, vals.lpc, vals.nt, vals.ua)";

		try (PreparedStatement ps = connection().prepareStatement(sql)) {
			ps.setString(1, state.getWorkstreamId());
			ps.setString(2, repoUrl);
			ps.setString(3, branch);
			ps.setInt(4, state.getPassCount());
			ps.setString(5, state.getLastProducedCommit());
			ps.setBoolean(6, state.isNotified());
			// The timestamp is set on every write, including the insert of a new row.
			ps.setTimestamp(7, Timestamp.from(Instant.now()));
			ps.executeUpdate();
			return true;
		} catch (SQLException e) {
			warn("Failed to write remediation state for " + state.getWorkstreamId() + ": " + e.getMessage());
			return false;
		}
	}
}
