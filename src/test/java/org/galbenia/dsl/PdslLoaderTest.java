/*
 * Tests of the layer-script language: a script builds a working layer, and errors in a script or
 * in building from it give PdslParseException with a message that says what and where.
 */
package org.galbenia.dsl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.galbenia.collect.PackedCollection;
import org.galbenia.model.Block;
import org.galbenia.model.Model;
import org.junit.Test;

/**
 * Tests of {@link PdslLoader}.
 */
public class PdslLoaderTest {
	private final PdslLoader loader = new PdslLoader();

	@Test
	public void scriptBuildsALayer() {
		// The expected result shows that after dense(w) the name x holds the dense output, while h
		// keeps the input. Text after # is a script comment.
		PdslProgram program = loader.parse("layer twice(w) {\n"
				+ "  let h = x\n"
				+ "  dense(w)    # [x0 + x1, x1]\n"
				+ "  x * 2 + h\n"
				+ "}\n", "test");
		PackedCollection w = new PackedCollection(2, 2);
		w.setMem(0, 1, 1, 0, 1);
		// Builds the layer named twice for an input of two values, binding the script parameter w
		// by name.
		Block block = loader.buildLayer(program, "twice", new io.galbenia.collect.TraversalPolicy(2), Map.of("w", w));

		PackedCollection x = new PackedCollection(2);
		x.setMem(0, 1, 2);
		// [3, 2] * 2 + [1, 2]
		assertArrayEquals(new double[] { 7, 6 },
				new Model(block.getInputShape()).add(block).compile().forward(x).toArray(), 0);
	}

	@Test
	public void syntaxErrorGivesItsPlace() {
		PdslParseException e = assertThrows(PdslParseException.class,
				() -> loader.parse("layer broken(a) {\n  dense(a\n}\n", "broken.pdsl"));
		assertEquals("broken.pdsl, line 3, column 1: expected ')' but found '}'", e.getMessage());
	}

	@Test
	public void buildErrorsNameTheProblem() {
		// Parsing accepts an unknown function name. The error only appears when the layer is
		// built.
		PdslProgram program = loader.parse("layer l(w) { unknown(w) }", "t");
		io.galbenia.collect.TraversalPolicy shape = new io.galbenia.collect.TraversalPolicy(2);

		assertTrue(assertThrows(PdslParseException.class, () -> loader.buildLayer(program, "other", shape, Map.of()))
				.getMessage().contains("defines no layer other"));
		assertTrue(assertThrows(PdslParseException.class, () -> loader.buildLayer(program, "l", shape, Map.of()))
				.getMessage().contains("needs the argument w"));
		// With w supplied, building reaches the body and reports the function name it cannot
		// resolve.
		assertTrue(assertThrows(PdslParseException.class, () -> loader.buildLayer(program, "l", shape, Map.of("w", 1)))
				.getMessage().contains("unknown function unknown"));
	}
}
