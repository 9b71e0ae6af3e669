/*
 * Checks WaveFeatures' mean-pooled embedding and byte length.
 */
package org.galbenia.audio.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.galbenia.collect.PackedCollection;
import org.junit.Test;

public class WaveFeaturesTest {
	@Test
	public void meanPooledEmbeddingAveragesFrames() {
		// Two frames of three bins, as the frame and bin counts passed to the constructor give
		// them.
		PackedCollection data = new PackedCollection(2, 3);
		data.setMem(0, 1, 2, 3, 3, 4, 5);
		WaveFeatures features = new WaveFeatures("model", 10, 1, 3, 2, data);

		// Each bin is averaged over the two frames: (1 + 3) / 2 = 2, (2 + 4) / 2 = 3, (3 + 5) / 2
		// = 4.
		assertArrayEquals(new double[] { 2, 3, 4 }, features.meanPooledEmbedding().toArray(), 1e-12);
		// Six values of eight bytes each.
		assertEquals(48, features.byteLength());
		// Data held as a flat run of six values, or with a third dimension, yields no embedding.
		assertNull(new WaveFeatures("model", 10, 1, 3, 2, new PackedCollection(6)).meanPooledEmbedding());
		assertNull(new WaveFeatures("model", 10, 1, 3, 2, new PackedCollection(2, 3, 2)).meanPooledEmbedding());
	}
}
