/*
 * Copies rendered buffers from a LiveRenderSource into a looping row of a LivePlaybackTarget,
 * keeping the wrapping write head between the policy's guard and lead target ahead of the target's
 * read head. Each step() handles one case, in priority order: a prepared request, the PREPARED
 * level (signal once and park), a stopped target, first start, a loop-length change, a late
 * writer, the loop-end boundary (swap or held retarget), a rate-limited retarget, parking when
 * ahead or when no slot is ready, and otherwise one buffer write. Each write feeds a demand sample
 * to LivePatternPolicy and each wrap completes a pass, and level changes go to the Listener.
 * start, stop and requestPrepared may be called from other threads; the remaining state is touched
 * only by whoever calls step.
 */
package com.galbenia.audio.pattern.live;

import java.util.concurrent.locks.LockSupport;
import java.util.function.LongSupplier;

import org.galbenia.io.ConsoleFeatures;

/**
 * The core of live pattern playback: pulls rendered buffers from the render
 * source and writes loop-native frames to the playback target, keeping the
 * write head a controlled lead ahead of the read head across the loop wrap.
 *
 * <p>{@link #start()} runs {@link #step()} repeatedly on a daemon thread. The
 * clock and the parking strategy are injectable, so {@link #step()} can also
 * be driven directly.</p>
 */
public class LivePatternFeeder implements ConsoleFeatures {

	/** Observes feeder milestones; callbacks run on the feeder thread. */
	public interface Listener {

		/** Reports that the degradation level changed. */
		void levelChanged(LivePatternPolicy.Level level);

		/** Reports that playback has reached the prepared level. */
		void preparedNeeded();

		/** Reports that the feeder stopped itself with an unexpected error. */
		default void failed(Throwable failure) { }
	}

	/** What one {@link #step()} accomplished. */
	public enum Step { IDLE, STARTED, WROTE, PARKED, RESYNC, RETARGET, BOUNDARY_RETARGET,
						LOOP_CHANGED, SWAPPED, REJECTED, PREPARED }

	/** Waiting strategy, injectable so the feeder can be stepped without real sleeps. */
	public interface Parker {
		void park(long nanos);
	}

	private final LiveRenderSource source;
	private final LivePlaybackTarget target;
	private final LivePatternPolicy policy;
	private final Listener listener;
	private final LongSupplier clock;
	private final Parker parker;
	/**
	 * Length of the blend applied to the first buffer written after any retarget or resync.
	 */
	private final int crossfadeFrames;

	private final int bufferFrames;
	/**
	 * Realtime length of one buffer, for example 1024 frames at 48000 Hz is about 21.3 ms; used as
	 * the park time and as the divisor of demand samples.
	 */
	private final long bufferNanos;
	/**
	 * Holds one buffer filled by source.tick; crossfade overwrites its head in place before it is
	 * written.
	 */
	private final double[] scratch;

	/**
	 * Volatile because start and stop set it from other threads while run polls it.
	 */
	private volatile boolean stopRequested;
	private volatile boolean preparedRequested;
	/**
	 * Read and written only under this object's monitor.
	 */
	private Thread thread;

	// Feeder-thread state
	private boolean playing;
	/**
	 * Duration seen at the last snapshot; compared with the target's value by exact inequality to
	 * detect a loop change.
	 */
	private double loopSeconds;
	/**
	 * Fractional frame count, seconds times sample rate.
	 */
	private double loopFrames;
	/**
	 * Kept in [0, loopFrames) by resyncTo and by the wrap after each write; may be fractional.
	 */
	private double writePos;
	/**
	 * Set by every retarget and resync; consumed by the next writeScratch.
	 */
	private boolean fadePending;
	/**
	 * Set after an adopted swap until the next buffer is written; suppresses
	 * retargeting in the meantime.
	 */
	private boolean swapFirstBufferPending;

