/*
 * The size of the buffers that audio moves through on its way to an output line, counted in
 * samples over all channels: a buffer of 8192 samples holds 4096 stereo frames, about 93 ms at
 * 44.1 kHz. Device lines are opened with a buffer of this size, and the frames that fit in it for
 * a channel count are the size divided by the channel count, rounded down.
 */
package org.galbenia.audio.line;

/**
 * Default buffer sizes for output lines.
 */
public final class BufferDefaults {
	/** Samples in a line's buffer, over all its channels. */
	public static int defaultBufferSize = 8192;

	private BufferDefaults() { }
}
