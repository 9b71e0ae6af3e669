/*
 * The shared line of a stream: keeps the most recent blocks written to it, up to a capacity in
 * frames, so the local server can hand out what the stream has played.
 */
package org.galbenia.studio.stream;

import org.galbenia.audio.data.WaveData;
import org.galbenia.audio.line.OutputLine;
import org.galbenia.collect.PackedCollection;

/**
 * A stereo line remembering its last frames.
 */
public class StreamOutputLine implements OutputLine {
	private final int sampleRate;
	private final double[][] ring;
	private long written;

	/**
	 * @param sampleRate frames per second
	 * @param capacity   the frames remembered
	 */
	public StreamOutputLine(int sampleRate, int capacity) {
		this.sampleRate = sampleRate;
		this.ring = new double[2][capacity];
	}

	@Override
	public int getSampleRate() { return sampleRate; }

	/** The frames written since the start. */
	public synchronized long getFramesWritten() { return written; }

	/** Appends a block of shape [2, frames] (or [frames], played on both sides). */
	@Override
	public synchronized void write(PackedCollection sample) {
		boolean mono = sample.getShape().getDimensions() == 1;
		int frames = mono ? sample.getShape().length(0) : sample.getShape().length(1);
		int rows = mono ? 1 : sample.getShape().length(0);
		int capacity = ring[0].length;
		for (int side = 0; side < 2; side++) {
			double[] data = sample.toArray(Math.min(side, rows - 1) * frames, frames);
			for (int f = 0; f < frames; f++) ring[side][(int) ((written + f) % capacity)] = data[f];
		}
		written += frames;
	}

	/** The remembered frames, oldest first, shape [2, frames]. */
	public synchronized WaveData snapshot() {
		int capacity = ring[0].length;
		int count = (int) Math.min(written, capacity);
		PackedCollection data = new PackedCollection(2, Math.max(1, count));
		for (int side = 0; side < 2; side++) {
			double[] out = new double[count];
			for (int f = 0; f < count; f++) out[f] = ring[side][(int) ((written - count + f) % capacity)];
			if (count > 0) data.setMem(side * Math.max(1, count), out);
		}
		return new WaveData(data, sampleRate);
	}
}
