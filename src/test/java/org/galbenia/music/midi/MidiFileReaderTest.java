/*
 * Tests writing MIDI events to a file and reading them back: notes keep their lengths, and the
 * tempo, signatures, patches and controls survive, each on its own track.
 */
package org.galbenia.music.midi;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * Tests {@link MidiFileReader}.
 */
public class MidiFileReaderTest {
	@Test
	public void eventsSurviveWriteAndRead() throws Exception {
		List<MidiNoteEvent> events = new ArrayList<>(List.of(
				MidiNoteEvent.note(480, 1, 9, 36, 100, 240),
				MidiNoteEvent.note(0, 0, 0, 60, 90, 960),
				MidiNoteEvent.note(0, 0, 0, 64, 80, 480),
				MidiNoteEvent.patchChange(0, 1, 9, 5),
				MidiNoteEvent.controlChange(240, 1, 9, 7, 64),
				MidiNoteEvent.setTempo(0, 0, 100.0),
				MidiNoteEvent.timeSignature(0, 0, 3, 2),
				MidiNoteEvent.keySignature(0, 0, -2, 1)));
		File file = File.createTempFile("events", ".mid");
		MidiFileReader reader = new MidiFileReader();
		reader.write(events, file, 480);

		List<MidiNoteEvent> read = reader.read(file);
		Collections.sort(events);
		assertEquals(480, reader.getTicksPerBeat());
		assertEquals(events, read);
	}
}
