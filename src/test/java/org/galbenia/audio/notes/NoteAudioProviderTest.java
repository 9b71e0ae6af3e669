/*
 * Checks that a library sound played an octave above its root key comes out at twice the speed
 * (every other frame, half the duration), a fifth above by the equal-tempered ratio, and as
 * recorded when no root is given; a mono sound plays on any channel.
 */
package org.galbenia.audio.notes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.galbenia.audio.data.WaveData;
import org.galbenia.audio.data.WaveDataProvider;
import org.galbenia.audio.tone.WesternChromatic;
import org.galbenia.collect.PackedCollection;
import org.junit.Test;

public class NoteAudioProviderTest {
	/** A mono sound of frames 0, 1, 2, 3, 4 at 10 Hz. */
	private static WaveDataProvider ramp() {
		return new WaveDataProvider() {
			public String getKey() { return "ramp"; }
			public int getSampleRate() { return 10; }
			public int getCount() { return 5; }
			public int getChannelCount() { return 1; }

			public WaveData get() {
				PackedCollection data = new PackedCollection(1, 5);
				data.setMem(0, 0, 1, 2, 3, 4);
				return new WaveData(data, 10);
			}
		};
	}

	private static double[] play(NoteAudio note, WesternChromatic key, int channel) {
		return note.getAudio(key, channel).get().evaluate().toArray();
	}

	@Test
	public void playsAtTheKeysFrequencyRatio() {
		NoteAudio note = new NoteAudioProvider(ramp(), WesternChromatic.A3);

		assertArrayEquals(new double[] { 0, 1, 2, 3, 4 }, play(note, WesternChromatic.A3, 0), 1e-12);
		assertArrayEquals(new double[] { 0, 2, 4 }, play(note, WesternChromatic.A4, 1), 1e-12);
		assertEquals(0.3, note.getDuration(WesternChromatic.A4), 1e-12);

		// A fifth up (7 semitones): ratio 2^(7/12) = 1.4983; frames at 0, 1.498, 2.997
		double r = Math.pow(2, 7 / 12.0);
		assertArrayEquals(new double[] { 0, r, 2 * r }, play(note, WesternChromatic.E4, 0), 1e-12);

		// An octave down: twice as long, halfway values between frames
		assertEquals(9, play(note, WesternChromatic.A2, 0).length);
		assertEquals(0.5, play(note, WesternChromatic.A2, 0)[1], 1e-12);

		NoteAudio asRecorded = new NoteAudioProvider(ramp(), null);
		assertArrayEquals(new double[] { 0, 1, 2, 3, 4 }, play(asRecorded, WesternChromatic.C8, 0), 1e-12);
	}
}
