/*
 * Tests of the gated feed-forward block that FeedForwardFeatures builds from
 * /pdsl/feed_forward.pdsl, and of the checks on its arguments.
 */
package org.galbenia.ml;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

import org.galbenia.collect.PackedCollection;
import org.galbenia.model.Block;
import org.galbenia.model.Model;
import org.junit.Test;

/**
 * Tests of {@link FeedForwardFeatures#gatedLinearFeedForward}.
 */
public class FeedForwardFeaturesTest implements FeedForwardFeatures {
	private static PackedCollection of(int[] dims, double... values) {
		PackedCollection c = new PackedCollection(dims);
		c.setMem(0, values);
		return c;
	}

	@Test
	public void gatedBlockNormalizesGatesAndProjects() {
		// x = [1, 3] normalizes to n = [-1, 1]. The fused projection gives gate [n1, n0] = [1, -1]
		// and linear [n0 + n1 + 1, 2 n1] = [1, 2]; silu(1) * 1 + silu(-1) * 2 + 0.5
		// = 0.7310586 - 0.5378828 + 0.5.
		Block block = gatedLinearFeedForward(shape(1, 1, 2),
				of(new int[] { 2 }, 1, 1), of(new int[] { 2 }, 0, 0),
				of(new int[] { 4, 2 }, 0, 1, 1, 0, 1, 1, 0, 2), of(new int[] { 4 }, 0, 0, 1, 0),
				of(new int[] { 1, 2 }, 1, 1), of(new int[] { 1 }, 0.5));

		PackedCollection out = new Model(shape(1, 1, 2)).add(block).compile()
				.forward(of(new int[] { 1, 1, 2 }, 1, 3));
		assertArrayEquals(new double[] { 0.6931758 }, out.toArray(), 1e-4);
	}

	@Test
	public void gatedBlockRejectsBadArguments() {
		PackedCollection norm = of(new int[] { 2 }, 1, 1);
		PackedCollection bias = of(new int[] { 2 }, 0, 0);
		PackedCollection odd = new PackedCollection(3, 2);
		PackedCollection even = new PackedCollection(4, 2);
		PackedCollection out = new PackedCollection(1, 2);

		// An odd fused width cannot split into gate and linear halves.
		assertThrows(IllegalArgumentException.class, () -> gatedLinearFeedForward(shape(1, 1, 2),
				norm, bias, odd, null, new PackedCollection(1, 3), null));
		// The input must be [batch, seq_len, dim].
		assertThrows(IllegalArgumentException.class, () -> gatedLinearFeedForward(shape(1, 2),
				norm, bias, even, null, out, null));
		// A scale without a shift is refused.
		assertThrows(IllegalArgumentException.class, () -> gatedLinearFeedForward(shape(1, 1, 2),
				norm, bias, even, null, out, null, cp(norm), null,
				org.galbenia.layers.ProjectionFactory.dense()));
	}
}
