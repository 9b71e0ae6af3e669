/*
 * A family of volume envelopes for the layers of a note. Each envelope passes through four volume
 * points: at the start, after the attack, after the sustain and after the release. The attack,
 * sustain and release times are shared by all layers; each volume point has one function per
 * layer, so layer i reads function i of each of volume0..volume3.
 */
package org.galbenia.music.filter;

import java.util.Objects;

import org.galbenia.music.data.MultipleParameterFunction;
import org.galbenia.music.data.ParameterFunction;

/**
 * The shared functions of the layer envelopes of a note.
 */
public class ParameterizedEnvelopeLayers {
	private final ParameterFunction attackSelection;
	private final ParameterFunction sustainSelection;
	private final ParameterFunction releaseSelection;
	private final MultipleParameterFunction volume0, volume1, volume2, volume3;

	/**
	 * @param attack  selects the attack time
	 * @param sustain selects the sustain time
	 * @param release selects the release time
	 * @param volume0 the volume at the start, one function per layer
	 * @param volume1 the volume after the attack
	 * @param volume2 the volume after the sustain
	 * @param volume3 the volume after the release
	 */
	public ParameterizedEnvelopeLayers(ParameterFunction attack, ParameterFunction sustain, ParameterFunction release,
									   MultipleParameterFunction volume0, MultipleParameterFunction volume1,
									   MultipleParameterFunction volume2, MultipleParameterFunction volume3) {
		this.attackSelection = attack;
		this.sustainSelection = sustain;
		this.releaseSelection = release;
		this.volume0 = volume0;
		this.volume1 = volume1;
		this.volume2 = volume2;
		this.volume3 = volume3;
	}

	/**
	 * The envelope of one layer.
	 *
	 * @param layer the layer index
	 * @throws IllegalArgumentException if the index is negative
	 */
	public ParameterizedLayerEnvelope getEnvelope(int layer) {
		if (layer < 0) throw new IllegalArgumentException("Layer " + layer + " is negative");
		return new ParameterizedLayerEnvelope(this, layer);
	}

	/** Selects the attack time. */
	public ParameterFunction getAttackSelection() { return attackSelection; }
	/** Selects the sustain time. */
	public ParameterFunction getSustainSelection() { return sustainSelection; }
	/** Selects the release time. */
	public ParameterFunction getReleaseSelection() { return releaseSelection; }
	/** The volumes at the start. */
	public MultipleParameterFunction getVolume0() { return volume0; }
	/** The volumes after the attack. */
	public MultipleParameterFunction getVolume1() { return volume1; }
	/** The volumes after the sustain. */
	public MultipleParameterFunction getVolume2() { return volume2; }
	/** The volumes after the release. */
	public MultipleParameterFunction getVolume3() { return volume3; }

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ParameterizedEnvelopeLayers)) return false;
		ParameterizedEnvelopeLayers l = (ParameterizedEnvelopeLayers) o;
		return Objects.equals(attackSelection, l.attackSelection) && Objects.equals(sustainSelection, l.sustainSelection)
				&& Objects.equals(releaseSelection, l.releaseSelection) && Objects.equals(volume0, l.volume0)
				&& Objects.equals(volume1, l.volume1) && Objects.equals(volume2, l.volume2)
				&& Objects.equals(volume3, l.volume3);
	}

	@Override
	public int hashCode() {
		return Objects.hash(attackSelection, sustainSelection, releaseSelection, volume0, volume1, volume2, volume3);
	}
}