	/**
	 * Start of the current demand measurement, recorded once per written
	 * buffer. -1 while not accumulating.
	 */
	private long wantSince = -1;
	/**
	 * Ensures preparedNeeded fires once per entry into PREPARED; cleared as soon as a step sees
	 * any other level.
	 */
	private boolean preparedSignalled;

	/**
	 * Last level passed to the listener; reportLevel calls back only when the policy's level
	 * differs.
	 */
	private LivePatternPolicy.Level reportedLevel;

	/** Creates a feeder using wall-clock time and real parking. */
	public LivePatternFeeder(LiveRenderSource source, LivePlaybackTarget target,
							 LivePatternPolicy policy, Listener listener) {
		this(source, target, policy, listener, System::nanoTime, LockSupport::parkNanos,
			 LivePatternPolicy.DEFAULT_CROSSFADE_FRAMES);
	}

	public LivePatternFeeder(LiveRenderSource source, LivePlaybackTarget target,
							 LivePatternPolicy policy, Listener listener,
							 LongSupplier clock, Parker parker, int crossfadeFrames) {
		this.source = source;
		this.target = target;
		this.policy = policy;
		this.listener = listener;
		this.clock = clock;
		this.parker = parker;
		this.crossfadeFrames = crossfadeFrames;
		this.bufferFrames = source.bufferFrames();
		// Example: 1024 frames at 44100 Hz gives 23,219,954 ns after truncation.
		this.bufferNanos = (long) (bufferFrames * 1.0e9 / target.sampleRate());
		this.scratch = new double[bufferFrames];
		this.reportedLevel = policy.getLevel();
	}

