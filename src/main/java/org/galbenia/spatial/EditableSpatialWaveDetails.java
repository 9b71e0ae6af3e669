/*
 * A blank one-channel frequency analysis that the user paints into. Brush values arrive as
 * positioned spatial values; applyValues maps each position back through the spatial context to
 * an analysis frame and bin and adds the value there. The canvas remembers whether its data
 * changed since the last clearModified, so a drawing is only used once.
 */
package org.galbenia.spatial;

import java.util.List;

import org.galbenia.audio.data.WaveDetails;
import org.galbenia.collect.PackedCollection;
import org.galbenia.util.KeyUtils;

/**
 * Wave details whose frequency data can be painted.
 */
public class EditableSpatialWaveDetails extends SpatialWaveDetails {
	private boolean modified;

	/**
	 * A blank canvas with a new key.
	 *
	 * @param timeFrames     the number of analysis frames
	 * @param freqBins       the number of frequency bins
	 * @param sampleRate     the audio sample rate the canvas stands for
	 * @param freqSampleRate the number of analysis frames per second
	 */
	public EditableSpatialWaveDetails(int timeFrames, int freqBins,
									  double sampleRate, double freqSampleRate) {
		this(KeyUtils.generateKey(), timeFrames, freqBins, sampleRate, freqSampleRate);
	}

	/**
	 * A blank canvas with the given key.
	 */
	public EditableSpatialWaveDetails(String key, int timeFrames, int freqBins,
									  double sampleRate, double freqSampleRate) {
		super(blank(key, timeFrames, freqBins, sampleRate, freqSampleRate));
	}

	private static WaveDetails blank(String key, int timeFrames, int freqBins,
									 double sampleRate, double freqSampleRate) {
		WaveDetails wave = new WaveDetails(key, (int) sampleRate);
		wave.setChannelCount(1);
		wave.setFrameCount((int) Math.round(timeFrames / freqSampleRate * sampleRate));
		wave.setFreqSampleRate(freqSampleRate);
		wave.setFreqChannelCount(1);
		wave.setFreqBinCount(freqBins);
		wave.setFreqFrameCount(timeFrames);
		wave.setFreqData(new PackedCollection(timeFrames * freqBins));
		wave.setPersistent(false);
		return wave;
	}

	/** Whether the data changed since the canvas was made or {@link #clearModified()} was called. */
	public boolean isModified() { return modified; }

	/** Forgets earlier changes, so {@link #isModified()} is false until the next change. */
	public void clearModified() { modified = false; }

	/** Sets every cell to zero; this counts as a change if any cell was not zero. */
	public void clear() {
		PackedCollection data = getWave().getFreqData();
		if (data.doubleStream().anyMatch(v -> v != 0.0)) modified = true;
		data.clear();
	}

	/**
	 * Adds each value's magnitude to the cell at its position: the context turns the position
	 * into a time in seconds and a frequency in [0, 1], which select the analysis frame and bin.
	 * Values that fall outside the canvas are skipped.
	 *
	 * @return the number of values applied
	 */
	public int applyValues(List<? extends SpatialValue<?>> values, TemporalSpatialContext context) {
		WaveDetails wave = getWave();
		PackedCollection data = wave.getFreqData();
		int frames = wave.getFreqFrameCount();
		int bins = wave.getFreqBinCount();

		int applied = 0;
		for (SpatialValue<?> value : values) {
			TemporalSpatialContext.Coordinates point = context.inverse(value.getPosition());
			int frame = (int) Math.floor(point.time() * wave.getFreqSampleRate());
			int bin = (int) Math.floor(point.frequency() * bins);
			if (point.channel() != 0 || frame < 0 || frame >= frames || bin < 0 || bin >= bins)
				continue;

			int index = frame * bins + bin;
			data.setMem(index, data.toDouble(index) + value.getValue());
			if (value.getValue() != 0.0) modified = true;
			applied++;
		}

		return applied;
	}
}
