/*
 * A language model that predicts each token from the ones before it, decoded one position at a
 * time against key/value caches.
 */
package org.galbenia.ml;

import java.util.List;

import org.galbenia.collect.PackedCollection;
import org.galbenia.model.Model;

/**
 * A causal language model: its sizes, its weights and its decoding model.
 */
public interface CausalLanguageModel {
	/** The model's sizes. */
	TransformerConfig getConfig();

	/** The model's weights; {@code token_embedding} is the {@code [vocabSize, dim]} embedding table. */
	StateDictionary getWeights();

	/**
	 * The model decoding one position: it takes the {@code [1, dim]} embedding of the token at
	 * {@code position} and gives {@code vocabSize} logits for the next token. The model adds one
	 * cache per layer to each list, holding the keys and values of earlier positions.
	 *
	 * @param position    a one-value collection the caller sets to the position before each run
	 * @param keyCaches   filled with the key caches
	 * @param valueCaches filled with the value caches
	 */
	Model decodeModel(PackedCollection position, List<PackedCollection> keyCaches,
					  List<PackedCollection> valueCaches);
}
