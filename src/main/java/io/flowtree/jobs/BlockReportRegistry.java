/*
 * Holds at most one unread block report per job id in a concurrent map. record stores or replaces
 * a report, and consume removes it, so each report is handed out at most once.
 */
package io.flowtree.jobs;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds {@link BlockReport agent block reports} per job until they are read.
 *
 * <p>Reports are consumed on first read, so each report is returned at most once.</p>
 *
 * @see BlockReport
 */
public final class BlockReportRegistry {
	/** The report for each job, keyed by job id. */
	private final Map<String, BlockReport> byJob = new ConcurrentHashMap<>();

	/**
	 * Remembers that {@code jobId}'s agent reported itself blocked.
	 *
	 * @param jobId  the job the report belongs to
	 * @param report what the agent said
	 */
	public void record(String jobId, BlockReport report) {
		// Null or empty ids and null reports are silently dropped. The map would reject nulls
		// anyway.
		if (jobId == null || jobId.isEmpty() || report == null) return;
		// A second report for the same job replaces the first, even if the first was never read.
		byJob.put(jobId, report);
	}

	/**
	 * Removes and returns the report the agent filed against {@code jobId}, if any.
	 *
	 * @param jobId the job to look up
	 * @return the report once, or empty when none was filed
	 */
	public Optional<BlockReport> consume(String jobId) {
		// Guards against NullPointerException, since a ConcurrentHashMap rejects a null key.
		if (jobId == null) return Optional.empty();
		// The removal is atomic, so two concurrent callers can never both receive the same report.
		return Optional.ofNullable(byJob.remove(jobId));
	}
}
