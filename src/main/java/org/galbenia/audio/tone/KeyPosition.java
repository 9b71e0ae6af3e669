/*
 * A key of a keyboard, identified by its position: the number of semitones from the keyboard's
 * lowest key. Tunings turn a position into a frequency, and scales are lists of positions.
 */
package org.galbenia.audio.tone;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * A key on a keyboard. The type parameter is the key type itself, so that a scale of keys keeps
 * the keys' own type.
 *
 * @param <T> the key type
 */
@JsonDeserialize(as = WesternChromatic.class)
public interface KeyPosition<T extends KeyPosition<T>> {
	/**
	 * The key's index on its keyboard, in semitones from the lowest key; on a piano keyboard A0 is
	 * 0 and A4 is 48.
	 *
	 * @return the position, 0 or more
	 */
	int position();
}
