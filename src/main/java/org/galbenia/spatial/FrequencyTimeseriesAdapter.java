/*
 * A frequency timeseries whose layers each come from another frequency timeseries (for example
 * one SpatialWaveDetails per sound of a pattern note): layer i of this series is layer 0 of the
 * delegate for i. Subclasses say how many layers there are and which delegate serves each.
 */
package org.galbenia.spatial;

import org.galbenia.collect.PackedCollection;

/**
 * A frequency timeseries that takes each of its layers from a delegate.
 */
public abstract class FrequencyTimeseriesAdapter implements FrequencyTimeseries {

	/** The series that supplies the given layer. */
	protected abstract FrequencyTimeseries getDelegate(int layer);

	@Override
	public int getChannelCount(int layer) {
		FrequencyTimeseries delegate = getDelegate(layer);
		return delegate == null ? 0 : delegate.getChannelCount(0);
	}

	@Override
	public double getFrequencySampleRate(int layer) {
		FrequencyTimeseries delegate = getDelegate(layer);
		return delegate == null ? 0.0 : delegate.getFrequencySampleRate(0);
	}

	@Override
	public PackedCollection getSeries(int layer, int channel) {
		FrequencyTimeseries delegate = getDelegate(layer);
		return delegate == null ? null : delegate.getSeries(0, channel);
	}
}
