/*
 * The volume envelope of one layer of a note, drawn from a ParameterizedEnvelopeLayers: a
 * piecewise-linear curve through the layer's four volume points, placed at the start, after the
 * attack, after the sustain and after the release. Past the last point the volume stays at the
 * last value.
 */
package org.galbenia.music.filter;

import java.util.Objects;

import org.galbenia.music.data.MultipleParameterFunction;
import org.galbenia.music.data.ParameterFunction;
import org.galbenia.music.data.ParameterSet;

/**
 * One layer's envelope.
 */
public class ParameterizedLayerEnvelope implements ParameterizedEnvelope {
	/** The longest attack, sustain or release segment, in seconds. */
	public static final double MAX_SEGMENT = 1.0;

	private final ParameterizedEnvelopeLayers layers;
	private final int layer;

	/**
	 * @param layers the shared functions
	 * @param layer  the layer index
	 */
	public ParameterizedLayerEnvelope(ParameterizedEnvelopeLayers layers, int layer) {
		this.layers = Objects.requireNonNull(layers, "layers");
		this.layer = layer;
	}

	/** The layer index. */
	public int getLayer() { return layer; }
	/** The layers this envelope belongs to. */
	public ParameterizedEnvelopeLayers getLayers() { return layers; }
	/** Selects the attack time. */
	public ParameterFunction getAttackSelection() { return layers.getAttackSelection(); }
	/** Selects the sustain time. */
	public ParameterFunction getSustainSelection() { return layers.getSustainSelection(); }
	/** Selects the release time. */
	public ParameterFunction getReleaseSelection() { return layers.getReleaseSelection(); }
	/** The volumes at the start. */
	public MultipleParameterFunction getVolume0() { return layers.getVolume0(); }
	/** The volumes after the attack. */
	public MultipleParameterFunction getVolume1() { return layers.getVolume1(); }
	/** The volumes after the sustain. */
	public MultipleParameterFunction getVolume2() { return layers.getVolume2(); }
	/** The volumes after the release. */
	public MultipleParameterFunction getVolume3() { return layers.getVolume3(); }

	private double volume(MultipleParameterFunction f, ParameterSet params) {
		if (f == null || f.getFunctions() == null || layer >= f.getFunctions().size()) return 1.0;
		return f.getFunctions().get(layer).apply(params);
	}

	@Override
	public double[] apply(ParameterSet params, double[] audio, double noteDuration, int sampleRate) {
		double t1 = ParameterizedEnvelope.value(getAttackSelection(), params) * MAX_SEGMENT;
		double t2 = t1 + ParameterizedEnvelope.value(getSustainSelection(), params) * MAX_SEGMENT;
		double t3 = t2 + ParameterizedEnvelope.value(getReleaseSelection(), params) * MAX_SEGMENT;
		double[] v = { volume(getVolume0(), params), volume(getVolume1(), params),
				volume(getVolume2(), params), volume(getVolume3(), params) };
		double[] t = { 0.0, t1, t2, t3 };

		double[] out = new double[audio.length];
		for (int i = 0; i < out.length; i++) {
			double time = i / (double) sampleRate;
			double level = v[3];
			for (int k = 0; k < 3; k++) {
				if (time < t[k + 1]) {
					double span = t[k + 1] - t[k];
					level = span <= 0 ? v[k + 1] : v[k] + (v[k + 1] - v[k]) * (time - t[k]) / span;
					break;
				}
			}
			out[i] = audio[i] * level;
		}
		return out;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ParameterizedLayerEnvelope && ((ParameterizedLayerEnvelope) o).layer == layer
				&& ((ParameterizedLayerEnvelope) o).layers.equals(layers);
	}

	@Override
	public int hashCode() { return Objects.hash(layers, layer); }
}
