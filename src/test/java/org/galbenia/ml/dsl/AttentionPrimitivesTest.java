/*
 * Tests of the attention primitives as a layer script uses them: masked scaled dot-product
 * attention, the rotary embedding of a sequence, and the arity check that every primitive makes.
 */
package org.galbenia.ml.dsl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import io.galbenia.collect.TraversalPolicy;

import java.util.Map;

import org.galbenia.collect.PackedCollection;
import org.galbenia.dsl.PdslLoader;
import org.galbenia.dsl.PdslParseException;
import org.galbenia.dsl.PdslProgram;
import org.galbenia.model.Block;
import org.galbenia.model.Model;
import org.junit.Test;

/**
 * Tests of {@link AttentionPrimitives}.
 */
public class AttentionPrimitivesTest {
	private final PdslLoader loader = new PdslLoader();
	private final TraversalPolicy shape = new TraversalPolicy(1, 1, 2, 2);

	/** Runs a layer of the script on [[1, 0], [0, 1]]: one head over two positions of width 2. */
	private double[] run(String script, Map<String, Object> args) {
		PdslProgram program = loader.parse(script, "test");
		Block block = loader.buildLayer(program, "l", shape, args);
		PackedCollection x = new PackedCollection(shape);
		x.setMem(0, 1, 0, 0, 1);
		return new Model(shape).add(block).compile().forward(x).toArray();
	}

	private static PackedCollection of(double... values) {
		PackedCollection c = new PackedCollection(values.length);
		c.setMem(0, values);
		return c;
	}

	@Test
	public void maskedAttentionAndRotation() {
		String attention = "layer l(mask) { let kv = x\n attention_scores(kv); key_mask(mask); softmax(); weighted_values(kv) }";
		// Scores are q.k / sqrt(2): [[0.7071, 0], [0, 0.7071]]. With the second key masked, every
		// query takes the first value.
		assertArrayEquals(new double[] { 1, 0, 1, 0 }, run(attention, Map.of("mask", of(1, 0))), 1e-9);
		// Unmasked, the first query weighs its values softmax([0.7071, 0]) = [0.6698, 0.3302].
		assertArrayEquals(new double[] { 0.66976, 0.33024, 0.33024, 0.66976 },
				run(attention, Map.of("mask", of(1, 1))), 1e-5);

		// Position 1 turns [0, 1] by 1 radian: [-sin 1, cos 1]; position 0 is left as it is.
		assertArrayEquals(new double[] { 1, 0, -Math.sin(1), Math.cos(1) },
				run("layer l(f) { sequence_rope(f) }", Map.of("f", of(1.0))), 1e-12);
	}

	@Test
	public void primitivesCheckTheirArguments() {
		PdslParseException e = assertThrows(PdslParseException.class,
				() -> run("layer l() { key_mask() }", Map.of()));
		assertEquals("key_mask() expects 1 argument (mask), got 0", e.getMessage());

		// Three inverse frequencies rotate six features, more than a row of two holds.
		assertThrows(PdslParseException.class, () -> run("layer l(f) { sequence_rope(f) }", Map.of("f", of(1, 1, 1))));
	}
}
