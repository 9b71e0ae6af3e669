/*
 * An output line that captures what is written to it into a WaveData buffer, from a cursor that
 * advances with each write. When the buffer is full a circular output wraps to its start (so a
 * fixed buffer always holds the latest frames); any other output drops what no longer fits. The
 * captured frames can be written to a WAV file of the given bit depth.
 */
package org.galbenia.audio;

import java.io.File;
import java.io.IOException;

import org.galbenia.audio.data.WaveData;
import org.galbenia.audio.line.OutputLine;
import org.galbenia.collect.PackedCollection;

/**
 * Captures written audio into a buffer, and optionally a file.
 */
public class WaveOutput implements OutputLine {
	private final File file;
	private final int bits;
	private final WaveData data;
	private boolean circular;
	private int cursor;
	private int written;

	/**
	 * @param file the WAV file {@link #save()} writes, or null for none
	 * @param bits the bits per sample of that file
	 * @param data the buffer the frames are captured into
	 */
	public WaveOutput(File file, int bits, WaveData data) {
		if (data == null) throw new IllegalArgumentException("No buffer");
		this.file = file;
		this.bits = bits;
		this.data = data;
	}

	/** The buffer the frames are captured into. */
	public WaveData getData() { return data; }

	/** Whether writing past the end of the buffer wraps to its start. */
	public boolean isCircular() { return circular; }
	public void setCircular(boolean circular) { this.circular = circular; }

	/** The frame of the buffer the next write begins at. */
	public synchronized int getCursor() { return cursor; }

	/** The number of frames of the buffer that hold captured audio. */
	public synchronized int getFrameCount() { return written; }

	@Override
	public int getSampleRate() { return data.getSampleRate(); }

	@Override
	public int getChannels() { return data.getChannelCount(); }

	/**
	 * Captures frames, shaped [frames] (heard on every channel) or [channels, frames] (the last
	 * row repeated on channels the buffer has beyond it).
	 */
	@Override
	public synchronized void write(PackedCollection sample) {
		int dims = sample.getShape().getDimensions();
		int rows = dims == 1 ? 1 : sample.getShape().length(0);
		int n = dims == 1 ? sample.getShape().length(0) : sample.getShape().length(1);
		int channels = data.getChannelCount();
		int capacity = data.getFrameCount();
		if (capacity == 0) return;

		PackedCollection buffer = data.getData();
		int offset = 0;
		while (offset < n) {
			if (cursor >= capacity) {
				if (!circular) return;
				cursor = 0;
			}

			int count = Math.min(n - offset, capacity - cursor);
			for (int c = 0; c < channels; c++) {
				int row = Math.min(c, rows - 1);
				buffer.setMem(c * capacity + cursor, sample.toArray(row * n + offset, count));
			}

			cursor += count;
			offset += count;
			written = Math.max(written, cursor);
		}
	}

	/** Returns the cursor to the start; the buffer keeps its values until overwritten. */
	public synchronized void reset() {
		cursor = 0;
		written = 0;
	}

	/**
	 * Writes the captured frames to the file.
	 *
	 * @return true when they were written
	 * @throws IllegalStateException when the output has no file
	 */
	public synchronized boolean save() {
		if (file == null) throw new IllegalStateException("This output has no file");

		int channels = data.getChannelCount();
		int capacity = data.getFrameCount();
		double[][] frames = new double[channels][];
		for (int c = 0; c < channels; c++) frames[c] = data.getData().toArray(c * capacity, written);

		try (WavFile wav = WavFile.newWavFile(file, channels, written, bits, data.getSampleRate())) {
			wav.writeFrames(frames, 0, written);
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
