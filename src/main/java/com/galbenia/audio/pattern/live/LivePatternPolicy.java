/*
 * Turns what the feeder reports into decisions: lead and guard sizes, the retarget rate limit, and
 * a degradation level; it does no I/O. The level goes from LIVE to LATE on a late resync. It goes
 * to BOUNDARY_HOLD after two resyncs in one pass or after sustainSamples consecutive high
 * moving-average samples. It goes to PREPARED when a held pass has every sample above 1.0, or when
 * forced. It comes back down through clean passes in onPassComplete or through
 * onPreparedRenderComplete. Per-pass flags build up through recordDemandSample and onLateResync
 * and are reset in onPassComplete. Only retargetPending and retargetRequests are shared across
 * threads, so requestRetarget may come from another thread; all other fields are plain.
 */
package com.galbenia.audio.pattern.live;

import java.util.concurrent.atomic.AtomicLong;

/**
 * The control policy of live pattern playback: lead targets, the retarget
 * rate limit, degradation, and boundary holding.
 *
 * <p>The policy only makes decisions; the {@link LivePatternFeeder} does I/O.
 * The feeder calls {@link #recordDemandSample} with each buffer's demand ratio
 * and then queries the resulting level and decisions.</p>
 *
 * <p>The demand ratio is the time a cycle spent from wanting a buffer until
 * writing it, divided by the duration of that buffer; 1.0 means the cycle
 * took exactly realtime.</p>
 */
public class LivePatternPolicy {

	/** Default buffer length in frames. */
	public static final int DEFAULT_BUFFER_FRAMES = 1024;

	/** Default ring depth in slots. */
	public static final int DEFAULT_RING_DEPTH = 4;

	/** Default lead target in seconds. */
	public static final double DEFAULT_LEAD_SECONDS = 0.35;

	/** Default minimum interval between retargets. */
	public static final long DEFAULT_RETARGET_INTERVAL_MILLIS = 100;

	/** Default retarget crossfade length in frames. */
	public static final int DEFAULT_CROSSFADE_FRAMES = 64;

	/** Demand ratio above which a sample counts toward holding. */
	public static final double HOLD_RATIO = 0.85;

	/** Demand ratio above which a sample counts toward the prepared level. */
	public static final double PREPARED_RATIO = 1.0;

	/** Resyncs within one pass that push the level to {@link Level#BOUNDARY_HOLD}. */
	public static final int RESYNCS_PER_PASS_FOR_HOLD = 2;

	/** Consecutive clean passes needed to leave {@link Level#BOUNDARY_HOLD}. */
	public static final int CLEAN_PASSES_FOR_RECOVERY = 2;

	/**
	 * Each sample moves the average a tenth of the way; for example, ratio 0.8 and sample 1.8 give
	 * 0.9.
	 */
	private static final double EWMA_ALPHA = 0.1;

	/** The degradation levels, ordered by worsening demand. */
	public enum Level { LIVE, LATE, BOUNDARY_HOLD, PREPARED }

	private final int bufferFrames;
	private final int ringDepth;
	private final double leadTargetFrames;
	private final int guardFrames;
	private final long retargetIntervalNanos;
	/**
	 * Consecutive high moving-average samples that force BOUNDARY_HOLD; createDefault makes this
	 * about one second of buffers.
	 */
	private final int sustainSamples;

	private Level level = Level.LIVE;
	private double ratio;
	private boolean ratioInitialized;
	/**
	 * Streak of moving-average values above HOLD_RATIO, reset by any value at or below it.
	 */
	private int samplesOverHold;

	private volatile boolean retargetPending;
	/** Count of retarget requests, so a request made after the last check is not cleared. */
	private final AtomicLong retargetRequests = new AtomicLong();
	/** Request count read by the last pending check. */
	private long checkedRetargetRequests;
	/**
	 * Far enough in the past that the first retarget passes the interval check, while nowNanos
	 * minus it does not overflow for ordinary clock values.
	 */
	private long lastRetargetNanos = Long.MIN_VALUE / 2;

	private int resyncsThisPass;
	/**
	 * Starts false, so the first pass can never promote to PREPARED; from then on it is reset to
	 * true at each pass end and cleared by any moving-average value at or below 1.0.
	 */
	private boolean passAllOverPrepared;
	private boolean passHadSamples;
	private boolean passClean = true;
	/**
	 * Run of clean passes; reset by any late resync, by entering a hold, and by any pass that is
	 * not clean.
	 */
	private int cleanPasses;

