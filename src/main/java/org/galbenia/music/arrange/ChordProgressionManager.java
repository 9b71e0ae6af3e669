/*
 * The harmony of a scene: a key (a scale) and a progression of chords through it that repeats
 * every `duration` measures, with `size` chords of equal length. Chord i is built on the scale step
 * ROOTS[i mod 4] (I, IV, V, vi) by stacking thirds: chordDepth keys, two scale steps apart, wrapping
 * around the scale. Patterns take the chord in force at a position as their scale.
 */
package org.galbenia.music.arrange;

import java.util.ArrayList;
import java.util.List;

import org.galbenia.audio.tone.KeyPosition;
import org.galbenia.audio.tone.Scale;
import org.galbenia.audio.tone.WesternChromatic;
import org.galbenia.audio.tone.WesternScales;

/**
 * A repeating chord progression in a key.
 */
public class ChordProgressionManager {
	/** The scale steps the chords are built on, in turn. */
	public static final int[] ROOTS = { 0, 3, 4, 5 };

	private Scale<?> key;
	private int size;
	private double duration;
	private int chordDepth;

	/** Four chords of three keys over eight measures in C major. */
	public ChordProgressionManager() {
		this(WesternScales.major(WesternChromatic.C3, 2), 4, 8.0, 3);
	}

	/**
	 * @param key        the key
	 * @param size       the number of chords
	 * @param duration   the length of the progression, in measures
	 * @param chordDepth the keys per chord
	 */
	public ChordProgressionManager(Scale<?> key, int size, double duration, int chordDepth) {
		this.key = key;
		this.size = size;
		this.duration = duration;
		this.chordDepth = chordDepth;
	}

	/** The key. */
	public Scale<?> getKey() { return key; }
	/** Sets the key. */
	public void setKey(Scale<?> key) { this.key = key; }
	/** The number of chords. */
	public int getSize() { return size; }
	/** Sets the number of chords. */
	public void setSize(int size) { this.size = size; }
	/** The length of the progression, in measures. */
	public double getDuration() { return duration; }
	/** Sets the length of the progression. */
	public void setDuration(double duration) { this.duration = duration; }
	/** The keys per chord. */
	public int getChordDepth() { return chordDepth; }
	/** Sets the keys per chord. */
	public void setChordDepth(int chordDepth) { this.chordDepth = chordDepth; }

	/** The index of the chord in force at a position, in measures. */
	public int chordIndex(double position) {
		if (size <= 0 || duration <= 0) return 0;
		double within = position - Math.floor(position / duration) * duration;
		return Math.min(size - 1, (int) Math.floor(within / (duration / size)));
	}

	/** The chord in force at a position, as a scale of its keys, lowest step first. */
	public Scale<?> forPosition(double position) {
		return chord(key, chordIndex(position));
	}

	private <T extends KeyPosition<T>> Scale<T> chord(Scale<T> scale, int index) {
		List<T> keys = new ArrayList<>();
		int n = scale.length();
		if (n == 0) return new Scale<>(keys);
		int root = ROOTS[index % ROOTS.length];
		for (int k = 0; k < Math.max(1, chordDepth); k++) {
			keys.add(scale.valueAt((root + 2 * k) % n));
		}
		return new Scale<>(keys);
	}
}
