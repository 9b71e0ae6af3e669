/*
 * An envelope whose shape is chosen by a ParameterSet: evaluated at a set of parameters, it gives
 * a curve over the length of a note, and applies it to the note's frames. createFilter binds the
 * envelope to one parameter set, giving the note filter that patterns carry.
 */
package org.galbenia.music.filter;

import org.galbenia.music.data.ChannelInfo;
import org.galbenia.music.data.ParameterSet;

/**
 * An envelope shaped by a parameter set.
 */
public interface ParameterizedEnvelope {
	/**
	 * Applies the envelope to the frames of a note.
	 *
	 * @param params       the parameters that shape the envelope
	 * @param audio        the frames; not changed
	 * @param noteDuration the length the note is held, in seconds
	 * @param sampleRate   frames per second
	 * @return the shaped frames, as many as given
	 */
	double[] apply(ParameterSet params, double[] audio, double noteDuration, int sampleRate);

	/**
	 * A filter that applies this envelope with the given parameters.
	 *
	 * @param params  the parameters, or null for the origin
	 * @param voicing the voicing the filter is meant for, or null for any
	 * @return the filter
	 */
	default ParameterizedEnvelopeFilter createFilter(ParameterSet params, ChannelInfo.Voicing voicing) {
		return new ParameterizedEnvelopeFilter(this, params, voicing);
	}

	/** The value of a selection function, or 0.5 when it is absent. */
	static double value(org.galbenia.music.data.ParameterFunction f, ParameterSet params) {
		return f == null ? 0.5 : f.apply(params);
	}
}