	/**
	 * Creates a policy with explicit parameters. Prefer
	 * {@link #createDefault(int, int)} for the standard shaping.
	 *
	 * @param bufferFrames           buffer length
	 * @param ringDepth              ring slots
	 * @param leadTargetFrames       lead the feeder fills toward; must exceed the guard
	 * @param guardFrames            lead below which the writer is treated as late
	 * @param retargetIntervalNanos  minimum time between retargets
	 * @param sustainSamples         consecutive over-hold samples that force boundary holding
	 */
	public LivePatternPolicy(int bufferFrames, int ringDepth, double leadTargetFrames,
							 int guardFrames, long retargetIntervalNanos, int sustainSamples) {
		// An equal lead and guard are rejected too, so a resync always lands strictly outside the
		// guard.
		if (leadTargetFrames <= guardFrames) {
			throw new IllegalArgumentException("The lead target (" + leadTargetFrames
					+ " frames) must exceed the guard region (" + guardFrames + " frames)");
		}
		this.bufferFrames = bufferFrames;
		this.ringDepth = ringDepth;
		this.leadTargetFrames = leadTargetFrames;
		this.guardFrames = guardFrames;
		this.retargetIntervalNanos = retargetIntervalNanos;
		this.sustainSamples = sustainSamples;
	}

	/**
	 * Returns the standard policy: the lead target is {@link #DEFAULT_LEAD_SECONDS}
	 * of lead or the guard plus two buffers, whichever is larger, the rate limit
	 * is {@link #DEFAULT_RETARGET_INTERVAL_MILLIS} milliseconds, and holding takes
	 * about one second's worth of consecutive over-hold buffers.
	 */
	public static LivePatternPolicy createDefault(int sampleRate, int guardFrames) {
		// Example: 48000 Hz and a 512-frame guard give max(16800, 2560), which is 16800 frames of
		// lead, and 48000/1024, which is 46 sustain samples.
		double lead = Math.max(sampleRate * DEFAULT_LEAD_SECONDS,
				guardFrames + 2.0 * DEFAULT_BUFFER_FRAMES);
		return new LivePatternPolicy(DEFAULT_BUFFER_FRAMES, DEFAULT_RING_DEPTH, lead,
				guardFrames, DEFAULT_RETARGET_INTERVAL_MILLIS * 1_000_000L,
				Math.max(1, sampleRate / DEFAULT_BUFFER_FRAMES));
	}

	/**
	 * The lead from the read head to the write head, normalized to [-L/2, L/2):
	 * positive means the writer is ahead, zero or negative means the reader has
	 * caught it.
	 */
	public static double lead(double writePos, double readPos, double loopFrames) {
		// Adding a loop and a half before folding keeps the value in range when the write head is
		// numerically behind the read head.
		double d = writePos - readPos + loopFrames + loopFrames / 2;
		d -= Math.floor(d / loopFrames) * loopFrames;
		// Example: loop 1000, write 100, read 900 gives 2300 minus 2000 minus 500, which is 200
		// ahead across the wrap; write 900, read 100 gives -200.
		return d - loopFrames / 2;
	}

	/**
	 * The minimum servable loop length: twice the sum of the lead target, the
	 * full ring, and the guard. Shorter loops would make the periodic lead
	 * arithmetic ambiguous and are rejected.
	 */
	public double minimumLoopFrames() {
		// Example with the defaults at 48000 Hz: 2 times (16800 + 4096 + 512), which is 42816
		// frames, about 0.89 seconds.
		return 2 * (leadTargetFrames + (double) ringDepth * bufferFrames + guardFrames);
	}

	/** True when a loop of the given length can be served by live playback. */
	public boolean acceptsLoop(double loopFrames) {
		// Strict comparison: a loop exactly at the minimum is rejected.
		return loopFrames > minimumLoopFrames();
	}

	/** Marks that a retarget is needed. */
	public void requestRetarget() {
		retargetRequests.incrementAndGet();
		retargetPending = true;
	}

	/** True while a retarget is pending. */
	public boolean isRetargetPending() {
		checkedRetargetRequests = retargetRequests.get();
		return retargetPending;
	}

	/**
	 * True when a retarget may be issued now: one is pending, the level is not
	 * holding edits to the boundary, and the last retarget is at least the
	 * rate-limit interval old.
	 *
	 * @param nowNanos current monotonic time
	 */
	public boolean shouldRetargetNow(long nowNanos) {
		// Both the hold check and the interval check must pass; a pending retarget stays pending
		// until both allow it.
		checkedRetargetRequests = retargetRequests.get();
		return retargetPending && !holdsEditsToBoundary()
				&& nowNanos - lastRetargetNanos >= retargetIntervalNanos;
	}

	/** True when the level is {@link Level#BOUNDARY_HOLD}: hold edits to the boundary. */
	public boolean holdsEditsToBoundary() {
		return level == Level.BOUNDARY_HOLD;
	}

	/**
	 * Records that a retarget was issued.
	 *
	 * @param nowNanos current monotonic time
	 * @param editDriven whether the pending retarget was consumed
	 */
	public void onRetarget(long nowNanos, boolean editDriven) {
		// The rate-limit clock restarts on every retarget, whether or not the pending one is
		// consumed.
		lastRetargetNanos = nowNanos;
		if (editDriven) {
			retargetPending = false;
			if (retargetRequests.get() != checkedRetargetRequests) {
				retargetPending = true;
			}
		}
	}

