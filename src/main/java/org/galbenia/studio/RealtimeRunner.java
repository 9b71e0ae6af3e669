/*
 * Defines the contract for a real-time render loop that fills a ring of render-ahead blocks and
 * lets callers move the playback origin. Fullness is worked out from the rendered and consumed
 * block totals against the ring capacity. Cursor-to-frame mapping is left to a
 * RealtimePositionWindow.
 */
package org.galbenia.studio;

import org.galbenia.heredity.TemporalCellular;

/**
 * Abstraction for a real-time production loop, covering ring occupancy and
 * playback-position control.
 *
 * @see AudioSceneRealtimeRunner
 */
public interface RealtimeRunner extends TemporalCellular {

	/**
	 * Convenience overload that calls
	 * {@link #retarget(long, Runnable) retarget(startFrame, null)} for callers
	 * that do not need a completion callback.
	 *
	 * @param startFrame the new playback origin in frames
	 */
	default void retarget(long startFrame) {
		// A null callback tells the implementation that no completion notice is wanted.
		retarget(startFrame, null);
	}

	/**
	 * Moves the playback origin to {@code startFrame}, invoking {@code done}
	 * when the retarget has completed.
	 *
	 * @param startFrame the new playback origin in frames
	 * @param done       completion callback, or {@code null} when not needed
	 */
	void retarget(long startFrame, Runnable done);

	/**
	 * {@code true} when a render-ahead slot is ready to be consumed.
	 */
	boolean slotReady();

	/** Total render blocks rendered. */
	long buffersRendered();

	/** Total render blocks consumed. */
	long buffersConsumed();

	/** Capacity of the render ring in blocks. */
	int renderAheadSlots();

	/**
	 * {@code true} when the ring is at capacity.
	 *
	 * @return {@code true} iff {@code buffersRendered() - buffersConsumed() >= renderAheadSlots()}
	 */
	default boolean isRingFull() {
		// Both counts are running totals, so their difference is the number of blocks rendered but
		// not yet consumed. Example: 10 rendered, 6 consumed and 4 slots gives 4 >= 4, so the ring
		// is full.
		return buffersRendered() - buffersConsumed() >= renderAheadSlots();
	}

	/**
	 * Returns the position window governing how this runner's render cursor
	 * maps to source frames.
	 *
	 * @return the position window
	 */
	RealtimePositionWindow getWindow();
}
