/*
 * The span of time a job occupied a worker, read from job_timing, and where that span ends when
 * the job has not reported completion.
 */
package io.flowtree.controller;

import java.time.Duration;
import java.time.Instant;

/**
 * One job's occupancy interval.
 *
 * @param jobId        the job
 * @param workstreamId its workstream, or null
 * @param status       its recorded status
 * @param startedAt    when it started; never null
 * @param completedAt  when it completed, or null while running
 * @param heartbeatAt  its last heartbeat, or null
 * @param costUsd      its recorded cost
 */
public record JobInterval(String jobId, String workstreamId, String status, Instant startedAt,
						  Instant completedAt, Instant heartbeatAt, double costUsd) {

	/**
	 * Where the interval ends: the completion when there is one; for a running job that has gone
	 * silent ({@link ActiveJob#isStale}), its last sign of life, since it is not known to be
	 * working after that; otherwise {@code now}.
	 *
	 * @param now             the moment of the query
	 * @param silentThreshold the allowed silence; null uses the default
	 * @return the end instant; never before {@link #startedAt()}
	 */
	public Instant end(Instant now, Duration silentThreshold) {
		Instant end;
		if (completedAt != null) {
			end = completedAt;
		} else if (ActiveJob.isStale(startedAt, heartbeatAt, silentThreshold, now)) {
			end = ActiveJob.lastSignOfLife(startedAt, heartbeatAt);
		} else {
			end = now;
		}
		return end.isBefore(startedAt) ? startedAt : end;
	}
}
