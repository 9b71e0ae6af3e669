/*
 * Stand-in for a sound output device, used where the machine has none. It takes the buffers it
 * is written at the pace a device would play them at its sample rate, and keeps nothing: a write
 * returns once no more than one device buffer of frames is still waiting to be "played", sleeping
 * until then. A writer that falls behind finds the buffer empty, as on a device, and the pace
 * starts again from its next write.
 */
package org.galbenia.audio.line;

import org.galbenia.collect.PackedCollection;

/**
 * An output line that consumes frames in real time and discards them.
 */
public class PacedOutputLine implements OutputLine {
	private final int sampleRate;
	private final int channels;
	private long start;
	private long frames;

	/**
	 * A line playing the given number of channels at the given rate.
	 *
	 * @param sampleRate frames per second, more than 0
	 * @param channels   the channel count, 1 or more
	 * @throws IllegalArgumentException when either is not positive
	 */
	public PacedOutputLine(int sampleRate, int channels) {
		if (sampleRate <= 0 || channels <= 0) {
			throw new IllegalArgumentException("A line needs a positive sample rate and channel count");
		}

		this.sampleRate = sampleRate;
		this.channels = channels;
	}

	@Override
	public int getSampleRate() { return sampleRate; }

	@Override
	public int getChannels() { return channels; }

	/**
	 * Takes the frames, sleeping while more than a buffer of frames is still to be played.
	 *
	 * @param sample the frames, shaped {@code [frames]} or {@code [channels, frames]}
	 */
	@Override
	public void write(PackedCollection sample) {
		int count = new Frames(sample).frames();
		long wait;

		synchronized (this) {
			long now = System.nanoTime();
			// Frames written before that have all been played by now: the buffer ran dry.
			if (frames == 0 || now - start >= nanos(frames)) {
				start = now;
				frames = 0;
			}

			frames += count;
			long bufferFrames = getBufferSize() / channels;
			wait = start + nanos(frames - bufferFrames) - now;
		}

		if (wait > 0) {
			try {
				Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/** The time that the given number of frames takes to play. */
	private long nanos(long frameCount) {
		return frameCount * 1_000_000_000L / sampleRate;
	}
}
