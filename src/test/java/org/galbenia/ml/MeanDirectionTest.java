/*
 * Checks MeanDirection's running mean of embedding directions.
 */
package org.galbenia.ml;

import static org.junit.Assert.assertArrayEquals;

import org.galbenia.collect.PackedCollection;
import org.junit.Test;

public class MeanDirectionTest {
	@Test
	public void meanOfNormalizedEmbeddings() {
		MeanDirection mean = new MeanDirection(2);
		PackedCollection embedding = new PackedCollection(2);

		// Magnitudes do not count: (3, 0) and (0, 5) weigh the same.
		embedding.setMem(0, 3, 0);
		mean.add(embedding);
		embedding.setMem(0, 0, 5);
		mean.add(embedding);
		// The unit vectors (1, 0) and (0, 1) average to (0.5, 0.5), whose direction is (r, r) with
		// r = sqrt(0.5).
		double r = Math.sqrt(0.5);
		assertArrayEquals(new double[] { r, r }, mean.direction().toArray(), 1e-12);

		mean.clear();
		// After clear only this embedding counts, and a [1, 2] reshape is taken as one embedding,
		// so the direction is (0, 1).
		mean.add(embedding.reshape(1, 2));
		assertArrayEquals(new double[] { 0, 1 }, mean.direction().toArray(), 1e-12);
		mean.destroy();
	}
}
