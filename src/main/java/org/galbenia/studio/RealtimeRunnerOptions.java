/*
 * Collects runner settings through chainable setters that store values as given, with no checks.
 * Unset fields stay zero, which gives a non-looping window from frame 0 and the static ring depth.
 * Checks and folding happen later: createWindow passes the values to the RealtimePositionWindow
 * constructor, which rejects a non-finite loop length and folds the start offset.
 * resolveRenderAheadSlots replaces a non-positive depth with the static default each time it is
 * called.
 */
package org.galbenia.studio;

/**
 * Fluent options builder for a real-time runner.
 *
 * <p>Groups three settings:
 * <ul>
 *   <li>{@link #startFrame(long)} — the phase offset of the
 *       {@link RealtimePositionWindow};</li>
 *   <li>{@link #loopFrames(double)} — the loop length in frames; {@code <= 0}
 *       disables wrapping;</li>
 *   <li>{@link #renderAheadSlots(int)} — the depth of the real-time render ring;
 *       falls back to {@link AudioSceneRealtimeRunner#renderAheadSlots} when not
 *       set or set to a non-positive value.</li>
 * </ul>
 *
 * <p>{@link #createWindow()} constructs a new {@link RealtimePositionWindow}
 * from the startFrame and loopFrames set so far.
 *
 * @see RealtimeRunner
 * @see AudioSceneRealtimeRunner
 * @see RealtimePositionWindow
 */
public class RealtimeRunnerOptions {

	private long startFrame;

	private double loopFrames;

	private int renderAheadSlots;

	/**
	 * Sets the phase offset of the derived {@link RealtimePositionWindow}:
	 * position = {@code wrap(startFrame + cursor)}.
	 *
	 * @param startFrame the initial global frame
	 * @return {@code this}
	 */
	public RealtimeRunnerOptions startFrame(long startFrame) {
		// Stored unfolded, so getStartFrame returns the raw value even when the window built from
		// it would hold a folded one.
		this.startFrame = startFrame;
		return this;
	}

	/**
	 * Sets the loop length in frames. Pass {@code <= 0} to disable wrapping.
	 * Pass a positive value to enable modulo wrapping at that loop period.
	 *
	 * @param loopFrames the loop period in frames, or {@code 0} to disable
	 * @return {@code this}
	 */
	public RealtimeRunnerOptions loopFrames(double loopFrames) {
		// NaN or infinity is accepted here and only fails, with IllegalArgumentException, when
		// createWindow builds the window.
		this.loopFrames = loopFrames;
		return this;
	}

	/**
	 * Sets the depth of the real-time render ring (number of look-ahead slots).
	 * When not set (or set to {@code <= 0}), the static default
	 * {@link AudioSceneRealtimeRunner#renderAheadSlots} is used.
	 *
	 * @param slots ring depth, or {@code 0} to defer to the static default
	 * @return {@code this}
	 */
	public RealtimeRunnerOptions renderAheadSlots(int slots) {
		// Zero or negative values are kept as given and only replaced when the depth is resolved.
		this.renderAheadSlots = slots;
		return this;
	}

	/** The start offset configured via {@link #startFrame(long)}. */
	public long getStartFrame() { return startFrame; }

	/** The loop length configured via {@link #loopFrames(double)}. */
	public double getLoopFrames() { return loopFrames; }

	/**
	 * Returns the effective ring depth: the value set by
	 * {@link #renderAheadSlots(int)} when positive, otherwise the static
	 * default {@link AudioSceneRealtimeRunner#renderAheadSlots}.
	 *
	 * @return the resolved ring depth
	 */
	public int resolveRenderAheadSlots() {
		// Example: a stored depth of 3 resolves to 3, while 0 or -2 resolves to the static field.
		// That field is read at call time, so changes to it after configuration take effect.
		return renderAheadSlots > 0 ? renderAheadSlots : AudioSceneRealtimeRunner.renderAheadSlots;
	}

	/**
	 * Creates a new {@link RealtimePositionWindow} initialised from the current
	 * startFrame and loopFrames values.
	 *
	 * @return a new window
	 */
	public RealtimePositionWindow createWindow() {
		// Each call builds a new window from the primitive values held at that moment, so later
		// setter calls do not change windows already created.
		return new RealtimePositionWindow(startFrame, loopFrames);
	}
}
