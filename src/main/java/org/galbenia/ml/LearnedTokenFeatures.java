/*
 * Builds layers that copy one learned token table to every batch entry and put those tokens in
 * front of each input sequence.
 */
package org.galbenia.ml;

import java.util.List;

import org.galbenia.collect.CollectionProducer;
import org.galbenia.collect.PackedCollection;
import org.galbenia.layers.LayerFeatures;
import org.galbenia.model.Block;

public interface LearnedTokenFeatures extends LayerFeatures {
	default CollectionProducer learnedTokens(int batchSize, int numTokens, int dim, PackedCollection tokenWeights) {
		return cp(tokenWeights).reshape(numTokens, dim).repeat(0, batchSize);
	}

	default Block prependLearnedTokens(int batchSize, int seqLen, int numTokens, int dim, PackedCollection tokenWeights) {
		CollectionProducer tokens = learnedTokens(batchSize, numTokens, dim, tokenWeights);
		// Joins on axis 1, so the learned tokens come first; for example, seqLen 10 with 4 tokens
		// gives 14 positions per entry.
		return layer("prependLearnedTokens",
				shape(batchSize, seqLen, dim), shape(batchSize, numTokens + seqLen, dim),
				in -> concat(1, tokens, c(in)),
				List.of(tokenWeights));
	}
}
