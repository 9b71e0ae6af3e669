/*
 * Models a workstream's remediation history as an immutable value, with query methods that read
 * the fields and transition methods that build a successor. Every transition goes through the
 * six-argument constructor and copies every field except those the event changes. A caller
 * therefore has to keep the returned state; the receiver never changes. The count is clamped at
 * construction, so it can never be negative, whatever the source.
 */
package io.flowtree.controller;

import io.flowtree.github.ReviewActivity;

/**
 * The controller's memory of one workstream's remediation passes: how many have run,
 * the commit the last pass produced, whether the cap-reached notice has been posted,
 * and the commit and review activity most recently handed to a pass.
 *
 * <p>Instances are immutable; each transition returns a new state.</p>
 */
public final class RemediationState {

	/** The workstream this state describes. */
	private final String workstreamId;

	/** Remediation passes counted; never negative. */
	private final int passCount;

	/** The commit the most recent remediation pass left on the branch, or null. */
	private final String lastProducedCommit;

	/** Whether the cap-reached notice has been posted and not undone since. */
	private final boolean notified;

	/** The commit most recently handed to a pass, or null. */
	private final String lastDispatchedCommit;

	/** The review activity most recently handed to a pass, or null. */
	private final ReviewActivity lastReviewed;

	/**
	 * @param workstreamId        The workstream
	 * @param passCount           Passes counted; negative values become zero
	 * @param lastProducedCommit  The commit a pass left, or null when none has produced one
	 * @param notified            Whether the cap-reached notice has been posted and not undone
	 */
	public RemediationState(String workstreamId, int passCount,
							String lastProducedCommit, boolean notified) {
		// The four-argument form leaves the dispatched commit and review activity null. A state
		// built this way can never count as a repeat, because isRepeatOf needs
		// lastDispatchedCommit to equal a non-empty commit.
		this(workstreamId, passCount, lastProducedCommit, notified, null, null);
	}

	/**
	 * @param workstreamId        The workstream
	 * @param passCount           Passes counted; negative values become zero
	 * @param lastProducedCommit  The commit a pass left, or null
	 * @param notified            Whether the cap-reached notice has been posted and not undone
	 * @param lastDispatchedCommit The commit most recently handed to a pass
	 * @param lastReviewed        The review activity most recently handed to a pass
	 */
	public RemediationState(String workstreamId, int passCount, String lastProducedCommit,
							boolean notified, String lastDispatchedCommit,
							ReviewActivity lastReviewed) {
		this.workstreamId = workstreamId;
		// Clamping keeps the count non-negative whatever the caller passes, so -2 becomes 0.
		this.passCount = Math.max(0, passCount);
		this.lastProducedCommit = lastProducedCommit;
		this.notified = notified;
		this.lastDispatchedCommit = lastDispatchedCommit;
		this.lastReviewed = lastReviewed;
	}

	/**
	 * The state a workstream the controller has never seen starts from.
	 *
	 * @param workstreamId The workstream
	 * @return Zero passes, nothing produced
	 */
	public static RemediationState empty(String workstreamId) {
		return new RemediationState(workstreamId, 0, null, false);
	}

	/** @return The workstream */
	public String getWorkstreamId() {
		return workstreamId;
	}

	/** @return Passes counted */
	public int getPassCount() {
		return passCount;
	}

	/** @return The commit a pass left, or null */
	public String getLastProducedCommit() {
		return lastProducedCommit;
	}

	/** @return True when the cap-reached notice has been posted and not undone */
	public boolean isNotified() {
		return notified;
	}

	/** @return The commit most recently handed to a pass, or null */
	public String getLastDispatchedCommit() {
		return lastDispatchedCommit;
	}

	/** @return The review activity most recently handed to a pass, or null */
	public ReviewActivity getLastReviewed() {
		return lastReviewed;
	}

