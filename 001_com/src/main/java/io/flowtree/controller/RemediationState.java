package io.flowtree.controller;

/**
 * The persisted automated-remediation accounting for one workstream.
 *
 * <p>This value carries the remediation pass count across jobs and decides,
 * before a new job is submitted, whether another spend is allowed.</p>
 *
 * <p>Instances are immutable; every transition returns a new value so the store
 * can apply each one atomically.</p>
 */
public final class RemediationState {

	/** The workstream these counts belong to. */
	private final String workstreamId;

	/** Consecutive automated submissions that produced no commit of their own. */
	private final int passCount;

	/**
	 * The commit of the most recent commit-producing remediation pass, or null
	 * if none has been recorded.
	 */
	private final String lastProducedCommit;

	/** Whether the workstream's PR has already been reported to the human slot. */
	private final boolean notified;

	/**
	 * Creates a state value.
	 *
	 * @param workstreamId the workstream identity
	 * @param passCount the consecutive no-progress submission count, clamped at zero
	 * @param lastProducedCommit the last commit-producing pass's commit, or null
	 * @param notified whether the human has already been notified
	 */
	public RemediationState(String workstreamId, int passCount, String lastProducedCommit, boolean notified) {
		this.workstreamId = workstreamId;
		// Clamping keeps a negative stored count from reading as extra budget; for example -3
		// becomes 0, so budgetExhausted(2) still needs two spends.
		this.passCount = Math.max(0, passCount);
		this.lastProducedCommit = lastProducedCommit;
		this.notified = notified;
	}

	/**
	 * Returns the zero state for a workstream that has never been seen.
	 *
	 * @param workstreamId the workstream identity
	 * @return a fresh state with no spend and no recorded commit
	 */
	public static RemediationState empty(String workstreamId) {
		return new RemediationState(workstreamId, 0, null, false);
	}

	/** Returns the workstream identity. */
	public String getWorkstreamId() {
		return workstreamId;
	}

	/** Returns the consecutive no-progress submission count. */
	public int getPassCount() {
		return passCount;
	}

	/** Returns the last commit-producing pass's commit, or null. */
	public String getLastProducedCommit() {
		return lastProducedCommit;
	}

	/** Returns whether the human slot has already been notified. */
	public boolean isNotified() {
		return notified;
	}

	/**
	 * Tests whether {@code budget} no-progress submissions have been spent.
	 *
	 * <p>A budget of zero or less is treated as an unlimited grant and never
	 * exhausted.</p>
	 *
	 * @param budget the configured maximum (0 = unlimited)
	 * @return true if no further automated submission may be made
	 */
	public boolean budgetExhausted(int budget) {
		// With budget 3, counts 0 to 2 allow a submission and 3 or more refuse it; a budget of 0
		// or less never refuses.
		return budget > 0 && passCount >= budget;
	}

	/**
	 * Tests whether the given commit was produced by a remediation pass this
	 * controller dispatched.
	 *
	 * @param commit the commit observed on the task branch, or null
	 * @return true if the commit is the recorded produced commit
	 */
	public boolean wasProducedByRemediationPass(String commit) {
		// Null and empty commits never match, so a state with no recorded commit cannot treat an
		// unknown head as its own.
		return commit != null && !commit.isEmpty() && commit.equals(lastProducedCommit);
	}

	/**
	 * Records one more automated submission.
	 *
	 * @return the state after the spend
	 */
	public RemediationState afterDispatch() {
		// No upper bound is applied; the count only grows until a foreign-commit reset or a budget
		// check stops further dispatches.
		return new RemediationState(workstreamId, passCount + 1, lastProducedCommit, notified);
	}

	/**
	 * Records that the branch head was not a commit this controller produced.
	 *
	 * <p>The counter restarts and the notification is re-armed, so a new
	 * failure still reaches the human slot.</p>
	 *
	 * @return the state after the reset
	 */
	public RemediationState afterForeignCommitReset() {
		// The produced commit is kept, so only the count and the notification flag restart.
		return new RemediationState(workstreamId, 0, lastProducedCommit, false);
	}

	/**
	 * Records the commit left on the task branch by a remediation pass.
	 *
	 * @param commit the commit to record
	 * @return the state after recording
	 */
	public RemediationState withProducedCommit(String commit) {
		// The pass count is left as is; evaluateSubmission keeps it only while the trigger commit
		// matches this recorded commit.
		return new RemediationState(workstreamId, passCount, commit, notified);
	}

	/**
	 * Records that the human slot has been notified about this workstream.
	 *
	 * @return the state after notification
	 */
	public RemediationState afterNotified() {
		return new RemediationState(workstreamId, passCount, lastProducedCommit, true);
	}

	/**
	 * Releases a notification claim whose delivery did not happen.
	 *
	 * @return the state with notification re-armed
	 */
	public RemediationState afterNotificationUndelivered() {
		// Used only after a claim was made, so the next exhausted trigger reports again.
		return new RemediationState(workstreamId, passCount, lastProducedCommit, false);
	}
}
