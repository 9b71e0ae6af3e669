/*
 * How long the notes of a pattern element are held: for the whole sound (NONE), for a fixed
 * length in measures (FIXED), or for that length but never past the next note (NO_OVERLAP).
 */
package org.galbenia.music.pattern;

/**
 * The rule for the held length of a note.
 */
public enum NoteDurationStrategy {
	/** The note is held for the whole length of its sound. */
	NONE,
	/** The note is held for the element's note duration selection, in measures. */
	FIXED,
	/** As FIXED, but cut off where the next note of the pattern starts. */
	NO_OVERLAP
}
