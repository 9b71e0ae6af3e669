/*
 * The destination of audio: a sound device, a recording, or a stand-in. A line is written with
 * buffers of frames and plays or keeps them in order at its sample rate. The sample rate used
 * throughout the program, OutputLine.sampleRate, comes from the setting AR_AUDIO_SAMPLE_RATE
 * (applied from the saved settings at start-up) and is 44100 when that is unset.
 */
package org.galbenia.audio.line;

import io.galbenia.lifecycle.Destroyable;

import org.galbenia.collect.PackedCollection;
import org.galbenia.io.SystemUtils;

/**
 * A line that audio is written to.
 *
 * <p>A buffer given to {@link #write(PackedCollection)} holds frames: a collection of shape
 * {@code [frames]} is one channel, heard on every channel of the line; a collection of shape
 * {@code [channels, frames]} holds one row per channel, and a line with more channels than the
 * buffer repeats the buffer's last row on the rest.</p>
 */
public interface OutputLine extends Destroyable {
	/**
	 * The program's output sample rate in frames per second: the setting AR_AUDIO_SAMPLE_RATE, or
	 * 44100. It is read once, when the first line class is used.
	 */
	int sampleRate = SystemUtils.getInt("AR_AUDIO_SAMPLE_RATE").orElse(44100);

	/**
	 * The rate at which this line plays frames.
	 *
	 * @return frames per second; {@link #sampleRate} unless the line says otherwise
	 */
	default int getSampleRate() {
		return sampleRate;
	}

	/**
	 * The number of channels the line plays.
	 *
	 * @return the channel count; 2 unless the line says otherwise
	 */
	default int getChannels() {
		return 2;
	}

	/**
	 * The size of the line's buffer in samples over all channels.
	 *
	 * @return the buffer size; {@link BufferDefaults#defaultBufferSize} unless the line says
	 *         otherwise
	 */
	default int getBufferSize() {
		return BufferDefaults.defaultBufferSize;
	}

	/**
	 * Writes a buffer of frames to the line, after those written before. A line that plays in real
	 * time may block until the frames fit in its buffer.
	 *
	 * @param sample the frames, shaped {@code [frames]} or {@code [channels, frames]}
	 */
	void write(PackedCollection sample);
}
