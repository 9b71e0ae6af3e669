package com.galbenia.audio.pattern.live;

/**
 * Audio-module view of one channel of the live playback grid: the live ring
 * plus the rendered loop store, exposed as numeric frame-addressed operations.
 */
public interface LivePlaybackTarget {
	/** Whether the transport is playing. */
	boolean isPlaying();

	/** The transport position in frames. */
	double readPosition();

	/** The loop length in seconds. */
	double loopSeconds();

	/** The grid sample rate in frames per second. */
	int sampleRate();

	/** The longest frame count a provider window can return at the given
	 * maximum chunk size. */
	int guardFrames(int maxChunkFrames);

	/** The prepared loop's frame count. */
	int rowFrames();

	/** Writes {@code length} frames of {@code source}, from {@code srcOffset}, at a row position. */
	void write(double[] source, int srcOffset, int rowIndex, int length);

	/** Reads frames from the rendered loop at a row-relative
	 * position. */
	double[] read(int offsetFrames, int frames);
}
