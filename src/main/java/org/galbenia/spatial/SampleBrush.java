/*
 * A brush that stamps a sound: its source is the frequency analysis of a sample, and each stroke
 * lays the sample's first channel onto the canvas starting at the pointer's time, every cell above
 * the frequency threshold at its own frequency, scaled by pressure times the time spent. The
 * spatial context places the cells the same way the canvas reads them back.
 */
package org.galbenia.spatial;

import java.util.ArrayList;
import java.util.List;

import org.galbenia.algebra.Vector;
import org.galbenia.audio.data.WaveDetails;
import org.galbenia.collect.PackedCollection;

/**
 * Stamps the frequency analysis of a sample.
 */
public class SampleBrush extends SpatialBrushBase {
	private WaveDetails source;
	private TemporalSpatialContext context;

	/**
	 * Sets the sample to stamp. A sample without frequency data is not kept.
	 *
	 * @return whether the sample has frequency data and is now the source
	 */
	public boolean setSource(WaveDetails details) {
		boolean usable = details != null && details.getFreqData() != null
				&& details.getFreqChannelCount() > 0 && details.getFreqSampleRate() > 0;
		source = usable ? details : null;
		return usable;
	}

	/** The sample stamped, or null. */
	public WaveDetails getSource() { return source; }

	/** Sets the context that places the sample's cells. */
	public void setContext(TemporalSpatialContext context) { this.context = context; }

	/** Nothing is laid down without a source and a context. */
	@Override
	public List<SpatialValue<?>> stroke(Vector position, double pressure, double duration) {
		List<SpatialValue<?>> values = new ArrayList<>();
		if (source == null || context == null) return values;

		PackedCollection series = source.getFreqData(0);
		int frames = source.getFreqFrameCount();
		int bins = source.getFreqBinCount();
		double rate = source.getFreqSampleRate();
		double amount = amount(pressure, duration);
		double[] data = series.toArray();

		for (int frame = 0; frame < frames; frame++) {
			double time = context.getSecondsToTime().applyAsDouble((frame + 0.5) / rate);
			for (int bin = 0; bin < bins; bin++) {
				double value = data[frame * bins + bin];
				if (!(value > FrequencyTimeseries.frequencyThreshold)) continue;

				double frequency = (bin + 0.5) / bins;
				Vector cell = context.position(time, 0.0, 0.0, frequency, true);
				values.add(new SpatialValue<>(new Vector(position.getX() + cell.getX(),
						cell.getY(), position.getZ()), value * amount));
			}
		}

		return values;
	}
}
