/*
 * The timer behind a stream's quiet commit. Each submission moves the deadline to
 * SubmissionStream.quietCommitMicros from now; at most one timer is pending, and when it fires it
 * runs the commit task, which calls expire to learn how much of the (possibly moved) deadline is
 * left and then schedules again, postpones or commits. A quiet period of zero or less turns the
 * timer off. Timers run on one shared daemon thread.
 */
package org.galbenia.hardware.ctx;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A deadline that a trickle of submissions keeps moving, and a timer that runs a commit task once
 * it may have passed.
 */
public class QuietCommitDeadline {
	/** The one thread that runs every deadline's timer. */
	private static final ScheduledThreadPoolExecutor timer;

	static {
		timer = new ScheduledThreadPoolExecutor(1, r -> {
			Thread t = new Thread(r, "Quiet Commit");
			t.setDaemon(true);
			return t;
		});
		timer.setRemoveOnCancelPolicy(true);
	}

	/** Run when the timer fires. */
	private final Runnable commit;

	/** When the batch counts as quiet, in {@link System#nanoTime()} terms. */
	private long deadline;

	/** The pending timer, or null when none is pending. */
	private ScheduledFuture<?> pending;

	/**
	 * @param commit  Run each time the timer fires; it is expected to call {@link #expire()}.
	 */
	public QuietCommitDeadline(Runnable commit) {
		this.commit = commit;
	}

	/** The quiet period now in force, in nanoseconds; zero or less when quiet commits are off. */
	private static long quietNanos() {
		return TimeUnit.MICROSECONDS.toNanos(SubmissionStream.quietCommitMicros);
	}

	/**
	 * Records a submission: the deadline becomes one quiet period from now, and a timer is started
	 * unless one is already pending.
	 */
	public synchronized void submitted() {
		long quiet = quietNanos();
		if (quiet <= 0) return;

		deadline = System.nanoTime() + quiet;
		if (!isPending()) pending = timer.schedule(commit, quiet, TimeUnit.NANOSECONDS);
	}

	/** Whether a timer is set and has not yet fired; called under the monitor. */
	private boolean isPending() {
		return pending != null && !pending.isDone();
	}

	/**
	 * Marks the timer that fired as spent. A timer set since then, by a submission after a
	 * {@link #cancel()}, stays pending.
	 *
	 * @return the nanoseconds left before the deadline; zero or less once it has passed.
	 */
	public synchronized long expire() {
		if (pending != null && pending.getDelay(TimeUnit.NANOSECONDS) <= 0) pending = null;
		return deadline - System.nanoTime();
	}

	/** Starts the timer to fire after {@code nanos}, replacing any pending one. */
	public synchronized void schedule(long nanos) {
		cancel();
		pending = timer.schedule(commit, Math.max(0, nanos), TimeUnit.NANOSECONDS);
	}

	/** Moves the deadline one quiet period from now and starts the timer for it. */
	public synchronized void postpone() {
		long quiet = quietNanos();
		if (quiet <= 0) return;

		deadline = System.nanoTime() + quiet;
		schedule(quiet);
	}

	/** Cancels the pending timer, if any. */
	public synchronized void cancel() {
		if (pending != null) {
			pending.cancel(false);
			pending = null;
		}
	}
}
