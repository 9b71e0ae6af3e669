/*
 * Checks that equal temperament gives A4 = 440 Hz and the octaves and semitones around it, that
 * major and minor scales climb by their steps from the root, and that MIDI note names line up with
 * the piano keys of WesternChromatic.
 */
package org.galbenia.audio.tone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.galbenia.audio.midi.MidiNotes;
import org.junit.Test;

public class TuningAndScalesTest {
	@Test
	public void equalTemperamentAroundA440() {
		KeyboardTuning tuning = new DefaultKeyboardTuning();
		assertEquals(440.0, tuning.getFrequency(WesternChromatic.A4), 1e-9);
		assertEquals(220.0, tuning.getFrequency(WesternChromatic.A3), 1e-9);
		assertEquals(27.5, tuning.getFrequency(WesternChromatic.A0), 1e-9);
		// C4 lies 9 semitones below A4: 440 / 2^(9/12)
		assertEquals(261.6256, tuning.getFrequency(WesternChromatic.C4), 1e-4);
		assertEquals(432.0, new DefaultKeyboardTuning(432).getFrequency(WesternChromatic.A4), 1e-9);
		assertThrows(IllegalArgumentException.class, () -> new DefaultKeyboardTuning(0));
	}

	@Test
	public void majorAndMinorScaleSteps() {
		assertEquals("C3 D3 E3 F3 G3 A3 B3", WesternScales.major(WesternChromatic.C3, 1).toString());
		assertEquals("A3 B3 C4 D4 E4 F4 G4", WesternScales.minor(WesternChromatic.A3, 1).toString());

		Scale<WesternChromatic> major = WesternScales.major(WesternChromatic.FS2, 2);
		int[] steps = { 2, 2, 1, 2, 2, 2, 1, 2, 2, 1, 2, 2, 2 };
		assertEquals(14, major.length());
		for (int i = 0; i < steps.length; i++) {
			assertEquals(steps[i], major.valueAt(i + 1).position() - major.valueAt(i).position());
		}
		assertEquals(WesternChromatic.FS3, major.valueAt(7));

		// The third above the root: 4 semitones in major, 3 in minor
		Scale<WesternChromatic> minor = WesternScales.minor(WesternChromatic.D1, 1);
		assertEquals(3, minor.valueAt(2).position() - minor.valueAt(0).position());
	}

	@Test
	public void scaleEdges() {
		// Keys above C8 are left out
		assertEquals("A7 B7 C8", WesternScales.minor(WesternChromatic.A7, 1).toString());
		assertEquals("A7 B7", WesternScales.major(WesternChromatic.A7, 1).toString());
		assertThrows(IllegalArgumentException.class, () -> WesternScales.minor(WesternChromatic.C3, 0));
	}

	@Test
	public void midiNamesMatchPianoKeys() {
		assertEquals("C4", MidiNotes.noteName(60));
		assertEquals("C#4", MidiNotes.noteName(61));
		assertEquals("C-1", MidiNotes.noteName(0));
		assertEquals("G9", MidiNotes.noteName(127));
		for (WesternChromatic key : WesternChromatic.values()) {
			assertEquals(key.name().replace('S', '#'), MidiNotes.noteName(key.position() + 21));
		}
		assertThrows(IllegalArgumentException.class, () -> MidiNotes.noteName(128));
		assertThrows(IllegalArgumentException.class, () -> MidiNotes.noteName(-1));
	}
}
