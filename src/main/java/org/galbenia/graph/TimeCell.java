/*
 * A clock for dataflow graphs: it counts frames, one per tick, from zero until it is reset.
 */
package org.galbenia.graph;

/**
 * A frame counter that advances by one each time it ticks.
 */
public class TimeCell {
	private long frame;

	/** The current frame, counted from zero. */
	public double getFrame() { return frame; }

	/** Advances the clock by one frame. */
	public void tick() { frame++; }

	/** Moves the clock to the given frame. */
	public void setFrame(long frame) {
		if (frame < 0) throw new IllegalArgumentException("Negative frame " + frame);
		this.frame = frame;
	}

	/** Moves the clock back to frame zero. */
	public void reset() { frame = 0; }
}
