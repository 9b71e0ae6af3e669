/*
 * Tests of prepending learned tokens to every sequence of a batch.
 */
package org.galbenia.ml;

import static org.junit.Assert.assertArrayEquals;

import org.galbenia.collect.PackedCollection;
import org.galbenia.model.Model;
import org.junit.Test;

/**
 * Tests of {@link LearnedTokenFeatures#prependLearnedTokens}.
 */
public class LearnedTokenFeaturesTest implements LearnedTokenFeatures {
	/**
	 * The learned tokens must come out ahead of the input values in every batch row, not just the
	 * first one.
	 */
	@Test
	public void tokensComeBeforeEverySequence() {
		PackedCollection tokens = new PackedCollection(4);
		tokens.setMem(0, 1, 2, 3, 4);
		// Two sequences of one position and width 2: the first is [5, 6] and the second is [7, 8].
		PackedCollection input = new PackedCollection(2, 1, 2);
		input.setMem(0, 5, 6, 7, 8);

		PackedCollection out = new Model(shape(2, 1, 2))
				.add(prependLearnedTokens(2, 1, 2, 2, tokens)).compile().forward(input);

		// One input position plus the two learned tokens gives a sequence length of 3.
		assertArrayEquals(new int[] { 2, 3, 2 }, out.getShape().extent());
		// Each row repeats the token values [1, 2, 3, 4] and then holds that row's own values.
		assertArrayEquals(new double[] { 1, 2, 3, 4, 5, 6, 1, 2, 3, 4, 7, 8 }, out.toArray(), 0);
	}
}
