/*
 * Checks reflection padding about the valid length, and that the log mel frames of a pure tone
 * peak in the mel band centred nearest the tone.
 */
package org.galbenia.time;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.galbenia.collect.PackedCollection;
import org.junit.Test;

public class TemporalFeaturesTest implements TemporalFeatures {
	@Test
	public void reflectPadMirrorsAboutTheValidLength() {
		PackedCollection wave = new PackedCollection(5);
		wave.setMem(0, 1, 2, 3, 4, 5);

		assertArrayEquals(new double[] { 3, 2, 1, 2, 3, 4, 5, 4, 3 },
				reflectPad(cp(wave), 2, c(5)).evaluate().toArray(), 0);
		// Only the first three samples are valid, so the tail mirrors about sample 2.
		assertArrayEquals(new double[] { 3, 2, 1, 2, 3, 2, 1, 2, 3 },
				reflectPad(cp(wave), 2, c(3)).evaluate().toArray(), 0);
	}

	@Test
	public void toneEnergyLandsInItsMelBand() {
		int rate = 8000, fft = 256, hop = 128, frames = 4;
		PackedCollection tone = new PackedCollection((frames - 1) * hop + fft);
		for (int i = 0; i < tone.getMemLength(); i++) tone.set(i, Math.sin(2 * Math.PI * 1000 * i / rate));

		double[] mel = logMelFrames(fft, hop, rate, 16, 0, 4000, cp(tone), frames).evaluate().toArray();
		assertEquals(frames * 16, mel.length);
		// 1000 Hz is 1000 mel; 16 bands over 0..2146 mel peak every 126.2 mel, so band 7 peaks
		// nearest it.
		for (int f = 0; f < frames; f++) {
			int loudest = 0;
			for (int m = 1; m < 16; m++) if (mel[f * 16 + m] > mel[f * 16 + loudest]) loudest = m;
			assertEquals(7, loudest);
		}

		assertThrows(IllegalArgumentException.class,
				() -> logMelFrames(fft, hop, rate, 16, 0, 4000, cp(tone), frames + 1));
	}
}
