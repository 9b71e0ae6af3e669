/*
 * An output line on a sound device, through javax.sound.sampled. Each buffer is turned into
 * signed 16-bit PCM, clipped to the range -1 to 1, interleaved frame by frame in the byte order
 * of the device line's format, and written to the device line, which plays it at the format's
 * sample rate and blocks while its own buffer is full.
 */
package org.galbenia.audio.line;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.SourceDataLine;

import org.galbenia.collect.PackedCollection;

/**
 * An {@link OutputLine} that writes to a {@link SourceDataLine}.
 */
public class SourceDataOutputLine implements OutputLine {
	private final SourceDataLine line;
	private final AudioFormat format;

	/**
	 * A line that writes to an opened device line.
	 *
	 * @param line the device line; its format must be signed 16-bit PCM
	 * @throws IllegalArgumentException when the format is not signed 16-bit PCM
	 */
	public SourceDataOutputLine(SourceDataLine line) {
		this.line = line;
		this.format = line.getFormat();

		if (!AudioFormat.Encoding.PCM_SIGNED.equals(format.getEncoding()) || format.getSampleSizeInBits() != 16) {
			throw new IllegalArgumentException("Only signed 16-bit PCM lines are supported, not " + format);
		}
	}

	/** The device line written to. */
	public SourceDataLine getDataLine() {
		return line;
	}

	/** The sample rate of the device line's format. */
	@Override
	public int getSampleRate() {
		return Math.round(format.getSampleRate());
	}

	/** The channel count of the device line's format. */
	@Override
	public int getChannels() {
		return format.getChannels();
	}

	/** The device line's buffer, in samples over all channels. */
	@Override
	public int getBufferSize() {
		return line.getBufferSize() / 2;
	}

	/**
	 * Writes the frames to the device line as 16-bit PCM, blocking until they fit in its buffer.
	 *
	 * @param sample the frames, shaped {@code [frames]} or {@code [channels, frames]}
	 */
	@Override
	public void write(PackedCollection sample) {
		Frames frames = new Frames(sample);
		int channels = getChannels();
		boolean bigEndian = format.isBigEndian();
		byte[] bytes = new byte[frames.frames() * channels * 2];

		int b = 0;
		for (int f = 0; f < frames.frames(); f++) {
			for (int c = 0; c < channels; c++) {
				double value = Math.max(-1.0, Math.min(1.0, frames.value(c, f)));
				int pcm = (int) Math.round(value * Short.MAX_VALUE);
				byte high = (byte) (pcm >> 8);
				byte low = (byte) pcm;
				bytes[b++] = bigEndian ? high : low;
				bytes[b++] = bigEndian ? low : high;
			}
		}

		int written = 0;
		while (written < bytes.length) {
			int n = line.write(bytes, written, bytes.length - written);
			// A closed or stopped line writes nothing; what is left is dropped rather than spun on.
			if (n <= 0) break;
			written += n;
		}
	}

	/** Stops and closes the device line, dropping frames not yet played. */
	@Override
	public void destroy() {
		line.stop();
		line.close();
	}
}
