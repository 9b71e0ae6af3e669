/*
 * Tests the chords a progression gives: chord i is built on step I, IV, V or vi of the key by
 * stacking thirds, and the progression repeats after its duration.
 */
package org.galbenia.music.arrange;

import static org.junit.Assert.assertEquals;

import org.galbenia.audio.tone.Scale;
import org.galbenia.audio.tone.WesternChromatic;
import org.galbenia.audio.tone.WesternScales;
import org.junit.Test;

/**
 * Tests {@link ChordProgressionManager}.
 */
public class ChordProgressionManagerTest {
	@Test
	public void chordsFollowThePositionAndRepeat() {
		// C major, four chords over eight measures: two measures each
		ChordProgressionManager chords = new ChordProgressionManager(
				WesternScales.major(WesternChromatic.C4, 1), 4, 8.0, 3);

		Scale<?> second = chords.forPosition(2.5); // IV: F A C (C wraps round the one-octave key)
		assertEquals(WesternChromatic.F4, second.valueAt(0));
		assertEquals(WesternChromatic.A4, second.valueAt(1));
		assertEquals(WesternChromatic.C4, second.valueAt(2));

		assertEquals(WesternChromatic.A4, chords.forPosition(7.9).valueAt(0)); // vi
		assertEquals(WesternChromatic.C4, chords.forPosition(8.0).valueAt(0)); // I again
		assertEquals(3, chords.chordIndex(-0.5)); // before the start: the end of the previous round
	}
}
