/*
 * Tests turning a MIDI file into pattern elements: the test writes a small file with
 * javax.sound.midi, reads it with MidiFileReader and converts its notes.
 */
package com.galbenia.audio.ml;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.List;

import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

import org.galbenia.music.midi.MidiFileReader;
import org.galbenia.music.midi.MidiNoteEvent;
import org.galbenia.music.pattern.NoteDurationStrategy;
import org.galbenia.music.pattern.PatternElement;
import org.junit.Test;

/**
 * Tests {@link MidiToPatternConverter} on a file read by {@link MidiFileReader}.
 */
public class MidiToPatternConverterTest {
	private static void note(Track track, int pitch, long on, long off, boolean zeroVelocityOff) throws Exception {
		track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, pitch, 100), on));
		track.add(new MidiEvent(zeroVelocityOff
				? new ShortMessage(ShortMessage.NOTE_ON, 0, pitch, 0)
				: new ShortMessage(ShortMessage.NOTE_OFF, 0, pitch, 0), off));
	}

	@Test
	public void midiFileNotesBecomeElements() throws Exception {
		// 480 ticks per beat, 4 beats per measure: 1920 ticks per measure
		Sequence sequence = new Sequence(Sequence.PPQ, 480);
		Track track = sequence.createTrack();
		note(track, 60, 0, 960, false);      // C4 for half a measure
		note(track, 108, 960, 1440, true);   // C8 from 0.5 measure, a quarter of a measure
		note(track, 10, 1920, 2400, false);  // below the melodic range
		File file = File.createTempFile("notes", ".mid");
		MidiSystem.write(sequence, 1, file);

		MidiFileReader reader = new MidiFileReader();
		List<MidiNoteEvent> events = reader.read(file);
		assertEquals(480, reader.getTicksPerBeat());
		assertEquals(3, events.size());
		assertEquals(960, events.get(1).getTick());
		assertEquals(480, events.get(1).getDurationTicks());

		List<PatternElement> elements = new MidiToPatternConverter()
				.convert(events, new PlaceholderNoteAudioChoice(), true, 4.0, reader.getTicksPerBeat(), 4);
		assertEquals(2, elements.size());
		assertEquals(0.0, elements.get(0).getPosition(), 0.0);
		assertEquals(0.5, elements.get(0).getNoteDurationSelection(), 1e-12);
		assertEquals(39 / 87.0, elements.get(0).getScalePositions().get(0), 1e-12);
		assertEquals(NoteDurationStrategy.FIXED, elements.get(0).getDurationStrategy());
		assertEquals(0.5, elements.get(1).getPosition(), 0.0);
		assertEquals(0.25, elements.get(1).getNoteDurationSelection(), 1e-12);
		assertEquals(1.0, elements.get(1).getScalePositions().get(0), 1e-12);
	}
}