	/** Records a late resync, counting it against the current pass. */
	public void onLateResync() {
		// The resync counts against the pass even in PREPARED, although the level is not changed
		// there.
		resyncsThisPass++;
		passClean = false;
		cleanPasses = 0;

		if (level == Level.PREPARED) return;
		// The first resync of a pass only moves LIVE to LATE; the second moves LIVE, LATE or
		// BOUNDARY_HOLD to BOUNDARY_HOLD.
		if (resyncsThisPass >= RESYNCS_PER_PASS_FOR_HOLD) {
			level = Level.BOUNDARY_HOLD;
		} else if (level == Level.LIVE) {
			level = Level.LATE;
		}
	}

	/**
	 * Records one buffer's demand ratio, driving the moving average, the
	 * over-hold streak, and the demotion to boundary holding.
	 *
	 * @param sample the demand ratio measured for the completed cycle
	 */
	public void recordDemandSample(double sample) {
		// The first sample seeds the average directly; later ones are smoothed.
		ratio = ratioInitialized ? ratio + EWMA_ALPHA * (sample - ratio) : sample;
		ratioInitialized = true;
		passHadSamples = true;

		// Thresholds are tested against the smoothed ratio, not the raw sample.
		if (ratio > HOLD_RATIO) {
			samplesOverHold++;
			passClean = false;
		} else {
			samplesOverHold = 0;
		}
		// One moving-average value at or below 1.0 anywhere in the pass blocks promotion to
		// PREPARED at its end.
		if (ratio <= PREPARED_RATIO) {
			passAllOverPrepared = false;
		}

		// Only demotes from LIVE or LATE; the streak keeps counting while already holding.
		if (samplesOverHold >= sustainSamples
				&& (level == Level.LIVE || level == Level.LATE)) {
			// Sustained high demand: hold edits to the boundary
			level = Level.BOUNDARY_HOLD;
			cleanPasses = 0;
		}
	}

	/**
	 * Records the completion of one pass, running the recovery and promotion
	 * transitions and resetting per-pass counters.
	 */
	public void onPassComplete() {
		// Promotion also needs at least one sample in the pass, so a pass with only resyncs never
		// promotes.
		if (level == Level.BOUNDARY_HOLD && passHadSamples && passAllOverPrepared) {
			// Boundary holding was not enough: every sample of the pass was
			// above the prepared ratio
			level = Level.PREPARED;
		} else if (passClean) {
			// Clean passes are counted in every level, but only LATE and BOUNDARY_HOLD are
			// promoted. Example: entering a hold resets the count, and two clean passes after that
			// return to LIVE.
			cleanPasses++;
			if (level == Level.LATE
					|| (level == Level.BOUNDARY_HOLD && cleanPasses >= CLEAN_PASSES_FOR_RECOVERY)) {
				// LATE clears after one clean pass, BOUNDARY_HOLD only after a
				// run of clean passes
				level = Level.LIVE;
			}
		} else {
			// A noisy pass restarts the clean-pass streak
			cleanPasses = 0;
		}
		// Resets every per-pass flag for the next pass, whatever branch ran above.
		resyncsThisPass = 0;
		passClean = true;
		passHadSamples = false;
		passAllOverPrepared = true;
	}

	/**
	 * Records the end of a prepared render. A render ratio under
	 * {@link #PREPARED_RATIO} shows the pattern renders faster than realtime,
	 * so the level returns to {@link Level#BOUNDARY_HOLD} with the measured ratio.
	 *
	 * @param renderRatio ratio measured for the completed render
	 */
	public void onPreparedRenderComplete(double renderRatio) {
		// Only leaves PREPARED, and only for a ratio strictly under 1.0; the average and streaks
		// restart from the measured ratio so the hold begins fresh.
		if (level == Level.PREPARED && renderRatio < PREPARED_RATIO) {
			level = Level.BOUNDARY_HOLD;
			ratio = renderRatio;
			samplesOverHold = 0;
			cleanPasses = 0;
			passAllOverPrepared = true;
			passHadSamples = false;
		}
	}

	/** Forces {@link Level#PREPARED}. */
	public void forcePrepared() {
		// Affects only the level; counters and the moving average keep their values.
		level = Level.PREPARED;
	}

	/** The current degradation level. */
	public Level getLevel() { return level; }

	/** The moving-average demand ratio. */
	public double getRatio() { return ratio; }

	/** Resyncs recorded in the current pass. */
	public int getResyncsThisPass() { return resyncsThisPass; }

	/** Configured buffer length in frames. */
	public int getBufferFrames() { return bufferFrames; }

	/** Configured ring depth in slots. */
	public int getRingDepth() { return ringDepth; }

	/** Configured lead target in frames. */
	public double getLeadTargetFrames() { return leadTargetFrames; }

	/** Configured guard region in frames. */
	public int getGuardFrames() { return guardFrames; }

	/** Configured retarget rate-limit interval in nanoseconds. */
	public long getRetargetIntervalNanos() { return retargetIntervalNanos; }
}
