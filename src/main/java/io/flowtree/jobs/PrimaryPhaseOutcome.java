/*
 * Records how the primary agent run ended: capture copies the end state, duration and kill cause
 * from a JobSessionAccumulator, and later callers query them or build operator messages from them.
 * Until capture runs, the fields keep their defaults of a clean end, zero duration and an empty
 * kill cause. The hard-failure flag is derived in capture but can be overridden afterwards through
 * setHardFailure, and any later capture recomputes it from the end state.
 */
package io.flowtree.jobs;

import io.flowtree.jobs.agent.AgentRunResult;

/**
 * Snapshot of how the primary agent invocation ended, carried from the primary
 * phase into phase evaluation and operator-facing messaging.
 */
class PrimaryPhaseOutcome {

	/** How the primary invocation ended. */
	private AgentRunResult.EndState endState = AgentRunResult.EndState.CLEAN;

	/** Wall-clock milliseconds the primary invocation ran. */
	private long durationMs;

	/** One-line description of what delivered the kill signal (empty unless killed by signal). */
	private String killCause = "";

	/** True when the agent could never start at all - distinct from a signal kill. */
	private boolean hardFailure;

	/**
	 * Captures the outcome of the session the given accumulator just completed.
	 *
	 * @param accumulator accumulator holding the completed session state
	 */
	void capture(JobSessionAccumulator accumulator) {
		endState = accumulator.getLastEndState();
		durationMs = accumulator.getLastDurationMs();
		killCause = accumulator.getLastKillCause();
		// This is derived from the end state on every capture, so a COULD_NOT_START run counts as
		// a hard failure while a signal kill does not, and any value set earlier through
		// setHardFailure is overwritten.
		hardFailure = endState == AgentRunResult.EndState.COULD_NOT_START;
	}

	/**
	 * Returns true when the primary agent could never start at all.
	 *
	 * @return true for a COULD_NOT_START end state
	 */
	boolean isHardFailure() {
		return hardFailure;
	}

	/**
	 * Marks the primary invocation as a hard start failure.
	 *
	 * @param hardFailure true when the agent could never start
	 */
	void setHardFailure(boolean hardFailure) {
		this.hardFailure = hardFailure;
	}

	/**
	 * Returns true when the primary agent died to a kill signal.
	 *
	 * @return true for a KILLED_SIGNAL end state
	 */
	boolean killedBySignal() {
		// This is computed from the stored end state rather than kept as a flag, so it always
		// reflects the most recent capture.
		return endState == AgentRunResult.EndState.KILLED_SIGNAL;
	}

	/**
	 * Returns the wall-clock duration of the primary invocation.
	 *
	 * @return duration in milliseconds
	 */
	long durationMs() {
		return durationMs;
	}

	/**
	 * Builds the operator-facing description used when later phases verified and
	 * committed the work.
	 *
	 * @return one-line description of the signal kill
	 */
	String describeSignalKill() {
		return signalKillSummary() + ", but its work was verified and committed by the later phase(s)";
	}

	/**
	 * Builds the operator-facing description used when a signal kill left nothing
	 * committed.
	 *
	 * @return one-line description of the signal kill
	 */
	String describeSignalKillWithoutDelivery() {
		return signalKillSummary() + ", and nothing was committed";
	}

	/**
	 * Builds the shared signal-kill summary.
	 *
	 * @return one-line description of the signal kill
	 */
	private String signalKillSummary() {
		// An empty kill cause falls back to the generic wording 'a signal', so the text reads
		// 'Primary session was killed by a signal after running' followed by whatever
		// formatDuration returns for durationMs.
		String cause = killCause.isEmpty() ? "a signal" : killCause;
		return "Primary session was killed by " + cause + " after running "
				+ HarnessStatusReporter.formatDuration(durationMs);
	}

}
