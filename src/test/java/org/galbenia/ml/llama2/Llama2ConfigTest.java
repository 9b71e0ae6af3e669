/*
 * Tests of reading Llama 2 settings from the header of a checkpoint.
 */
package org.galbenia.ml.llama2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;

/**
 * Tests of {@link Llama2Config}.
 */
public class Llama2ConfigTest {
	@Test
	public void readsTheHeader() {
		ByteBuffer buffer = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN);
		for (int v : new int[] { 8, 16, 2, 2, 1, -32, 64 }) buffer.putInt(v);
		buffer.flip();

		Llama2Config config = new Llama2Config(buffer);
		assertEquals(8, config.dim);
		assertEquals(16, config.hiddenDim);
		assertEquals(2, config.layerCount);
		assertEquals(2, config.headCount);
		assertEquals(1, config.kvHeadCount);
		assertEquals(4, config.headSize);
		// A negative vocabulary size marks a separate classifier.
		assertEquals(32, config.vocabSize);
		assertFalse(config.sharedWeights);
		assertEquals(64, config.seqLen);
		assertEquals(28, buffer.position());
	}

	@Test
	public void rejectsShortOrInconsistentHeaders() {
		assertThrows(IllegalArgumentException.class, () -> new Llama2Config(ByteBuffer.allocate(20)));

		ByteBuffer buffer = ByteBuffer.allocate(28).order(ByteOrder.LITTLE_ENDIAN);
		for (int v : new int[] { 8, 16, 2, 3, 1, 32, 64 }) buffer.putInt(v);
		buffer.flip();
		// 8 does not divide into 3 heads.
		assertThrows(IllegalArgumentException.class, () -> new Llama2Config(buffer));
	}
}
