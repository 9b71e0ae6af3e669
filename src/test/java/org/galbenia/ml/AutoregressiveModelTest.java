/*
 * Tests of picking the next token from logits: the most likely one at temperature 0, and only
 * tokens inside the top-p mass otherwise.
 */
package org.galbenia.ml;

import static org.junit.Assert.assertEquals;

import java.util.Random;

import org.galbenia.collect.PackedCollection;
import org.junit.Test;

/**
 * Tests of {@link AutoregressiveModel#sampleToken}.
 */
public class AutoregressiveModelTest {
	@Test
	public void samplingKeepsToTheTopMass() {
		PackedCollection logits = new PackedCollection(4);
		// The last logit lies past the vocabulary and is never picked.
		logits.setMem(0, 0, 2, 1, 9);
		Random random = new Random(3);

		assertEquals(1, AutoregressiveModel.sampleToken(logits, 3, 0.0, 1.0, random));
		// Token 1 alone holds e^2 / (1 + e^2 + e) = 0.665 of the mass, more than 0.5.
		for (int i = 0; i < 20; i++) assertEquals(1, AutoregressiveModel.sampleToken(logits, 3, 1.0, 0.5, random));

		// With the whole mass every token can be drawn.
		boolean[] seen = new boolean[3];
		for (int i = 0; i < 200; i++) seen[AutoregressiveModel.sampleToken(logits, 3, 1.0, 1.0, random)] = true;
		assertEquals("[true, true, true]", java.util.Arrays.toString(seen));
	}
}
