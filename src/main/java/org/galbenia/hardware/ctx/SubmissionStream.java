package org.galbenia.hardware.ctx;

import io.galbenia.concurrent.HandOffWindow;
import io.galbenia.streams.Semaphore;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Supplier;

import org.galbenia.io.SystemUtils;

/**
 * The bookkeeping shared by submission streams: an ordinal that names each operation as it is
 * enqueued, the {@link FailureRecord} for failed operations, and the completion polling fast
 * path ({@link #pollForCompletion(long)}).
 *
 * <p>Closure and backpressure are here too:</p>
 *
 * <ul>
 *   <li>{@link #close()} and {@link #closeIf(BooleanSupplier)} mark the stream closed under the
 *       admission monitor, after which {@link #admit} refuses work.</li>
 *   <li>{@link #getMaxHeld()} caps the held work, and {@link #awaitHoldCapacityUninterruptibly()}
 *       blocks a producer until a {@link #release()} frees capacity.</li>
 * </ul>
 */
public abstract class SubmissionStream<C extends StreamCompletion> {
	/** How many pending operations an open batch needs before it may be committed early for an idle device. */
	static public int minIdleCommit =
			SystemUtils.getInt("AR_HARDWARE_IDLE_COMMIT").orElse(64);

	/**
	 * How long an open batch may sit with no further submission before it is committed
	 * (microseconds), bounding the latency a trickle of work pays.
	 */
	static public int quietCommitMicros =
			SystemUtils.getInt("AR_HARDWARE_QUIET_COMMIT").orElse(10000);

	/** Microseconds a waiter spins before blocking on a completion; {@code 0} disables the spin. */
	static public int completionSpinMicros =
			SystemUtils.getInt("AR_HARDWARE_COMPLETION_SPIN").orElse(1000);

	/** Names the stream in admission refusals. */
	private final String name;

	/** The completion type this stream produces, used to recognize its own completions. */
	private final Class<C> completionType;

	/** Carried by the {@link IllegalStateException} {@link #requireOffStreamThread()} throws. */
	private final String streamThreadMessage;

	/** The most work that may be held at once. */
	private final int maxHeld;

	/** An ordinal names a position in the stream, so the first operation is not operation zero. */
	private final AtomicLong ordinal = new AtomicLong();

	/** Shared by every error path of this stream. */
	private final FailureRecord failures = new FailureRecord();

	/** Guards {@link #closed}, so admission and closing read one state. */
	private final Object admission = new Object();

	/** Set, under {@link #admission}, once the stream refuses further work. */
	private boolean closed;

	/** How much work is currently held. */
	private final AtomicInteger held = new AtomicInteger();

	/** Released holds signal here; the monitor orders the signal against a waiter deciding to sleep. */
	private final Object holdLock = new Object();

	/** Producers blocked on the hold bound, so a release signals only when someone is waiting. */
	private final AtomicInteger waiting = new AtomicInteger();

	/** How often the idle policy closed a batch early, for instrumentation and tests. */
	private final AtomicLong idleCommits = new AtomicLong();

	/** How often the quiet timer committed an abandoned batch, for instrumentation and tests. */
	private final AtomicLong quietCommits = new AtomicLong();

	/** Schedules the quiet commit, which runs on the stream thread. */
	private final QuietCommitDeadline quiet =
			new QuietCommitDeadline(() -> runOnStreamThread(this::commitIfQuiet));

	/** The spin window used when polling for completion; {@link HandOffWindow#NONE} when spinning is disabled. */
	private final HandOffWindow completionWindow;

	/**
	 * @param name   Identifies the stream in admission refusals.
	 * @param completionType  Used to recognize this stream's own completions.
	 * @param maxHeld  The hold bound; a producer past it waits for a release.
	 * @param streamThreadMessage  Carried by the exception from {@link #requireOffStreamThread()}.
	 */
	protected SubmissionStream(String name, Class<C> completionType,
							   int maxHeld, String streamThreadMessage) {
		// Held work never drops below zero, so with a bound under one every producer in
		// awaitHoldCapacityUninterruptibly would wait forever.
		if (maxHeld < 1) {
			throw new IllegalArgumentException("maxHeld must be positive");
		}

		this.name = name;
		this.completionType = completionType;
		this.maxHeld = maxHeld;
		this.streamThreadMessage = streamThreadMessage;
		// completionSpinMicros is read once here, so changing it later affects only streams built
		// afterwards.
		this.completionWindow = completionSpinMicros > 0 ?
				new HandOffWindow(completionSpinMicros, TimeUnit.MICROSECONDS) :
				HandOffWindow.NONE;
	}