	/** Starts the feeder thread. Idempotent. */
	public synchronized void start() {
		// A second start while a thread is set does nothing; stopRequested is reset so a thread
		// started after stop runs.
		if (thread != null) return;
		stopRequested = false;
		thread = new Thread(this::run, "live-pattern-feeder");
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Stops and joins the feeder thread, unparking it so it notices the
	 * request. The feeder thread itself is never interrupted.
	 */
	public void stop() {
		Thread t;
		// Taking and clearing the thread under the lock means only one concurrent stop call joins
		// it, and a later start can create a new thread.
		synchronized (this) {
			t = thread;
			thread = null;
			stopRequested = true;
		}

		if (t == null) return;
		// Joining itself would never return, so a call from the feeder thread, such as one made
		// inside a Listener callback, is refused; stopRequested is already set, so the loop still
		// ends after the current step.
		if (t == Thread.currentThread()) {
			throw new IllegalStateException("The live feeder cannot stop itself");
		}

		LockSupport.unpark(t);
		boolean interrupted = false;
		// Joins in 100 ms slices and unparks again after each slice, so a park that began after
		// the first unpark still wakes.
		while (t.isAlive()) {
			try {
				t.join(100L);
			} catch (InterruptedException e) {
				// An interrupt of the caller does not abandon the join; it is remembered and
				// restored once the thread is dead.
				interrupted = true;
			}
			LockSupport.unpark(t);
		}
		if (interrupted) Thread.currentThread().interrupt();
	}

	/** Asks the feeder to switch to the prepared level on its next step. */
	public void requestPrepared() {
		preparedRequested = true;
	}

	/** True while the feeder thread is alive. */
	public synchronized boolean isRunning() {
		return thread != null && thread.isAlive();
	}

	/**
	 * Any Throwable ends the loop for good; it is logged and reported, and the thread is not
	 * restarted.
	 */
	private void run() {
		try {
			while (!stopRequested && isCurrentThread()) {
				step();
			}
		} catch (Throwable t) {
			warn("Live pattern playback stopped", t);
			listener.failed(t);
		}
	}

	/** True while the calling thread is still the one held in the thread field. */
	private synchronized boolean isCurrentThread() {
		return thread == Thread.currentThread();
	}

	/** Runs one iteration of the feeder loop. Must only be called from the feeder thread. */
	public Step step() {
		// The flag is set from another thread; consuming it here makes forcePrepared run on the
		// feeder thread.
		if (preparedRequested) {
			preparedRequested = false;
			policy.forcePrepared();
			reportLevel();
		}

		// Nothing in step leaves PREPARED, so the feeder writes nothing until the policy's level
		// is changed from outside.
		if (policy.getLevel() == LivePatternPolicy.Level.PREPARED) {
			if (!preparedSignalled) {
				preparedSignalled = true;
				listener.preparedNeeded();
			}
			parker.park(bufferNanos);
			return Step.PREPARED;
		}
		// Cleared so that a later return to PREPARED signals again.
		preparedSignalled = false;

		if (!target.isPlaying()) {
			// Re-enter through the snapshot path once the target plays again
			playing = false;
			// Drops any demand measurement in progress so time spent stopped is not counted.
			wantSince = -1L;
			parker.park(bufferNanos);
			return Step.IDLE;
		}

		// On the first playing step, playing is set even when the loop is rejected; the rejection
		// forces PREPARED, so the next step returns early.
		double seconds = target.loopSeconds();
		if (!playing) {
			playing = true;
			if (!snapshot(seconds)) return reject();
			// Starts one buffer beyond the guard. Example: read 1000, guard 512, buffer 1024 gives
			// write position 2536, wrapped into the loop.
			resyncTo(target.readPosition() + policy.getGuardFrames() + bufferFrames);
			return Step.STARTED;
		}

		if (seconds != loopSeconds) return loopChanged(seconds);

		double read = target.readPosition();
		// Positive when the writer is ahead; the value is folded into half a loop either way.
		double lead = LivePatternPolicy.lead(writePos, read, loopFrames);

		// Behind the read head or inside the guard region: resync ahead
		if (lead < policy.getGuardFrames()) return lateResync(read);

		// One clock reading serves the boundary, retarget and demand checks of this step.
		long now = clock.getAsLong();

		// The next buffer crosses the loop end: handle swaps and held retargets first
		if (writePos + bufferFrames > loopFrames) {
			// Runs only when the next buffer would cross the loop end; a null result means the
			// step continues normally.
			Step resolved = atBoundary(now);
			if (resolved != null) return resolved;
		}

		// No retarget while the first buffer after a swap is still pending
		if (!swapFirstBufferPending && policy.shouldRetargetNow(now)) {
			// The source re-renders from the current write head, floored to a whole frame.
			source.retarget(position(writePos));
			policy.onRetarget(now, true);
			fadePending = true;
			return Step.RETARGET;
		}

		// Parks when at or beyond the lead target, or when the renderer has no buffer ready.
		if (lead >= policy.getLeadTargetFrames() || !source.slotReady()) {
			// Track demand only while a buffer is wanted
			if (lead >= policy.getLeadTargetFrames()) {
				// At the target no buffer is wanted, so no demand time accumulates.
				wantSince = -1L;
			} else if (wantSince < 0) {
				// The clock starts on the first cycle that wants a buffer but finds none ready, so
				// waiting on the renderer counts toward demand.
				wantSince = now;
			}
			// Ahead of target or no rendered buffer ready: wait
			parker.park(bufferNanos / 2);
			// Parks half a buffer so a newly ready slot is noticed within about half a buffer's
			// time.
			return Step.PARKED;
		}

		// Starts the clock when a slot was ready at once.
		if (wantSince < 0) wantSince = now;
		source.tick(scratch);

		// A loop change during the tick must be handled before writing a
		// buffer rendered against the superseded loop
		double after = target.loopSeconds();
		// Loop duration is read again because tick may take long enough for it to change.
		if (after != loopSeconds) return loopChanged(after);

		// If the read head has caught up with the write head, resync instead
		// of writing into the past
		read = target.readPosition();
		// A read head at or beyond this loop's length means the loop changed underneath; the lead
		// alone would fold it and could misjudge.
		if (read >= loopFrames
				|| LivePatternPolicy.lead(writePos, read, loopFrames) < policy.getGuardFrames()) {
			return lateResync(read);
		}

		writeScratch();
		swapFirstBufferPending = false;
		// Demand sample: time from wanting to writing over one buffer's duration, for example 10.7
		// ms of a 21.3 ms buffer gives about 0.5.
		policy.recordDemandSample((double) (clock.getAsLong() - wantSince) / bufferNanos);
		wantSince = -1L;

		// Example: loop 100000.5 frames, write position 99500, one 1024-frame buffer reaches
		// 100524, which wraps to 523.5 and completes a pass.
		writePos += bufferFrames;
		if (writePos >= loopFrames) {
			writePos -= loopFrames;
			policy.onPassComplete();
		}
		// Reports here because the demand sample or the pass completion may have changed the
		// level.
		reportLevel();
		return Step.WROTE;
	}

	/**
	 * Handles the write head reaching the loop end: adopt a pending swap, or
	 * apply a held retarget at frame zero. Returns null when neither applies.
	 */
	private Step atBoundary(long now) {
		// SWAPPED and SWAPPED_STALE both adopt the new pass; any other result falls through to the
		// held-retarget check.
		if (source.hasPendingSwap()) {
			LiveRenderSource.SwapResult result = source.trySwap();
			if (result == LiveRenderSource.SwapResult.SWAPPED
					|| result == LiveRenderSource.SwapResult.SWAPPED_STALE) {
				// The adopted pass starts at its own frame zero
				jumpToNextPass();
				// Keeps step from retargeting until the first buffer of the adopted pass is
				// written.
				swapFirstBufferPending = true;
				if (result == LiveRenderSource.SwapResult.SWAPPED_STALE) {
					// A stale swap is still adopted, but a retarget is queued so the next render
					// catches up.
					policy.requestRetarget();
				}
				return Step.SWAPPED;
			}
		}

		// In BOUNDARY_HOLD shouldRetargetNow is false, so pending retargets build up during the
		// pass and are applied here by rendering from frame zero.
		if (policy.holdsEditsToBoundary() && policy.isRetargetPending()) {
			// Edits held during the pass are applied together at the boundary
			jumpToNextPass();
			source.retarget(0);
			policy.onRetarget(now, true);
			fadePending = true;
			return Step.BOUNDARY_RETARGET;
		}
		return null;
	}

	/** Moves the write head to the start of the next pass, counting the pass. */
	private void jumpToNextPass() {
		// Frames from the old write position to the loop end are not rewritten; the row keeps what
		// it held there.
		writePos = 0;
		policy.onPassComplete();
		reportLevel();
	}

	/**
	 * Re-snapshots the loop after its duration changed while playing and
	 * resyncs the write head to the lead target ahead of the read head.
	 */
	private Step loopChanged(double seconds) {
		// Parks one buffer first, then reads the duration again, so the snapshot uses the latest
		// value if it changed more than once.
		parker.park(bufferNanos);
		double latest = target.loopSeconds();
		if (!snapshot(latest)) return reject();

		source.setLoopFrames(loopFrames);

		double read = target.readPosition();
		// Fold the read head into the new loop before resyncing against it
		if (read >= loopFrames) {
			// Example: new loop 50000 frames, read head 120000, gives 120000 minus 2 times 50000,
			// which is 20000.
			read -= Math.floor(read / loopFrames) * loopFrames;
		}
		// Resyncs to the full lead target, unlike first start, which uses guard plus one buffer.
		resyncTo(read + policy.getLeadTargetFrames());
		return Step.LOOP_CHANGED;
	}

	/**
	 * Resyncs the write head to the lead target ahead of the read head,
	 * recording the late resync with the policy.
	 */
	private Step lateResync(double read) {
		// Two of these in one pass push the policy to BOUNDARY_HOLD.
		policy.onLateResync();
		resyncTo(read + policy.getLeadTargetFrames());
		reportLevel();
		return Step.RESYNC;
	}

	private Step reject() {
		// Forcing PREPARED makes the following steps park and signal preparedNeeded once.
		policy.forcePrepared();
		reportLevel();
		return Step.REJECTED;
	}

	/** Captures the loop's frame count and decides whether it is servable. */
	private boolean snapshot(double seconds) {
		// loopSeconds is stored even when the loop is rejected, so the same duration does not
		// trigger a loop change again.
		loopSeconds = seconds;
		loopFrames = seconds * target.sampleRate();
		// A loop longer than the target's row is rejected before the policy check, and the source
		// is not told its length.
		if (loopFrames > target.rowFrames()) return false;
		source.setLoopFrames(loopFrames);
		return policy.acceptsLoop(loopFrames);
	}

	/** Places the write head at the given position, wrapped into the loop, with a fade pending. */
	private void resyncTo(double position) {
		// Wraps into [0, loopFrames): for example 101000 in a 100000-frame loop gives 1000, and
		// -200 gives 99800.
		writePos = position - Math.floor(position / loopFrames) * loopFrames;
		source.retarget(position(writePos));
		// Counts as edit-driven, so any pending retarget is consumed and the rate-limit clock
		// restarts.
		policy.onRetarget(clock.getAsLong(), true);
		fadePending = true;
		// A fresh render position supersedes any swap still waiting for its first buffer.
		swapFirstBufferPending = false;
		wantSince = -1L;
	}

	private void writeScratch() {
		int rowIndex = (int) Math.floor(writePos);
		int loopEnd = (int) Math.ceil(loopFrames);
		// Frames that fit before the loop end, which is rounded up. Example: loop 100000.5 gives
		// end 100001; write position 99500 gives min(1024, 501), which is 501.
		int first = Math.min(bufferFrames, loopEnd - rowIndex);

		if (fadePending) {
			// Blend the head of the scratch buffer into what is already in the
			// row, hiding the discontinuity of a retarget
			crossfade(rowIndex, Math.min(first, crossfadeFrames));
			fadePending = false;
		}

		target.write(scratch, 0, rowIndex, first);
		if (first < bufferFrames) {
			// Continues at the loop start; in the example, floor of max(0, 99500 + 501 - 100000.5)
			// is 0, and the other 523 frames go there.
			int wrapped = (int) Math.floor(Math.max(0, writePos + first - loopFrames));
			target.write(scratch, first, wrapped, bufferFrames - first);
		}
	}

	/** Fades {@code frames} samples into the row, from the existing content toward the new buffer. */
	private void crossfade(int rowIndex, int frames) {
		// Does nothing when the segment before the loop end is empty or the crossfade length is
		// not positive.
		if (frames <= 0) return;
		double[] existing = target.read(rowIndex, frames);
		for (int i = 0; i < frames; i++) {
			// Weights rise linearly from 1/(n+1) to n/(n+1), never fully old or fully new; with 64
			// frames the first sample takes 1/65 of the new buffer.
			double w = (i + 1.0) / (frames + 1.0);
			scratch[i] = existing[i] * (1.0 - w) + scratch[i] * w;
		}
	}

	private void reportLevel() {
		LivePatternPolicy.Level level = policy.getLevel();
		if (level != reportedLevel) {
			reportedLevel = level;
			listener.levelChanged(level);
		}
	}

	private static long position(double pos) {
		// Floors a fractional head to the whole frame passed to the source.
		return (long) Math.floor(pos);
	}

	/** The current write head position in frames. */
	public double getWritePosition() { return writePos; }

	/** The snapshot loop length in frames. */
	public double getLoopFrames() { return loopFrames; }

	/** The policy. */
	public LivePatternPolicy getPolicy() { return policy; }
}
