/*
 * Reports jobs that have waited too long in the pending-job ledger without a worker starting them,
 * once per job. start() schedules scanOnce on a daemon thread every five minutes. Each scan reads
 * the ledger and keeps only rows older than the current threshold. It drops ids already in the
 * escalated set and jobs whose dispatch is deferred, then hands each remaining job to escalate.
 * escalate builds the text with describe and sends it to the log, the notice sink and the alert
 * sink. The escalated set and the executor are shared state, guarded by the instance lock that
 * scanOnce, start and stop all take.
 */
package io.flowtree.controller;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.galbenia.io.ConsoleFeatures;

/**
 * Periodically scans the controller's pending-job ledger for jobs that have been
 * pending longer than the lost threshold and escalates each one: it logs at
 * WARNING, passes a message to the workstream's notice sink and to the alert sink.
 *
 * <p>It is <strong>escalate-only</strong>. It never re-dispatches anything; the
 * message tells a person what to do instead.</p>
 *
 * <p>Each lost job is escalated at most once per instance, not on every scan. A job
 * whose escalation throws is not marked and is retried on the next scan.</p>
 *
 * @see JobStatsStore
 * @see PendingJob
 */
public class LostJobRecovery implements ConsoleFeatures {

	/** How often the ledger is scanned for lost jobs. */
	public static final Duration DEFAULT_SCAN_INTERVAL = Duration.ofMinutes(5);

	/** The ledger of accepted-but-not-started jobs; null disables scanning. */
	private final JobStatsStore statsStore;

	/** Tells a workstream what happened; {@code (workstreamId, message)}; null to only log. */
	private final BiConsumer<String, String> noticeSink;

	/** Reaches the configured alert channels; null when none is configured. */
	private final Consumer<String> alertSink;

	/** Whether a job is still on the controller's own queue; may be null. */
	private final Predicate<String> queuedLocally;

	/** Whether a job's dispatch is deferred, in which case it is not escalated; may be null. */
	private final Predicate<String> dispatchDeferred;

	/** The oldest a {@link PendingJob#SUBMITTED} job may be before it is escalated. */
	private Duration lostThreshold = PendingJob.DEFAULT_LOST_THRESHOLD;

	/** Jobs already escalated by this instance, so a scan over a long-stuck job does not repeat itself. */
	private final Set<String> escalated = new HashSet<>();

	/** The scan thread, or null when not started. */
	private ScheduledExecutorService executor;

	/**
	 * @param statsStore    The ledger to scan; null means nothing is ever scanned
	 * @param noticeSink    Receives {@code (workstreamId, message)} for each lost job that
	 *                      names a workstream; may be null
	 * @param alertSink     Receives the message for each lost job, for the configured alert
	 *                      channels; may be null
	 * @param queuedLocally Returns true when the job is still sitting on the controller's
	 *                      own queue, so the alert can say so; may be null
	 * @param dispatchDeferred Returns true when the job's dispatch is deferred, so it is
	 *                      not escalated as lost; may be null
	 */
	public LostJobRecovery(JobStatsStore statsStore,
						   BiConsumer<String, String> noticeSink,
						   Consumer<String> alertSink,
						   Predicate<String> queuedLocally,
						   Predicate<String> dispatchDeferred) {
		// Every collaborator may be null, and each is checked where it is used. A missing sink
		// only drops that output, and a missing ledger makes every scan return an empty list.
		this.statsStore = statsStore;
		this.noticeSink = noticeSink;
		this.alertSink = alertSink;
		this.queuedLocally = queuedLocally;
		this.dispatchDeferred = dispatchDeferred;
	}

	/**
	 * Returns the age at which a submitted job with no reported outcome is reported.
	 *
	 * @return The lost-job threshold; never null
	 */
	public Duration lostThreshold() {
		// Never null, because the field starts at the default and the setter replaces null with
		// the default.
		return lostThreshold;
	}

	/**
	 * Sets the age at which a submitted job with no reported outcome is reported. Takes
	 * effect from the next scan.
	 *
	 * @param lostThreshold The threshold; null or non-positive resets to the default
	 */
	public void setLostThreshold(Duration lostThreshold) {
		// Zero and negative durations map to the default instead of being stored.
		// PendingJob.isLost treats them as making nothing lost, which would switch escalation off.
		// Example: setLostThreshold(Duration.ofMinutes(-1)) leaves the three-hour default in
		// place.
		this.lostThreshold = lostThreshold == null
				|| lostThreshold.isNegative()
				|| lostThreshold.isZero()
						? PendingJob.DEFAULT_LOST_THRESHOLD
						: lostThreshold;
	}

