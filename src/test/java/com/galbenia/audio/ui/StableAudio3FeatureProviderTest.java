/*
 * Tests of the library's Stable Audio 3 features (over the SAME autoencoder stand-in): a one
 * second sound is encoded with the short tier and laid over the full tier's shape, and its
 * mean-pooled features are nearer to those of a quieter, slightly noisy copy than to those of a
 * sound at another pitch.
 */
package com.galbenia.audio.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import java.util.Random;

import org.galbenia.audio.data.WaveData;
import org.galbenia.audio.data.WaveDetailsFactory;
import org.galbenia.collect.PackedCollection;
import org.galbenia.ml.StateDictionary;
import org.junit.Test;

/**
 * Tests of {@link StableAudio3FeatureProvider}.
 */
public class StableAudio3FeatureProviderTest {
	private static WaveData tone(double hz, double gain, double noise) {
		Random random = new Random(1);
		double[] x = new double[44100];
		for (int i = 0; i < x.length; i++) {
			x[i] = gain * Math.sin(2 * Math.PI * hz * i / 44100.0) + noise * random.nextGaussian();
		}
		PackedCollection data = new PackedCollection(1, x.length);
		data.setMem(0, x);
		return new WaveData(data, 44100);
	}

	private static double[] pooled(PackedCollection features) {
		int frames = features.getShape().length(0);
		int bins = features.getShape().length(1);
		double[] v = features.toArray();
		double[] mean = new double[bins];
		for (int f = 0; f < frames; f++) for (int b = 0; b < bins; b++) mean[b] += v[f * bins + b] / frames;
		return mean;
	}

	@Test
	public void similarSoundsHaveNearbyFeatures() {
		StableAudio3FeatureProvider provider = new StableAudio3FeatureProvider(new StateDictionary(Map.of()));
		try {
			PackedCollection a = provider.computeFeatures(tone(440, 0.5, 0));
			// 749700 samples aligned to 2048 give 367 frames of 64 bins, whatever the tier.
			assertEquals(367, a.getShape().length(0));
			assertEquals(64, a.getShape().length(1));

			double[] original = pooled(a);
			double[] copy = pooled(provider.computeFeatures(tone(440, 0.4, 0.01)));
			double[] other = pooled(provider.computeFeatures(tone(2500, 0.5, 0)));
			assertTrue(WaveDetailsFactory.cosine(original, copy) > WaveDetailsFactory.cosine(original, other));
		} finally {
			provider.destroy();
		}
	}
}
