/*
 * Callbacks for a job's lifecycle, keyed by workstream id; only completion must be implemented.
 */
package io.flowtree.jobs;

public interface JobCompletionListener {
	void onJobCompleted(String workstreamId, JobCompletionEvent event);

	/**
	 * A no-op by default, as is the start callback below.
	 */
	default void onJobSubmitted(String workstreamId, JobCompletionEvent event) {
	}

	default void onJobStarted(String workstreamId, JobCompletionEvent event) {
	}
}
