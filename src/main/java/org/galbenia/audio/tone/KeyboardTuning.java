/*
 * A tuning: the frequency each key of a keyboard sounds at. DefaultKeyboardTuning is twelve-tone
 * equal temperament with A4 at 440 Hz.
 */
package org.galbenia.audio.tone;

/**
 * Gives the frequency of a key.
 */
public interface KeyboardTuning {
	/**
	 * The frequency the key sounds at.
	 *
	 * @param key the key
	 * @return the frequency in hertz
	 */
	double getFrequency(KeyPosition<?> key);
}
