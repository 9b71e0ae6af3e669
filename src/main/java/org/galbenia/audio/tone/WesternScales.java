/*
 * Major and natural minor scales on the keys of WesternChromatic. A scale starts on its root and
 * climbs by the scale's steps (major: 2 2 1 2 2 2 1 semitones; minor: 2 1 2 2 1 2 2) for the given
 * number of octaves, seven keys per octave; the octave above the last one is not included. Keys
 * that would lie above C8, the top of the keyboard, are left out.
 */
package org.galbenia.audio.tone;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the scales of Western music on {@link WesternChromatic} keys.
 */
public final class WesternScales {
	/** Semitones between neighbouring keys of a major scale. */
	private static final int[] MAJOR_STEPS = { 2, 2, 1, 2, 2, 2, 1 };

	/** Semitones between neighbouring keys of a natural minor scale. */
	private static final int[] MINOR_STEPS = { 2, 1, 2, 2, 1, 2, 2 };

	private WesternScales() { }

	/**
	 * The major scale on a root: C3 with one octave gives C3 D3 E3 F3 G3 A3 B3.
	 *
	 * @param root    the first key
	 * @param octaves how many octaves the scale spans, 1 or more
	 * @return the scale
	 * @throws IllegalArgumentException when octaves is less than 1
	 * @throws NullPointerException     when root is null
	 */
	public static Scale<WesternChromatic> major(WesternChromatic root, int octaves) {
		return scale(root, octaves, MAJOR_STEPS);
	}

	/**
	 * The natural minor scale on a root: A3 with one octave gives A3 B3 C4 D4 E4 F4 G4.
	 *
	 * @param root    the first key
	 * @param octaves how many octaves the scale spans, 1 or more
	 * @return the scale
	 * @throws IllegalArgumentException when octaves is less than 1
	 * @throws NullPointerException     when root is null
	 */
	public static Scale<WesternChromatic> minor(WesternChromatic root, int octaves) {
		return scale(root, octaves, MINOR_STEPS);
	}

	private static Scale<WesternChromatic> scale(WesternChromatic root, int octaves, int[] steps) {
		if (root == null) throw new NullPointerException("root");
		if (octaves < 1) {
			throw new IllegalArgumentException("A scale spans at least one octave, not " + octaves);
		}

		WesternChromatic[] keys = WesternChromatic.values();
		List<WesternChromatic> scale = new ArrayList<>();
		int position = root.position();

		for (int i = 0; i < octaves * steps.length && position < keys.length; i++) {
			scale.add(keys[position]);
			position += steps[i % steps.length];
		}

		return new Scale<>(scale);
	}
}
