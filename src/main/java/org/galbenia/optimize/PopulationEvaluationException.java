/*
 * Thrown when an optimisation cycle could not score every member of its population: it says how
 * many of the evaluated members failed, with the first failure as its cause.
 */
package org.galbenia.optimize;

/**
 * A cycle whose population could not all be scored.
 */
public class PopulationEvaluationException extends RuntimeException {
	private final int failedCount;
	private final int evaluatedCount;

	/**
	 * @param failedCount    how many members could not be scored
	 * @param evaluatedCount how many members were evaluated
	 * @param cause          the first failure
	 */
	public PopulationEvaluationException(int failedCount, int evaluatedCount, Throwable cause) {
		super(failedCount + " of " + evaluatedCount + " evaluations failed", cause);
		this.failedCount = failedCount;
		this.evaluatedCount = evaluatedCount;
	}

	/** How many members could not be scored. */
	public int getFailedCount() { return failedCount; }

	/** How many members were evaluated. */
	public int getEvaluatedCount() { return evaluatedCount; }
}
