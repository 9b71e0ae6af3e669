/*
 * An output line that records what is written to it while it is active. Written frames gather
 * into a sample; when the silence detector reports silence (or the sample reaches its longest
 * length, or the line is made inactive) the gathered sample goes to the AudioLibraryDataWriter
 * and a new one begins. Frames written during silence, before anything was gathered, are dropped.
 */
package org.galbenia.studio.persistence;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.galbenia.audio.data.WaveData;
import org.galbenia.audio.line.OutputLine;
import org.galbenia.collect.PackedCollection;

/**
 * Records written audio as samples.
 */
public class WaveDetailsOutputLine implements OutputLine {
	/** The longest sample, in seconds, before it is written out without waiting for silence. */
	public static double maxSampleSeconds = 30.0;

	private final AudioLibraryDataWriter writer;
	private BooleanSupplier silenceDetector;
	private volatile boolean active;

	private final List<double[][]> blocks = new ArrayList<>();
	private int frames;

	/** A line recording through the given writer. */
	public WaveDetailsOutputLine(AudioLibraryDataWriter writer) {
		this.writer = writer;
	}

	/** Reports whether the audio has gone silent, which ends a sample. */
	public void setSilenceDetector(BooleanSupplier silenceDetector) { this.silenceDetector = silenceDetector; }

	/** Whether written audio is recorded. */
	public boolean isActive() { return active; }

	/** Starts or stops recording; stopping writes out what was gathered. */
	public void setActive(boolean active) {
		this.active = active;
		if (!active) flush();
	}

	@Override
	public int getChannels() { return 2; }

	@Override
	public void write(PackedCollection sample) {
		if (!active) return;

		BooleanSupplier detector = silenceDetector;
		boolean silent = detector != null && detector.getAsBoolean();

		synchronized (this) {
			if (silent) {
				if (frames > 0) flush();
				return;
			}

			double[][] block = toChannels(sample, getChannels());
			blocks.add(block);
			frames += block[0].length;
		}

		if (frames >= maxSampleSeconds * getSampleRate()) flush();
	}

	/** Writes the gathered frames out as one sample. */
	private void flush() {
		WaveData data;

		synchronized (this) {
			if (frames == 0) return;

			int channels = getChannels();
			PackedCollection out = new PackedCollection(channels, frames);
			int position = 0;
			for (double[][] block : blocks) {
				for (int c = 0; c < channels; c++) out.setMem(c * frames + position, block[c]);
				position += block[0].length;
			}

			blocks.clear();
			frames = 0;
			data = new WaveData(out, getSampleRate());
		}

		writer.write(data);
	}

	/** The frames of a buffer as one array per channel, repeating the last row as needed. */
	private static double[][] toChannels(PackedCollection sample, int channels) {
		int dims = sample.getShape().getDimensions();
		int rows = dims == 1 ? 1 : sample.getShape().length(0);
		int n = dims == 1 ? sample.getShape().length(0) : sample.getShape().length(1);

		double[][] out = new double[channels][];
		for (int c = 0; c < channels; c++) {
			out[c] = sample.toArray(Math.min(c, rows - 1) * n, n);
		}
		return out;
	}

	/** Writes out what was gathered and stops recording. */
	@Override
	public void destroy() {
		setActive(false);
	}
}
