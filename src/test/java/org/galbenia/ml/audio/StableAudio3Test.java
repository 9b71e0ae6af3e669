/*
 * Tests of text-to-audio generation (through the Stable Audio 3 stand-in): the clip is stereo at
 * the requested length, not silent, the same for the same seed and different for another; the
 * model's window is the shared encoder's; lengths beyond the maximum are refused.
 */
package org.galbenia.ml.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galbenia.audio.ui.SharedStableAudio3Encoder;

import java.util.Arrays;
import java.util.Map;

import org.galbenia.collect.PackedCollection;
import org.galbenia.ml.StateDictionary;
import org.junit.Test;

/**
 * Tests of {@link StableAudio3#generateFromText}.
 */
public class StableAudio3Test {
	@Test
	public void generatesStereoClipsOfTheAskedLength() {
		StateDictionary empty = new StateDictionary(Map.of());
		StableAudio3 model = StableAudio3.small(empty, empty, empty, empty, 11.0).setSteps(4);
		assertEquals(SharedStableAudio3Encoder.of(empty).getAudioLength(), model.getAudioLength());

		PackedCollection a = model.generateFromText(1, "warm pad", 2.0).evaluate();
		assertEquals(2, a.getShape().length(0));
		assertEquals(88200, a.getShape().length(1));
		assertTrue(Arrays.stream(a.toArray()).map(Math::abs).max().orElse(0) > 0.01);

		assertArrayEquals(a.toArray(), model.generateFromText(1, "warm pad", 2.0).evaluate().toArray(), 0);
		assertFalse(Arrays.equals(a.toArray(), model.generateFromText(2, "warm pad", 2.0).evaluate().toArray()));
		assertFalse(Arrays.equals(a.toArray(), model.generateFromText(1, "snare hit", 2.0).evaluate().toArray()));

		try {
			model.generateFromText(1, "warm pad", 12.0);
			throw new AssertionError("12 s beyond the 11 s maximum was accepted");
		} catch (IllegalArgumentException expected) {
		}
	}
}
