/*
 * The common part of the attack-decay-sustain-release envelopes: four selection functions pick
 * the attack time, decay time, sustain level and release time from a parameter set, and a mode
 * says whether the release starts when the note is let go (STANDARD) or at the end of the audio
 * (NOTE_LAYER). Subclasses say what the resulting curve controls.
 */
package org.galbenia.music.filter;

import java.util.Objects;

import org.galbenia.music.data.ParameterFunction;
import org.galbenia.music.data.ParameterSet;

/**
 * An ADSR envelope whose times and level come from parameter functions.
 */
public abstract class ParameterizedEnvelopeAdapter implements ParameterizedEnvelope {
	/** The longest attack, in seconds. */
	public static final double MAX_ATTACK = 0.5;
	/** The longest decay, in seconds. */
	public static final double MAX_DECAY = 1.0;
	/** The longest release, in seconds. */
	public static final double MAX_RELEASE = 1.0;

	private final ParameterFunction attackSelection;
	private final ParameterFunction decaySelection;
	private final ParameterFunction sustainSelection;
	private final ParameterFunction releaseSelection;

	/**
	 * @param attack  selects the attack time
	 * @param decay   selects the decay time
	 * @param sustain selects the sustain level
	 * @param release selects the release time
	 */
	protected ParameterizedEnvelopeAdapter(ParameterFunction attack, ParameterFunction decay,
										   ParameterFunction sustain, ParameterFunction release) {
		this.attackSelection = attack;
		this.decaySelection = decay;
		this.sustainSelection = sustain;
		this.releaseSelection = release;
	}

	/** The mode of the envelope, or null. */
	public abstract Enum<?> getMode();

	/** True when the release starts at the end of the audio rather than when the note is let go. */
	protected boolean isReleaseAtEnd() {
		return getMode() != null && "NOTE_LAYER".equals(getMode().name());
	}

	/** Selects the attack time. */
	public ParameterFunction getAttackSelection() { return attackSelection; }
	/** Selects the decay time. */
	public ParameterFunction getDecaySelection() { return decaySelection; }
	/** Selects the sustain level. */
	public ParameterFunction getSustainSelection() { return sustainSelection; }
	/** Selects the release time. */
	public ParameterFunction getReleaseSelection() { return releaseSelection; }

	/**
	 * The level of the envelope, in [0, 1], at each frame.
	 *
	 * @param params       the parameters
	 * @param frames       the number of frames
	 * @param noteDuration the length the note is held, in seconds
	 * @param sampleRate   frames per second
	 * @return one level per frame
	 */
	public double[] levels(ParameterSet params, int frames, double noteDuration, int sampleRate) {
		double attack = ParameterizedEnvelope.value(attackSelection, params) * MAX_ATTACK;
		double decay = ParameterizedEnvelope.value(decaySelection, params) * MAX_DECAY;
		double sustain = ParameterizedEnvelope.value(sustainSelection, params);
		double release = ParameterizedEnvelope.value(releaseSelection, params) * MAX_RELEASE;
		double gate = isReleaseAtEnd() ? Math.max(0.0, frames / (double) sampleRate - release) : noteDuration;

		double[] out = new double[frames];
		for (int i = 0; i < frames; i++) {
			double t = i / (double) sampleRate;
			double held = Math.min(t, gate);
			double level;
			if (held < attack) {
				level = held / attack;
			} else if (held < attack + decay) {
				level = 1.0 - (1.0 - sustain) * (held - attack) / decay;
			} else {
				level = sustain;
			}

			if (t > gate) {
				level = release <= 0 ? 0.0 : level * Math.max(0.0, 1.0 - (t - gate) / release);
			}
			out[i] = level;
		}
		return out;
	}

	@Override
	public boolean equals(Object o) {
		if (o == null || o.getClass() != getClass()) return false;
		ParameterizedEnvelopeAdapter e = (ParameterizedEnvelopeAdapter) o;
		return getMode() == e.getMode()
				&& Objects.equals(attackSelection, e.attackSelection)
				&& Objects.equals(decaySelection, e.decaySelection)
				&& Objects.equals(sustainSelection, e.sustainSelection)
				&& Objects.equals(releaseSelection, e.releaseSelection);
	}

	@Override
	public int hashCode() {
		return Objects.hash(getClass(), getMode(), attackSelection, decaySelection, sustainSelection, releaseSelection);
	}
}