	/** @return the next position in the stream; each operation enqueued records one. */
	protected long nextOrdinal() { return ordinal.incrementAndGet(); }

	/** @return how many operations this stream has enqueued — the ordinal of the most recent. */
	public long lastOrdinal() { return ordinal.get(); }

	/** @return the record of failures from this stream's operations. */
	public FailureRecord getFailures() { return failures; }

	/**
	 * @return whether {@code dependsOn} is a completion of <em>this</em> stream, which the stream
	 *         already orders after.
	 */
	public boolean ordersAfter(Semaphore dependsOn) {
		// A completion of the same type from another stream does not match, because the stream is
		// compared by identity.
		return completionType.isInstance(dependsOn) &&
				completionType.cast(dependsOn).getStream() == this;
	}

	/**
	 * @return {@code completion} typed to this stream when {@link #ordersAfter} holds for it,
	 *         {@code null} otherwise.
	 */
	public C own(Semaphore completion) {
		return ordersAfter(completion) ? completionType.cast(completion) : null;
	}

	/** @return whether the current thread is this stream's worker; drives {@link #requireOffStreamThread()}. */
	protected abstract boolean isStreamThread();

	/**
	 * Throws {@link IllegalStateException} when called from the stream's worker thread, turning
	 * a would-be self-deadlock into an immediate exception.
	 */
	public void requireOffStreamThread() {
		if (isStreamThread()) {
			throw new IllegalStateException(streamThreadMessage);
		}
	}

	/**
	 * Runs {@code work} under the admission monitor as long as the stream is open; otherwise
	 * hands {@code refused} an {@link IllegalStateException} and returns its result.
	 */
	protected <T> T admit(Supplier<T> work, Function<IllegalStateException, T> refused) {
		synchronized (admission) {
			// Work runs while the monitor is held, so a concurrent close waits for it and cannot
			// land between the check and the work.
			if (!closed) return work.get();
		}

		// The refusal runs outside the monitor, so slow handling of it holds up neither close nor
		// other admissions.
		return refused.apply(new IllegalStateException("The " + name + " has been destroyed"));
	}

	/**
	 * Marks the stream closed, so that later admissions are refused.
	 *
	 * @return {@code true} to the one call that closed the stream; every other returns {@code false}.
	 */
	protected boolean close() {
		synchronized (admission) {
			// Only the first caller sees true, so one-time teardown can depend on the return
			// value.
			if (closed) return false;
			closed = true;
			return true;
		}
	}

	/**
	 * {@link #close()} taken only when the stream is idle by the caller's measure, evaluated
	 * under the admission monitor.
	 *
	 * @return whether the stream is closed after this call.
	 */
	protected boolean closeIf(BooleanSupplier idle) {
		synchronized (admission) {
			// Unlike close, this also returns true when the stream was already closed. Because
			// idle is tested under the monitor, no admission can slip in between the test and
			// closing.
			if (closed || !idle.getAsBoolean()) return closed;
			closed = true;
			return true;
		}
	}

	/** @return whether the stream has been closed and now refuses work. */
	public boolean isClosed() {
		synchronized (admission) { return closed; }
	}

	/**
	 * Whether the device behind this stream is ready for an open batch to be committed early by
	 * {@link #closeEarlyIfIdle}. By default there is no such device and the policy stays inert.
	 */
	protected boolean canCommitToIdleDevice() { return false; }

	/**
	 * Seals and launches whatever batch this stream holds open. What counts as a batch is the
	 * subclass's.
	 *
	 * @return whether a batch was closed.
	 */
	protected boolean closeOpenBatch() { return false; }

	/**
	 * Commits the open batch early when it has at least {@link #minIdleCommit} pending
	 * operations and the device can take it now.
	 *
	 * @param pending  The batch's operations, this one included.
	 * @return whether the batch was committed early.
	 */
	protected boolean closeEarlyIfIdle(int pending) {
		// The threshold is read once so both checks use the same value, and zero or less turns the
		// idle policy off. With the default of 64, a batch with 63 pending stays open, while the
		// 64th submission may commit it.
		int threshold = minIdleCommit;

		// closeOpenBatch is tried last, only once the device can take work, and the count rises
		// only when a batch actually closed.
		if (threshold > 0 && pending >= threshold &&
				canCommitToIdleDevice() && closeOpenBatch()) {
			idleCommits.incrementAndGet();
			return true;
		}

		return false;
	}

	/** @return how often the idle policy committed an open batch early. */
	public long getIdleCommitCount() { return idleCommits.get(); }

