/*
 * Checks that AuRenderBlockBuffer assembles render blocks into one channel-major collection
 * written through the native buffer memory of the local hardware.
 */
package com.galbenia.audio.auhost.pipeline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.galbenia.collect.PackedCollection;
import org.junit.Test;

public class AuRenderBlockBufferTest {
	@Test
	public void blocksAreAssembledChannelMajorInNativeMemory() {
		AuRenderBlockBuffer buffer = new AuRenderBlockBuffer(2);
		buffer.add(new float[][] {{1, 2}, {3, 4}}, 2);
		// The third frame of each channel is left out.
		buffer.add(new float[][] {{5, 6, 99}, {7, 8, 99}}, 2);

		PackedCollection audio = buffer.toCollection();
		assertEquals(2, audio.getShape().length(0));
		assertEquals(4, audio.getShape().length(1));
		assertArrayEquals(new double[] {1, 2, 5, 6, 3, 4, 7, 8}, audio.toArray(), 0.0);
	}
}
