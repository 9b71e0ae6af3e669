/*
 * The note filter made of a parameterized envelope bound to one parameter set (and, optionally,
 * the voicing it is meant for). Pattern notes and layers carry it; rendering calls apply on the
 * frames of each note.
 */
package org.galbenia.music.filter;

import java.util.Objects;

import org.galbenia.audio.notes.NoteAudioFilter;
import org.galbenia.music.data.ChannelInfo;
import org.galbenia.music.data.ParameterSet;

/**
 * A {@link NoteAudioFilter} applying a {@link ParameterizedEnvelope} at fixed parameters.
 */
public class ParameterizedEnvelopeFilter implements NoteAudioFilter {
	private final ParameterizedEnvelope envelope;
	private final ParameterSet parameters;
	private final ChannelInfo.Voicing voicing;

	/**
	 * @param envelope   the envelope
	 * @param parameters the parameters, or null
	 * @param voicing    the voicing, or null
	 */
	public ParameterizedEnvelopeFilter(ParameterizedEnvelope envelope, ParameterSet parameters,
									   ChannelInfo.Voicing voicing) {
		this.envelope = Objects.requireNonNull(envelope, "envelope");
		this.parameters = parameters;
		this.voicing = voicing;
	}

	/** The envelope. */
	public ParameterizedEnvelope getEnvelope() { return envelope; }

	/** The parameters, or null. */
	public ParameterSet getParameters() { return parameters; }

	/** The voicing, or null. */
	public ChannelInfo.Voicing getVoicing() { return voicing; }

	/**
	 * Shapes the frames of a note.
	 *
	 * @param audio        the frames; not changed
	 * @param noteDuration the length the note is held, in seconds
	 * @param sampleRate   frames per second
	 * @return the shaped frames
	 */
	public double[] apply(double[] audio, double noteDuration, int sampleRate) {
		return envelope.apply(parameters, audio, noteDuration, sampleRate);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ParameterizedEnvelopeFilter)) return false;
		ParameterizedEnvelopeFilter f = (ParameterizedEnvelopeFilter) o;
		return envelope.equals(f.envelope) && Objects.equals(parameters, f.parameters) && voicing == f.voicing;
	}

	@Override
	public int hashCode() { return Objects.hash(envelope, parameters, voicing); }
}
