/*
 * The tempo of a scene, in beats per minute, readable also as beats per second.
 */
package org.galbenia.studio;

/**
 * A tempo.
 */
public class Tempo {
	private final double bpm;

	/**
	 * @param bpm beats per minute, more than 0
	 * @throws IllegalArgumentException when bpm is not more than 0
	 */
	public Tempo(double bpm) {
		if (!(bpm > 0)) throw new IllegalArgumentException("Tempo must be more than 0 BPM, not " + bpm);
		this.bpm = bpm;
	}

	/** Beats per minute. */
	public double asBPM() { return bpm; }

	/** Beats per second. */
	public double asHertz() { return bpm / 60.0; }

	/**
	 * The length of a number of beats, in seconds.
	 *
	 * @param beats the beats
	 */
	public double l(double beats) { return beats * 60.0 / bpm; }

	/** The length of one beat, in seconds. */
	public double getBeatDuration() { return 60.0 / bpm; }

	@Override
	public String toString() { return bpm + " BPM"; }
}
