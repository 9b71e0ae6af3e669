/*
 * Receives the notes played on a MIDI input: a note-on with its channel, note number and
 * velocity, and a note-off. A note-on with velocity 0 arrives as a note-off. Both do nothing
 * unless overridden, so a listener implements only what it needs.
 */
package org.galbenia.audio.midi;

/**
 * A listener for notes arriving from a MIDI input.
 */
public interface MidiInputListener {
	/**
	 * A key was pressed.
	 *
	 * @param channel  the MIDI channel, 0 to 15
	 * @param note     the note number, 0 to 127 (60 is middle C)
	 * @param velocity how hard, 1 to 127
	 */
	default void noteOn(int channel, int note, int velocity) { }

	/**
	 * A key was released.
	 *
	 * @param channel  the MIDI channel, 0 to 15
	 * @param note     the note number, 0 to 127
	 * @param velocity the release velocity, 0 to 127
	 */
	default void noteOff(int channel, int note, int velocity) { }
}
