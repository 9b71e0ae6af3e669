/*
 * Wraps wave details so that each frequency series is scaled against one peak, found across all
 * channels at construction, and returned on a logarithmic scale.
 */
package com.galbenia.audio.ui;

import org.galbenia.CodeFeatures;
import org.galbenia.audio.data.WaveDetails;
import org.galbenia.collect.PackedCollection;
import org.galbenia.spatial.FrequencyTimeseries;
import org.galbenia.spatial.SpatialWaveDetails;

/**
 * A view of wave details whose frequency series are normalized to the largest value
 * across all channels and mapped onto a logarithmic scale.
 *
 * <p>Every channel is divided by the same peak, so the channels keep their relative
 * levels. The result is mapped so that the peak lands at {@link #getPeakLevel()} and a
 * value {@link #RANGE_DB} decibels below the peak lands at zero.</p>
 */
public class PeakNormalizedWaveDetails extends SpatialWaveDetails implements CodeFeatures {

	/** The multiple of the frequency threshold at which the peak is drawn. */
	public static final double PEAK_LEVEL = 4;

	/** The range, in decibels below the peak, that is mapped onto the drawn height. */
	public static final double RANGE_DB = 60;

	/** The natural logarithm of the amplitude ratio spanned by {@link #RANGE_DB}. */
	private static final double RANGE_LN = 3.0 * Math.log(10.0);

	/**
	 * Zero when there is no frequency data or no value above zero; in that case series come back
	 * unscaled.
	 */
	private final double peak;

	public PeakNormalizedWaveDetails(WaveDetails wave) {
		super(wave);

		double max = 0.0;

		for (int c = 0; wave.getFreqData() != null && c < wave.getFreqChannelCount(); c++) {
			// The one-value result is closed as soon as its maximum has been read.
			try (PackedCollection channelMax = cp(wave.getFreqData(c)).max().evaluate()) {
				max = Math.max(max, channelMax.toDouble(0));
			}
		}

		peak = max;
	}

	public double getPeak() { return peak; }

	public double getPeakLevel() { return PEAK_LEVEL * FrequencyTimeseries.frequencyThreshold; }

	@Override
	public PackedCollection getSeries(int layer, int channel) {
		PackedCollection series = super.getSeries(layer, channel);

		// With no positive peak there is nothing to divide by, so the series passes through
		// unchanged.
		if (series == null || peak <= 0.0) return series;

		// A value equal to the peak gives log 1 = 0, and 0 + 1 = 1, times the peak level. A value
		// one thousandth of the peak gives -ln 1000 / RANGE_LN = -1, and -1 + 1 = 0. Values
		// further below the peak come out negative.
		return (PackedCollection) cp(series)
				.divide(peak)
				// Onto the log scale: the peak maps to one and RANGE_DB below it to zero
				.log()
				.divide(RANGE_LN)
				.add(1.0)
				.multiply(getPeakLevel())
				.evaluate();
	}
}
