/*
 * Maps a real-time render cursor to a source frame by adding a stored start offset and, when the
 * loop length is positive, folding the sum into [0, loopFrames) with a floor-based modulo. The
 * constructor and setLoopFrames both validate the loop length first and then send the start offset
 * through setStartFrame, so the stored offset is always folded into the current range. Both fields
 * are volatile, and wrap reads the loop length once per call.
 */
package org.galbenia.studio;

/**
 * Position window describing how a real-time render cursor maps onto source
 * frames.
 *
 * <p>Every cursor observation is mapped to
 * {@code floor(wrap(startFrame + cursor))}, where {@code wrap} folds into
 * {@code [0, loopFrames)} when a positive {@code loopFrames} is configured,
 * and is a no-op otherwise.
 *
 * <p>{@link #getLoopFrames()} and the wrap read the loop length on every
 * call rather than caching it.
 */
public class RealtimePositionWindow {

	/**
	 * Kept already folded by setStartFrame, so position only has to fold startFrame plus the
	 * cursor.
	 */
	private volatile long startFrame;
	private volatile double loopFrames;

	/** Non-looping window starting at frame 0. */
	public RealtimePositionWindow() {
		this(0L, 0.0);
	}

	/**
	 * @param startFrame  offset added to the cursor before modulo, letting
	 *                    looping begin at a non-zero source frame.
	 *                    Normalized into {@code [0, loopFrames)} when
	 *                    {@code loopFrames > 0}.
	 * @param loopFrames  loop length in frames; {@code <= 0} disables
	 *                    wrapping entirely.
	 * @throws IllegalArgumentException if {@code loopFrames} is NaN or infinite
	 */
	public RealtimePositionWindow(long startFrame, double loopFrames) {
		// Must be assigned before setStartFrame, because wrap reads loopFrames to fold the start
		// offset.
		this.loopFrames = requireFiniteLoopFrames(loopFrames);
		setStartFrame(startFrame);
	}

	private static double requireFiniteLoopFrames(double loopFrames) {
		if (!Double.isFinite(loopFrames)) {
			throw new IllegalArgumentException(
					"loopFrames must be finite (was " + loopFrames + ")");
		}
		return loopFrames;
	}

	/** The phase offset applied before modulo, as stored. */
	public long getStartFrame() { return startFrame; }

	/**
	 * Updates the start offset. Stored already normalized into
	 * {@code [0, loopFrames)} (a no-op fold when looping is disabled).
	 */
	public void setStartFrame(long startFrame) {
		// Example: with loop 100, start -30 gives -30 - floor(-0.3)*100 = 70, so 70 is stored.
		this.startFrame = (long) Math.floor(wrap(startFrame));
	}

	/** The loop length currently in effect; {@code <= 0} means non-looping. */
	public double getLoopFrames() { return loopFrames; }

	/**
	 * Updates the loop length and re-normalizes the stored start offset into
	 * the new wrap range.
	 *
	 * @throws IllegalArgumentException if {@code loopFrames} is NaN or infinite
	 */
	public void setLoopFrames(double loopFrames) {
		this.loopFrames = requireFiniteLoopFrames(loopFrames);
		// Folds the offset that is already stored, so an earlier fold is not undone when the loop
		// grows. Start 150 with loop 100 is stored as 50 and stays 50 after setLoopFrames(200).
		setStartFrame(startFrame);
	}

	/** {@code true} when a positive loop length is configured. */
	public boolean isLooping() { return loopFrames > 0.0; }

	/**
	 * Maps a cursor observation to the absolute source frame the window
	 * points at: {@code floor(wrap(startFrame + cursorFrame))}, where
	 * {@code wrap} is a no-op when not looping.
	 */
	public long position(long cursorFrame) {
		// The start offset is cast to double so the sum is computed in double. Example: start 70,
		// cursor 50, loop 100 gives 120, which wraps to 20.
		return (long) Math.floor(wrap((double) startFrame + cursorFrame));
	}

	private double wrap(double frame) {
		// Reading the field once means a concurrent setLoopFrames cannot change the divisor
		// partway through this calculation.
		final double loop = loopFrames;
		if (loop <= 0.0) return frame;
		// A floor-based modulo keeps negative frames non-negative, unlike %: -30 with loop 100
		// becomes 70, not -30.
		final double wrapped = frame - Math.floor(frame / loop) * loop;
		// Rounding can yield exactly the loop length; fold that back to 0
		return wrapped >= loop ? 0.0 : wrapped;
	}
}
