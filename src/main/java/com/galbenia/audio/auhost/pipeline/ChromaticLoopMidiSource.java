package com.galbenia.audio.auhost.pipeline;

import java.util.ArrayList;
import java.util.List;

/**
 * An {@link AuditionMidiSource} playing an ascending chromatic scale (MIDI notes
 * {@code lowNote} to {@code highNote} inclusive), one note onset every {@code stepFrames},
 * each held {@code noteDurationFrames}, repeating the scale {@code loops} times back to back.
 * The first note starts at frame 0.
 */
public class ChromaticLoopMidiSource extends ScheduledNoteMidiSource {

	/**
	 * @param lowNote            MIDI note number of the first scale step (0-127).
	 * @param highNote           MIDI note number of the last scale step (0-127,
	 *                           {@code >= lowNote}).
	 * @param velocity           note-on velocity (1-127).
	 * @param channel            MIDI channel (0-15).
	 * @param noteDurationFrames frames each note is held ({@code >= 1}).
	 * @param stepFrames         frames from one note onset to the next ({@code >= 1}).
	 * @param loops              number of scale passes to produce ({@code >= 1}).
	 */
	public ChromaticLoopMidiSource(int lowNote, int highNote, int velocity, int channel,
								   long noteDurationFrames, long stepFrames, int loops) {
		requireInRange("lowNote", lowNote, 0, 127);
		requireInRange("highNote", highNote, 0, 127);
		requireInRange("velocity", velocity, 1, 127);
		requireInRange("channel", channel, 0, 15);
		if (highNote < lowNote) {
			throw new IllegalArgumentException("highNote (" + highNote + ") must be >= lowNote (" + lowNote + ")");
		}
		if (noteDurationFrames < 1) throw new IllegalArgumentException("noteDurationFrames must be >= 1");
		if (stepFrames < 1) throw new IllegalArgumentException("stepFrames must be >= 1");
		if (loops < 1) throw new IllegalArgumentException("loops must be >= 1");

		List<Note> notes = new ArrayList<>();
		long onset = 0L;
		for (int loop = 0; loop < loops; loop++) {
			for (int note = lowNote; note <= highNote; note++) {
				// Onsets advance by stepFrames no matter what the duration is, so notes overlap
				// when noteDurationFrames is greater than stepFrames and leave gaps when it is
				// smaller. For example, lowNote 60, highNote 62 with stepFrames 100 and two loops
				// gives onsets 0 through 500.
				notes.add(new Note(onset, noteDurationFrames, channel, note, velocity));
				onset += stepFrames;
			}
		}
		setNotes(notes);
	}

	/**
	 * A single pass of the scale with contiguous notes: each onset follows the previous note's end.
	 *
	 * @param lowNote            MIDI note number of the first scale step (0-127).
	 * @param highNote           MIDI note number of the last scale step (0-127,
	 *                           {@code >= lowNote}).
	 * @param velocity           note-on velocity (1-127).
	 * @param channel            MIDI channel (0-15).
	 * @param noteDurationFrames frames each note is held ({@code >= 1}).
	 */
	public ChromaticLoopMidiSource(int lowNote, int highNote, int velocity, int channel,
								   long noteDurationFrames) {
		// Setting the step equal to the duration makes each onset fall exactly on the previous
		// note's end frame.
		this(lowNote, highNote, velocity, channel, noteDurationFrames, noteDurationFrames, 1);
	}

	private static void requireInRange(String name, int value, int min, int max) {
		if (value < min || value > max) {
			throw new IllegalArgumentException(name + " must be in [" + min + ", " + max + "], was " + value);
		}
	}
}