	/**
	 * Scans the ledger once and escalates any job that is now lost and not yet escalated.
	 *
	 * @param now The moment to measure ages against
	 * @return The job ids escalated by this scan, in ledger order; empty when none
	 */
	public synchronized List<String> scanOnce(Instant now) {
		// A fresh list is built on each call, so the caller owns the result, and a scan with
		// nothing to report returns an empty list rather than null.
		List<String> raised = new ArrayList<>();

		// Without a ledger there is nothing to read. start() also refuses to schedule in this
		// case, so this guard matters only for callers that invoke scanOnce directly.
		if (statsStore == null) return raised;

		// Every pending row is walked on each scan. The escalated set, not the ledger, is what
		// keeps a row from being reported twice.
		for (PendingJob job : statsStore.getPendingJobs(null)) {
			String jobId = job.jobId();
			// A row without an id cannot be recorded in the escalated set, so it is never
			// reported. An id already escalated is skipped even while the job is still pending,
			// which limits each job to one report per instance.
			if (jobId == null || escalated.contains(jobId)) continue;
			// Age is measured against the caller's now, so a fixed instant can be passed in. With
			// the three-hour default, a job accepted exactly 3h earlier is not yet lost, while one
			// accepted 3h and 1s earlier is.
			if (!job.isLost(lostThreshold, now)) continue;

			// A job whose dispatch is deferred is not escalated as lost.
			if (dispatchDeferred != null && dispatchDeferred.test(jobId)) continue;

			// A failed escalation leaves the job unescalated so it is retried on the
			// next scan, and does not stop the rest of this scan.
			try {
				// escalate can throw from either sink after its warning line has already been
				// logged. The id is then not added to escalated, so that warning is logged again
				// on the next scan.
				escalate(job, now);
			} catch (RuntimeException e) {
				warn("Lost-job escalation failed for jobId=" + jobId
						+ "; it will be retried on the next scan: " + e.getMessage());
				continue;
			}

			// The id is marked only after every output has returned, so escalated holds exactly
			// the ids whose report fully went out. The set is never cleared, so it gains one entry
			// per lost job for the life of this instance.
			escalated.add(jobId);
			raised.add(jobId);
		}

		return raised;
	}

	/**
	 * Reports one lost job by log, notice and alert. This never re-dispatches.
	 *
	 * @param job The lost job
	 * @param now The scan time, to state the age
	 */
	private void escalate(PendingJob job, Instant now) {
		// The same text goes to all three outputs, so the log line and the notices always agree.
		String message = describe(job, now);

		warn(message);

		// A job with no workstream has nowhere to send a notice, so only the log and the alert
		// sink see it.
		if (noticeSink != null && job.workstreamId() != null) {
			noticeSink.accept(job.workstreamId(), message);
		}

		if (alertSink != null) {
			alertSink.accept(message);
		}
	}

	/**
	 * The wording of a lost-job report, which depends on whether the job is still
	 * queued on this controller or was handed to a peer.
	 *
	 * @param job The lost job
	 * @param now The scan time, to state the age
	 * @return A single-line description
	 */
	private String describe(PendingJob job, Instant now) {
		// toMinutes truncates, so a job pending 3h59m reads as 239 minutes. The workstreamId is
		// concatenated as is, so an absent one prints as the text null.
		StringBuilder message = new StringBuilder("Lost job: accepted by the controller but no worker"
				+ " started it in " + job.age(now).toMinutes() + " minutes"
				+ " (jobId=" + job.jobId() + " workstreamId=" + job.workstreamId());
		// An empty description is dropped together with its label, keeping the line free of a
		// dangling "description=".
		if (job.description() != null && !job.description().isEmpty()) {
			message.append(" description=").append(job.description());
		}
		message.append("). ");

		// Without the queue predicate the code cannot tell a locally queued job from one held by a
		// peer, so it falls back to neutral advice.
		if (queuedLocally == null) {
			message.append("It will not be re-dispatched automatically; a human should decide"
					+ " whether to resubmit it.");
		} else if (queuedLocally.test(job.jobId())) {
			message.append("It is still queued on the controller — no worker with its required"
					+ " labels has connected. It will run when one does; it is not being"
					+ " re-dispatched (that would duplicate the queued copy).");
		} else {
			message.append("It was handed to a peer that never reported starting it, so a peer"
					+ " may still have it. It is not being re-dispatched (a second run on the"
					+ " same branch is worse than a late one); resubmit it manually if the peer"
					+ " is confirmed gone.");
		}

		return message.toString();
	}

	/**
	 * Starts scanning. A no-op without a ledger to scan. Idempotent.
	 */
	public synchronized void start() {
		// A second start() while running returns early instead of creating a second thread. With
		// no ledger, nothing is scheduled and no start line is logged.
		if (executor != null || statsStore == null) return;

		// The thread is a daemon, so the scanner alone never keeps the JVM alive. The fixed name
		// makes it easy to identify in thread dumps.
		executor = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "lost-job-recovery");
			t.setDaemon(true);
			return t;
		});

		// The interval comes from the class constant, not from the instance. The first scan waits
		// one full interval (300 s) after start, so nothing is escalated immediately.
		long seconds = DEFAULT_SCAN_INTERVAL.getSeconds();
		executor.scheduleAtFixedRate(() -> {
			// The catch matters because ScheduledExecutorService stops rerunning a periodic task
			// once it throws. Without it, one failed scan would end scanning for good.
			try {
				scanOnce(Instant.now());
			} catch (RuntimeException e) {
				warn("Lost-job scan failed: " + e.getMessage());
			}
		}, seconds, seconds, TimeUnit.SECONDS);

		// The threshold printed is the one in force at start. A later setLostThreshold changes the
		// scans but not this line.
		log("Lost-job recovery started: scanning every " + seconds + "s,"
				+ " escalating jobs pending for more than " + lostThreshold.toMinutes() + "m");
	}

	/**
	 * Stops scanning and cancels pending work.
	 */
	public synchronized void stop() {
		// Calling stop() twice, or before start(), returns at once.
		if (executor == null) return;
		// shutdownNow interrupts a scan in progress and drops the schedule. Clearing the field
		// lets a later start() create a fresh executor. The escalated set is kept, so a restart
		// does not re-report jobs already escalated.
		executor.shutdownNow();
		executor = null;
	}
}
