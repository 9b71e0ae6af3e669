package com.galbenia.audio.pattern.live;

/**
 * The render-ahead side of live playback: a bundle that renders into ring
 * slots, and a pending replacement that can be swapped in. Kept as an
 * interface so the feeder can be driven against a fake.
 */
public interface LiveRenderSource {
	/** The outcome of a swap attempt. */
	enum SwapResult {
		/** No replacement was pending. */
		NONE,
		/** The replacement had not finished rendering yet. */
		NOT_READY,
		/** The replacement is in place. */
		SWAPPED,
		/** The replacement is in place but was built for superseded settings. */
		SWAPPED_STALE
	}

	/** Whether the current bundle has a slot ready to render. */
	boolean slotReady();

	/** Renders and downmixes a buffer's worth of frames (mono, {@link #bufferFrames()}
	 * samples) into the given array. */
	void tick(double[] mono);

	/** Retargets rendering to start from the given absolute frame. */
	void retarget(long startFrame);

	/** Updates the live loop length in frames. */
	void setLoopFrames(double frames);

	/** Whether a replacement bundle is built and waiting. */
	boolean hasPendingSwap();

	/** Attempts to swap in a ready replacement. */
	SwapResult trySwap();

	/** Frames per ring slot. */
	int bufferFrames();
}
