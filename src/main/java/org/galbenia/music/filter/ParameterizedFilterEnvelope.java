/*
 * An ADSR envelope applied to the tone of a note: a one-pole low-pass filter whose cutoff rises
 * and falls with the envelope, from 100 Hz at level 0 to 20 kHz at level 1 (exponentially).
 */
package org.galbenia.music.filter;

import org.galbenia.music.data.ParameterFunction;
import org.galbenia.music.data.ParameterSet;

/**
 * A parameterized ADSR envelope driving a low-pass filter.
 */
public class ParameterizedFilterEnvelope extends ParameterizedEnvelopeAdapter {
	/** The cutoff at envelope level 0, in Hz. */
	public static final double MIN_CUTOFF = 100.0;
	/** The cutoff at envelope level 1, in Hz. */
	public static final double MAX_CUTOFF = 20000.0;

	/** When the release begins. */
	public enum Mode {
		/** When the note is let go. */
		STANDARD,
		/** At the end of the note's audio. */
		NOTE_LAYER
	}

	private final Mode mode;

	/**
	 * @param mode    the mode, or null for standard
	 * @param attack  selects the attack time
	 * @param decay   selects the decay time
	 * @param sustain selects the sustain level
	 * @param release selects the release time
	 */
	public ParameterizedFilterEnvelope(Mode mode, ParameterFunction attack, ParameterFunction decay,
									   ParameterFunction sustain, ParameterFunction release) {
		super(attack, decay, sustain, release);
		this.mode = mode;
	}

	@Override
	public Mode getMode() { return mode; }

	@Override
	public double[] apply(ParameterSet params, double[] audio, double noteDuration, int sampleRate) {
		double[] levels = levels(params, audio.length, noteDuration, sampleRate);
		double[] out = new double[audio.length];
		double y = 0.0;
		for (int i = 0; i < out.length; i++) {
			double cutoff = MIN_CUTOFF * Math.pow(MAX_CUTOFF / MIN_CUTOFF, levels[i]);
			double a = 1.0 - Math.exp(-2.0 * Math.PI * Math.min(cutoff, sampleRate / 2.0) / sampleRate);
			y += a * (audio[i] - y);
			out[i] = y;
		}
		return out;
	}
}
