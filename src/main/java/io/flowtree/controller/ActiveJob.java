/*
 * One running job as the controller's statistics store sees it, and the rule that decides when a
 * running job has gone silent for too long.
 */
package io.flowtree.controller;

import java.time.Duration;
import java.time.Instant;

/**
 * A job that has started and not finished.
 *
 * @param jobId        the job
 * @param workstreamId its workstream, or null
 * @param startedAt    when it started, or null when unknown
 * @param heartbeatAt  its last heartbeat, or null when none arrived
 * @param description  its work description, or null
 */
public record ActiveJob(String jobId, String workstreamId, Instant startedAt,
						Instant heartbeatAt, String description) {

	/** How long a running job may be silent before it counts as unresponsive. */
	public static final Duration DEFAULT_SILENT_THRESHOLD = Duration.ofMinutes(10);

	/**
	 * Whether this job is stale at the given moment.
	 *
	 * @param silentThreshold the allowed silence; null uses the default
	 * @param now             the moment to judge at
	 * @return see {@link #isStale(Instant, Instant, Duration, Instant)}
	 */
	public boolean isStale(Duration silentThreshold, Instant now) {
		return isStale(startedAt, heartbeatAt, silentThreshold, now);
	}

	/**
	 * Whether a running job has been silent longer than the threshold: its last sign of life
	 * (the later of heartbeat and start) is strictly older than {@code now - threshold}.
	 *
	 * @param startedAt       when the job started, or null
	 * @param heartbeatAt     its last heartbeat, or null
	 * @param silentThreshold the allowed silence; null or non-positive uses the default
	 * @param now             the moment to judge at
	 * @return true when stale; false when there is no sign of life to judge by
	 */
	public static boolean isStale(Instant startedAt, Instant heartbeatAt,
								  Duration silentThreshold, Instant now) {
		Instant last = lastSignOfLife(startedAt, heartbeatAt);
		if (last == null || now == null) return false;
		Duration threshold = silentThreshold == null || silentThreshold.isZero() || silentThreshold.isNegative()
				? DEFAULT_SILENT_THRESHOLD : silentThreshold;
		return Duration.between(last, now).compareTo(threshold) > 0;
	}

	/** The later of the two instants, either of which may be null. */
	static Instant lastSignOfLife(Instant startedAt, Instant heartbeatAt) {
		if (heartbeatAt == null) return startedAt;
		if (startedAt == null) return heartbeatAt;
		return heartbeatAt.isAfter(startedAt) ? heartbeatAt : startedAt;
	}
}