	/**
	 * Runs {@code task} on the stream's worker. By default there is no worker.
	 *
	 * @return whether the task was handed to the worker.
	 */
	protected boolean runOnStreamThread(Runnable task) { return false; }

	/** @return how many operations are currently held open as a batch not yet committed. */
	protected int getOpenBatchSize() { return 0; }

	/** Whether the open batch may be committed now; when not, the quiet commit is postponed. */
	protected boolean canCommitOpenBatch() { return true; }

	/** Records a submission with the quiet commit deadline. */
	protected void closeWhenQuiet() { quiet.submitted(); }

	/** Cancels any pending quiet commit. */
	protected void cancelQuietCommit() { quiet.cancel(); }

	/**
	 * Commits the open batch once the quiet deadline has passed; reschedules while time
	 * remains, and postpones while the batch cannot yet be committed.
	 */
	private void commitIfQuiet() {
		// A positive result is time still remaining before the deadline.
		long stalled = quiet.expire();

		// An empty batch ends the cycle with no rescheduling, so the timer stays idle until the
		// next closeWhenQuiet.
		if (getOpenBatchSize() == 0) { /* Nothing to commit */ }
		else if (stalled > 0) quiet.schedule(stalled);
		else if (!canCommitOpenBatch()) quiet.postpone();
		else if (closeOpenBatch()) quietCommits.incrementAndGet();
	}

	/** @return how often the quiet timer committed an abandoned batch. */
	public long getQuietCommitCount() { return quietCommits.get(); }

	/** @return whether the device's progress can be polled by {@link #hasReached}. */
	protected boolean canPollCompletion() { return false; }

	/** @return whether the device has completed the operation enqueued at {@code ordinal}; only
	 *          called when {@link #canPollCompletion()} holds. */
	protected boolean hasReached(long ordinal) { return false; }

	/**
	 * Whether {@link #pollForCompletion} may spin before blocking — {@code false} when spinning
	 * is disabled or the device has nothing to poll.
	 */
	public boolean isPollingForCompletion() {
		return completionWindow != HandOffWindow.NONE && canPollCompletion();
	}

	/**
	 * A brief spin, within the completion window, until the device reaches {@code ordinal},
	 * before the caller blocks on the completion.
	 *
	 * @return whether the device reached {@code ordinal} within the window; {@code false} when
	 *         polling is not available.
	 */
	protected boolean pollForCompletion(long ordinal) {
		// Short-circuiting keeps hasReached from being called unless canPollCompletion holds,
		// which is its precondition.
		return isPollingForCompletion() && completionWindow.pollUntil(() -> hasReached(ordinal));
	}

	/** @return the most work that may be held at once. */
	public int getMaxHeld() { return maxHeld; }

	/** @return whether the held count is below the bound. */
	protected boolean hasHoldCapacity() { return held.get() < maxHeld; }

	/** @return how much work is held right now. Advisory: it may change as soon as it is read. */
	public int getHeldCount() { return held.get(); }

	/** Takes one hold. */
	protected void hold() { held.incrementAndGet(); }

	/**
	 * Returns a hold, waking producers waiting for capacity.
	 *
	 * @throws IllegalStateException if nothing was being held.
	 */
	protected void release() {
		// At zero the count is left unchanged, so it never goes negative, and an unmatched release
		// throws instead.
		int was = held.getAndUpdate(h -> h > 0 ? h - 1 : h);
		if (was <= 0) throw new IllegalStateException("No held work to release");

		// This saves taking holdLock on every release. A waiter raises waiting before it tests
		// held, so a release that reads zero here has already lowered held where that waiter's
		// test will see it.
		if (waiting.get() > 0) {
			synchronized (holdLock) { holdLock.notifyAll(); }
		}
	}

	/**
	 * Blocks until the held count is below its bound. Interruption does not end the wait; the
	 * interrupt status is restored once capacity is available.
	 */
	protected void awaitHoldCapacityUninterruptibly() {
		boolean interrupted = false;

		synchronized (holdLock) {
			// This must come before the test of held; see release.
			waiting.incrementAndGet();
			try {
				// The loop retests after every wake, covering spurious wakeups and another
				// producer taking the freed capacity first.
				while (held.get() >= maxHeld) {
					try {
						holdLock.wait();
					} catch (InterruptedException e) {
						// The interrupt is remembered and the wait goes on.
						interrupted = true;
					}
				}
			} finally {
				// This is in finally so the count is lowered even if the wait ends by an unchecked
				// exception.
				waiting.decrementAndGet();
			}
		}

		// The interrupt status is restored only now that capacity is available.
		if (interrupted) Thread.currentThread().interrupt();
	}
}
