/*
 * Adds up the agent sessions of one job: their count, cost and turns, and how the latest one ended
 * (end state, duration, kill cause), which the primary-phase outcome reads.
 */
package io.flowtree.jobs;

import io.flowtree.jobs.agent.AgentRunResult;

/**
 * Totals of a job's agent sessions.
 */
public class JobSessionAccumulator {
	private int sessions;
	private double costUsd;
	private int numTurns;
	private AgentRunResult last;

	/**
	 * Records one finished session.
	 *
	 * @param result the session's result
	 */
	public void add(AgentRunResult result) {
		sessions++;
		costUsd += result.costUsd();
		numTurns += result.numTurns();
		last = result;
	}

	/** @return the number of sessions */
	public int getSessions() { return sessions; }

	/** @return the total cost */
	public double getCostUsd() { return costUsd; }

	/** @return the total turns */
	public int getNumTurns() { return numTurns; }

	/** @return the latest session's result, or null */
	public AgentRunResult getLast() { return last; }

	/** @return how the latest session ended; CLEAN before any session */
	public AgentRunResult.EndState getLastEndState() {
		return last == null ? AgentRunResult.EndState.CLEAN : last.endState();
	}

	/** @return the latest session's duration, or 0 */
	public long getLastDurationMs() { return last == null ? 0 : last.durationMs(); }

	/** @return what killed the latest session, or empty */
	public String getLastKillCause() { return last == null ? "" : last.killCause(); }
}
