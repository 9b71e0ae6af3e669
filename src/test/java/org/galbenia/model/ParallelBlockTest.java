/*
 * Tests of the parallel blocks: the sum and the concatenation of child projections, run forward
 * and backward through a compiled model, and the checks on their children.
 */
package org.galbenia.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

import java.util.List;

import org.galbenia.collect.PackedCollection;
import org.galbenia.layers.LayerFeatures;
import org.junit.Test;

/**
 * Tests of {@link AccumulationBlock} and {@link ConcatenationBlock}.
 */
public class ParallelBlockTest implements LayerFeatures {
	private Block projection(int out, double... weights) {
		PackedCollection w = new PackedCollection(shape(out, 2));
		w.setMem(0, weights);
		return dense(shape(2), w, null);
	}

	private static PackedCollection values(double... values) {
		PackedCollection v = new PackedCollection(values.length);
		v.setMem(0, values);
		return v;
	}

	@Test
	public void sumOfChildrenForwardAndBackward() {
		// A gives [x0, x1, x0 + x1] and B gives [2 x0, 0, x1]; for x = [1, 2] their sum is
		// [1 + 2, 2 + 0, 3 + 2].
		Block a = projection(3, 1, 0, 0, 1, 1, 1);
		Block b = projection(3, 2, 0, 0, 0, 0, 1);
		CompiledModel model = new Model(shape(2))
				.add(new AccumulationBlock(shape(2), List.of(a, b))).compile(true);

		assertArrayEquals(new double[] { 3, 2, 5 }, model.forward(values(1, 2)).toArray(), 0);
		// Each child gets the whole gradient [1, 1, 1]: A^T g = [2, 2], B^T g = [2, 1].
		assertArrayEquals(new double[] { 4, 3 }, model.backward(values(1, 1, 1)).toArray(), 0);
	}

	@Test
	public void concatenationOfChildrenForwardAndBackward() {
		Block a = projection(3, 1, 0, 0, 1, 1, 1);
		Block c = projection(1, 1, 1);
		CompiledModel model = new Model(shape(2))
				.add(new ConcatenationBlock(shape(2), List.of(a, c))).compile(true);

		assertArrayEquals(new double[] { 1, 2, 3, 3 }, model.forward(values(1, 2)).toArray(), 0);
		// A gets [1, 0, 2] (A^T: [3, 2]) and C gets [5] (C^T: [5, 5]).
		assertArrayEquals(new double[] { 8, 7 }, model.backward(values(1, 0, 2, 5)).toArray(), 0);
	}

	@Test
	public void childrenMustFitTheBlock() {
		Block three = projection(3, 1, 0, 0, 1, 1, 1);
		Block one = projection(1, 1, 1);
		assertThrows(IllegalArgumentException.class, () -> new AccumulationBlock(shape(2), List.of(three, one)));
		assertThrows(IllegalArgumentException.class, () -> new AccumulationBlock(shape(2), List.of()));
		assertThrows(IllegalArgumentException.class, () -> new ConcatenationBlock(shape(3), List.of(three)));
	}
}
