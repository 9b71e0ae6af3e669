/*
 * A timeseries made of frequency analyses: one or more layers, each with one or more channels,
 * each channel a [frames, bins] series of magnitudes at a fixed number of frames per second. Its
 * spatial values are the cells whose magnitude is above frequencyThreshold, placed at the frame
 * time, the channel, the layer and the bin-centre frequency, coloured from warm (low bins) to
 * cool (high bins).
 */
package org.galbenia.spatial;

import java.util.ArrayList;
import java.util.List;

import org.galbenia.collect.PackedCollection;

/**
 * A timeseries of frequency magnitudes, in layers and channels.
 */
public interface FrequencyTimeseries extends SpatialTimeseries {
	/** The magnitude a cell must exceed to be shown. */
	double frequencyThreshold = 0.5;

	/** The number of layers. */
	int getLayerCount();

	/** The number of channels of a layer. */
	int getChannelCount(int layer);

	/** The number of frames per second of a layer. */
	double getFrequencySampleRate(int layer);

	/**
	 * The magnitudes of one channel of one layer, of shape [frames, bins], or null when there are
	 * none.
	 */
	PackedCollection getSeries(int layer, int channel);

	/**
	 * The cells above {@link #frequencyThreshold}, positioned through the context: the time of a
	 * cell is the start of its frame, its frequency the centre of its bin scaled to [0, 1], its
	 * temperature 1 minus that frequency, and it is drawn as a dot.
	 */
	@Override
	default List<SpatialValue> elements(TemporalSpatialContext context) {
		List<SpatialValue> values = new ArrayList<>();

		for (int layer = 0; layer < getLayerCount(); layer++) {
			double rate = getFrequencySampleRate(layer);

			for (int channel = 0; channel < getChannelCount(layer); channel++) {
				PackedCollection series = getSeries(layer, channel);
				if (series == null || rate <= 0) continue;

				int frames = series.getShape().length(0);
				int bins = series.getMemLength() / Math.max(1, frames);
				double[] data = series.toArray();

				for (int frame = 0; frame < frames; frame++) {
					double time = context.getSecondsToTime().applyAsDouble(frame / rate);

					for (int bin = 0; bin < bins; bin++) {
						double value = data[frame * bins + bin];
						if (!(value > frequencyThreshold)) continue;

						double frequency = (bin + 0.5) / bins;
						values.add(new SpatialValue<>(
								context.position(time, channel, layer, frequency),
								value, 1.0 - frequency, true));
					}
				}
			}
		}

		return values;
	}

	/**
	 * The length of the longest layer, converted to the context's time units.
	 */
	@Override
	default double getDuration(TemporalSpatialContext context) {
		double seconds = 0.0;

		for (int layer = 0; layer < getLayerCount(); layer++) {
			double rate = getFrequencySampleRate(layer);
			if (rate <= 0) continue;

			for (int channel = 0; channel < getChannelCount(layer); channel++) {
				PackedCollection series = getSeries(layer, channel);
				if (series == null) continue;
				seconds = Math.max(seconds, series.getShape().length(0) / rate);
			}
		}

		return context.getSecondsToTime().applyAsDouble(seconds);
	}

	/** Whether there is no layer. */
	@Override
	default boolean isEmpty() { return getLayerCount() == 0; }
}
