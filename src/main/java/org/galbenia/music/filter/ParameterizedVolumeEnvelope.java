/*
 * An ADSR envelope applied to the volume of a note: each frame is multiplied by the level of the
 * envelope at that time.
 */
package org.galbenia.music.filter;

import org.galbenia.music.data.ParameterFunction;
import org.galbenia.music.data.ParameterSet;

/**
 * A parameterized ADSR volume envelope.
 */
public class ParameterizedVolumeEnvelope extends ParameterizedEnvelopeAdapter {
	/** When the release begins. */
	public enum Mode {
		/** When the note is let go. */
		STANDARD,
		/** At the end of the note's audio, so the whole sound plays. */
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
	public ParameterizedVolumeEnvelope(Mode mode, ParameterFunction attack, ParameterFunction decay,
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
		for (int i = 0; i < out.length; i++) out[i] = audio[i] * levels[i];
		return out;
	}
}