	/**
	 * Whether a pass would repeat the last one: the same commit was already dispatched
	 * and the review activity has nothing new since the last recorded one.
	 *
	 * @param commit   The trigger's commit, or null when the payload carried none
	 * @param activity The current review activity, or null
	 * @return true when this pass would read the same PR as the last one
	 */
	public boolean isRepeatOf(String commit, ReviewActivity activity) {
		// All conditions must hold. A null or empty commit, or no current activity, always means
		// not a repeat, so a trigger missing these details is never refused on this ground.
		// Example: lastDispatchedCommit abc, incoming abc, and activity with nothing new since
		// lastReviewed gives true; incoming def gives false.
		return commit != null
				&& !commit.isEmpty()
				&& activity != null
				&& commit.equals(lastDispatchedCommit)
				&& activity.hasNothingNewSince(lastReviewed);
	}

	/**
	 * @param budget The cap; non-positive disables the condition
	 * @return true when this workstream has run as many passes as it is allowed
	 */
	public boolean budgetExhausted(int budget) {
		// With budget 10, a count of 9 is not exhausted and 10 is. A budget of 0 or less never
		// exhausts, whatever the count.
		return budget > 0 && passCount >= budget;
	}

	/**
	 * @param commit The incoming trigger's commit, or null
	 * @return true when a remediation pass produced that commit
	 */
	public boolean wasProducedByRemediationPass(String commit) {
		// A null or empty commit never counts as produced by a pass, even when lastProducedCommit
		// is also null.
		return commit != null && !commit.isEmpty() && commit.equals(lastProducedCommit);
	}

	/**
	 * Counts another dispatched pass, keeping the recorded commit and review activity.
	 *
	 * @return The updated state
	 */
	public RemediationState afterDispatch() {
		// Carries the last recorded commit and activity forward, so a later isRepeatOf still
		// compares against the previous dispatch.
		return afterDispatch(lastDispatchedCommit, lastReviewed);
	}

	/**
	 * Counts another dispatched pass and records the commit and review activity it was
	 * handed.
	 *
	 * @param dispatchedCommit   The commit handed to the pass, or null when none was given
	 * @param dispatchedActivity The review activity at dispatch time; may be null
	 * @return The updated state
	 */
	public RemediationState afterDispatch(String dispatchedCommit, ReviewActivity dispatchedActivity) {
		// The count rises by one and notified carries over, so the cap-reached flag stays set
		// through further passes. Passing null for the commit clears it, so the next isRepeatOf
		// returns false.
		return new RemediationState(workstreamId, passCount + 1, lastProducedCommit,
				notified, dispatchedCommit, dispatchedActivity);
	}

	/**
	 * A commit arrived that no remediation pass produced: the pass count resets and the
	 * cap-reached notice is marked as not posted, so a later cap fill notifies again.
	 * The produced commit, dispatched commit and review activity are kept.
	 *
	 * @return The cleared state
	 */
	public RemediationState afterForeignCommitReset() {
		// Keeping lastProducedCommit lets wasProducedByRemediationPass still recognise a pass's
		// own commit later. Keeping the dispatched commit and activity means repeat detection
		// still works across the reset.
		return new RemediationState(workstreamId, 0, lastProducedCommit, false,
				lastDispatchedCommit, lastReviewed);
	}

	/**
	 * Records the commit a pass produced.
	 *
	 * @param producedCommit The commit the pass left
	 * @return The updated state
	 */
	public RemediationState withProducedCommit(String producedCommit) {
		// Only the produced commit changes. Passing null clears it, so no commit counts as
		// produced by a pass until another is recorded.
		return new RemediationState(workstreamId, passCount, producedCommit, notified,
				lastDispatchedCommit, lastReviewed);
	}

	/**
	 * Marks the cap-reached notice as posted.
	 *
	 * @return The updated state
	 */
	public RemediationState afterNotified() {
		// The pass count is unchanged, so the cap stays reached until a foreign-commit reset.
		return new RemediationState(workstreamId, passCount, lastProducedCommit, true,
				lastDispatchedCommit, lastReviewed);
	}

	/**
	 * The cap-reached notice could not be delivered; it is marked as not posted so it is
	 * sent again later. The pass count is kept.
	 *
	 * @return The updated state
	 */
	public RemediationState afterNotificationUndelivered() {
		// Differs from afterForeignCommitReset only in keeping passCount, so the cap remains
		// exhausted while the notice becomes due again.
		return new RemediationState(workstreamId, passCount, lastProducedCommit, false,
				lastDispatchedCommit, lastReviewed);
	}
}
