/*
 * Reads the frames of a buffer written to an output line: a collection of shape [frames] is a
 * single channel, one of shape [channels, frames] has a row per channel. Asking for a channel
 * beyond the buffer's last row gives that last row, so a mono buffer plays on every channel.
 */
package org.galbenia.audio.line;

import org.galbenia.collect.PackedCollection;

/**
 * Frame access for buffers written to output lines.
 */
final class Frames {
	private final double[] values;
	private final int channels;
	private final int frames;

	/**
	 * The frames of a buffer.
	 *
	 * @param sample a collection of shape {@code [frames]} or {@code [channels, frames]}
	 * @throws IllegalArgumentException when the collection has no dimension or more than two
	 */
	Frames(PackedCollection sample) {
		int dims = sample.getShape().getDimensions();
		if (dims == 1) {
			channels = 1;
			frames = sample.getShape().length(0);
		} else if (dims == 2) {
			channels = sample.getShape().length(0);
			frames = sample.getShape().length(1);
		} else {
			throw new IllegalArgumentException("A buffer of frames is shaped [frames] or [channels, frames], not "
					+ sample.getShape());
		}

		values = sample.toArray();
	}

	/** The number of rows in the buffer. */
	int channels() { return channels; }

	/** The number of frames in the buffer. */
	int frames() { return frames; }

	/**
	 * The value of a channel at a frame; a channel past the last row reads the last row.
	 *
	 * @param channel the channel, 0 or more
	 * @param frame   the frame, from 0 to {@link #frames()} - 1
	 */
	double value(int channel, int frame) {
		if (channels == 0) return 0.0;
		return values[Math.min(channel, channels - 1) * frames + frame];
	}
}
