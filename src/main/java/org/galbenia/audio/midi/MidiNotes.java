/*
 * Names MIDI note numbers with their pitch and octave, sharps spelled with #: 60 is C4 (middle
 * C), 61 is C#4, 69 is A4, 21 is A0 and 108 is C8, the ends of a piano. Octaves start at C, and
 * note 0 is C-1.
 */
package org.galbenia.audio.midi;

/**
 * Names of MIDI notes.
 */
public final class MidiNotes {
	private static final String[] PITCH_CLASSES =
			{ "C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B" };

	private MidiNotes() { }

	/**
	 * The name of a note number.
	 *
	 * @param note the note number, 0 to 127
	 * @return the pitch class and octave, e.g. "C4" for 60
	 * @throws IllegalArgumentException when the number is outside 0 to 127
	 */
	public static String noteName(int note) {
		if (note < 0 || note > 127) {
			throw new IllegalArgumentException("MIDI notes are numbered 0 to 127, not " + note);
		}

		return PITCH_CLASSES[note % 12] + (note / 12 - 1);
	}
}
