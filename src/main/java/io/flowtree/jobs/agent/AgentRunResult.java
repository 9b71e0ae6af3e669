/*
 * How one agent session ended: its end state, exit status, final text, cost, turns, session id and
 * duration, and, for a session killed by a signal, what killed it.
 */
package io.flowtree.jobs.agent;

/**
 * The outcome of one {@link AgentRunner#run} call.
 *
 * @param endState how the session ended
 * @param exitCode the process exit status (-1 when it never started)
 * @param output the agent's final text
 * @param costUsd the reported cost
 * @param numTurns the reported number of turns
 * @param sessionId the agent's session id, or null
 * @param durationMs the wall-clock duration
 * @param killCause what killed the session, or empty
 */
public record AgentRunResult(EndState endState, int exitCode, String output, double costUsd, int numTurns,
							 String sessionId, long durationMs, String killCause) {
	/**
	 * How a session ended.
	 */
	public enum EndState {
		/** The agent finished normally. */
		CLEAN,
		/** The agent ran but reported an error or exited nonzero. */
		FAILED,
		/** The agent process could not be started. */
		COULD_NOT_START,
		/** The agent was killed by a signal (including the inactivity timeout). */
		KILLED_SIGNAL
	}

	/** Normalises null text. */
	public AgentRunResult {
		output = output == null ? "" : output;
		killCause = killCause == null ? "" : killCause;
	}

	/** @return whether the session finished normally */
	public boolean isClean() { return endState == EndState.CLEAN; }
}
