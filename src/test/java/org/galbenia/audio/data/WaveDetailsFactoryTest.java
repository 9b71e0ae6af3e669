/*
 * Test of the magnitude rule of WaveDetailsFactory's frequency analysis: one second of a
 * full-scale 1000 Hz sine, then one second of silence, at 44.1 kHz with the default analysis (32
 * bands of 689 Hz, 20 frames a second). Frames within the tone are near one in its band (the
 * second) and below the spatial view's threshold elsewhere; frames within the silence are zero.
 */
package org.galbenia.audio.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.galbenia.collect.PackedCollection;
import org.galbenia.spatial.FrequencyTimeseries;
import org.junit.Test;

public class WaveDetailsFactoryTest {
	@Test
	public void fullScaleSineIsNearOneInItsBandAndSilenceZero() {
		double[] x = new double[88200];
		for (int i = 0; i < 44100; i++) x[i] = Math.sin(2 * Math.PI * 1000 * i / 44100.0);
		PackedCollection data = new PackedCollection(1, x.length);
		data.setMem(0, x);
		WaveDetails details = new WaveDetailsFactory(44100).forAudio("tone", new WaveData(data, 44100), null);

		assertEquals(40, details.getFreqFrameCount());
		double[] freq = details.getFreqData(0).toArray();
		for (int f = 3; f < 18; f++) {
			for (int b = 0; b < 32; b++) {
				double value = freq[f * 32 + b];
				if (b == 1) assertEquals(f + "," + b, 1.0, value, 0.1);
				else assertTrue(f + "," + b + ": " + value, value < FrequencyTimeseries.frequencyThreshold);
			}
		}
		for (int i = 23 * 32; i < freq.length; i++) assertEquals(0.0, freq[i], 0.0);
	}
}
