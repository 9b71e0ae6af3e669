/*
 * Tests of StableAudio3Generator through the Stable Audio 3 stand-in: a 2 s one shot from text is
 * conditioned at 4 s, cut to 2 s of stereo, faded to silence at the cut and kept under the peak
 * ceiling; the strength is refused outside 0 to 1.
 */
package com.galbenia.audio.generative.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galbenia.audio.ui.SharedStableAudio3Encoder;

import java.util.Arrays;
import java.util.Map;

import org.galbenia.audio.data.WaveData;
import org.galbenia.ml.StateDictionary;
import org.galbenia.studio.generate.AudioModel;
import org.junit.Test;

public class StableAudio3GeneratorTest {
	private static StableAudio3Generator generator() {
		StateDictionary empty = new StateDictionary(Map.of());
		return new StableAudio3Generator(empty, empty, empty, SharedStableAudio3Encoder.of(empty),
				null, 4, AudioModel.DIM, 42);
	}

	@Test
	public void generatesACutOneShotFromText() {
		StableAudio3Generator generator = generator();
		generator.setAudioDurationSeconds(2.0);
		assertEquals(4.0, generator.getConditionedDuration(), 0);

		WaveData clip = generator.generateAudio(null, "warm pad", 7);
		assertEquals(2, clip.getChannelCount());
		assertEquals(88200, clip.getFrameCount());
		double[] left = clip.getChannelArray(0);
		double peak = Arrays.stream(clip.getData().toArray()).map(Math::abs).max().orElse(0);
		assertTrue(peak > 0.01);
		assertTrue(peak <= StableAudio3Generator.PEAK_CEILING + 1e-12);
		// The last frame is faded to silence.
		assertEquals(0.0, left[88199], 0);
	}

	@Test(expected = IllegalArgumentException.class)
	public void strengthAboveOneIsRefused() {
		generator().setStrength(1.5);
	}
}
