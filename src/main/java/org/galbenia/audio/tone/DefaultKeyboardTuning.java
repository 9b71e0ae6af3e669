/*
 * Twelve-tone equal temperament: each semitone multiplies the frequency by the twelfth root of 2,
 * so an octave doubles it. The reference key A4 (position 48, as in WesternChromatic) sounds at
 * 440 Hz unless another reference frequency is given; A3 is then 220 Hz and C4 about 261.63 Hz.
 */
package org.galbenia.audio.tone;

/**
 * Equal temperament around A4.
 */
public class DefaultKeyboardTuning implements KeyboardTuning {
	/** The position of A4, the reference key, on a piano keyboard. */
	public static final int REFERENCE_POSITION = 48;

	/** The frequency of A4 unless another is given: 440 Hz. */
	public static final double DEFAULT_REFERENCE = 440.0;

	private final double reference;

	/** Equal temperament with A4 at 440 Hz. */
	public DefaultKeyboardTuning() {
		this(DEFAULT_REFERENCE);
	}

	/**
	 * Equal temperament with A4 at the given frequency.
	 *
	 * @param reference the frequency of A4 in hertz, more than 0
	 * @throws IllegalArgumentException when the frequency is not more than 0
	 */
	public DefaultKeyboardTuning(double reference) {
		if (!(reference > 0)) {
			throw new IllegalArgumentException("The reference frequency must be more than 0, not " + reference);
		}

		this.reference = reference;
	}

	/**
	 * The frequency of a key: the reference times 2 to the power of the key's distance from A4 in
	 * octaves.
	 *
	 * @param key the key
	 * @return the frequency in hertz
	 */
	@Override
	public double getFrequency(KeyPosition<?> key) {
		return reference * Math.pow(2.0, (key.position() - REFERENCE_POSITION) / 12.0);
	}
}
