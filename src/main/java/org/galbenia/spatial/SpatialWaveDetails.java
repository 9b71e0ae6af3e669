/*
 * Shows the frequency analysis of a sound (its WaveDetails) as a one-layer frequency timeseries,
 * optionally narrowed to a slice of the sound: a slice given in audio frames (offset and length,
 * as a library note cuts it from its file) becomes the matching range of analysis frames.
 */
package org.galbenia.spatial;

import io.galbenia.collect.TraversalPolicy;

import org.galbenia.audio.data.WaveDetails;
import org.galbenia.collect.PackedCollection;

/**
 * The frequency analysis of a sound, or of a slice of it, as a frequency timeseries.
 */
public class SpatialWaveDetails implements FrequencyTimeseries {
	private final WaveDetails wave;
	private final int offset;
	private final int length;

	/**
	 * The whole analysis of a sound.
	 */
	public SpatialWaveDetails(WaveDetails wave) {
		this(wave, 0, -1);
	}

	/**
	 * The analysis of a slice of a sound.
	 *
	 * @param wave   the details of the whole sound
	 * @param offset the first audio frame of the slice
	 * @param length the number of audio frames of the slice, or a negative number for the rest of
	 *               the sound
	 */
	public SpatialWaveDetails(WaveDetails wave, int offset, int length) {
		this.wave = wave;
		this.offset = offset;
		this.length = length;
	}

	/** The details of the sound. */
	public WaveDetails getWave() { return wave; }

	/** The identifier of the sound. */
	@Override
	public String getKey() { return wave == null ? null : wave.getIdentifier(); }

	/** One layer when the sound has a frequency analysis, else none. */
	@Override
	public int getLayerCount() {
		return wave == null || wave.getFreqData() == null ? 0 : 1;
	}

	@Override
	public int getChannelCount(int layer) { return wave.getFreqChannelCount(); }

	@Override
	public double getFrequencySampleRate(int layer) { return wave.getFreqSampleRate(); }

	/**
	 * The analysis frames of the slice for one channel, of shape [frames, bins]; the slice's
	 * audio frames are converted to analysis frames at the ratio of the two rates, and clipped
	 * to the analysis.
	 */
	@Override
	public PackedCollection getSeries(int layer, int channel) {
		PackedCollection all = wave.getFreqData(channel);
		if (all == null || (offset == 0 && length < 0)) return all;

		int frames = wave.getFreqFrameCount();
		int bins = wave.getFreqBinCount();
		double ratio = wave.getSampleRate() > 0 ?
				wave.getFreqSampleRate() / wave.getSampleRate() : 0.0;

		int start = Math.min(frames, Math.max(0, (int) Math.floor(offset * ratio)));
		int end = length < 0 ? frames :
				Math.min(frames, Math.max(start, (int) Math.ceil((offset + (long) length) * ratio)));
		return all.range(new TraversalPolicy(end - start, bins), start * bins);
	}

	/**
	 * Whether views show a summary tile beside this series; canvases that are drawn on hide it.
	 */
	protected boolean isSummaryShown() { return true; }
}
