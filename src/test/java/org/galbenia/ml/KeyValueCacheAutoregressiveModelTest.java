/*
 * Tests of token generation with a key/value cache, bounded and sliding, on a tiny model whose
 * next token is known: its decode step writes the one-hot embedding of the token into the cache
 * slot of the position (position mod cache length) and predicts the sum of the cached tokens,
 * mod 5.
 */
package org.galbenia.ml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.List;
import java.util.Map;
import java.util.Random;

import org.galbenia.collect.PackedCollection;
import org.galbenia.collect.computations.CollectionComputation;
import org.galbenia.layers.LayerFeatures;
import org.galbenia.model.Model;
import org.junit.Test;

/**
 * Tests of {@link KeyValueCacheAutoregressiveModel} and {@link SlidingKeyValueCacheAutoregressiveModel}.
 */
public class KeyValueCacheAutoregressiveModelTest implements LayerFeatures {
	private static final int V = 5;

	/** The model, with a cache of {@code seqLen} positions. */
	private CausalLanguageModel model(int seqLen) {
		PackedCollection embedding = new PackedCollection(V, V);
		for (int i = 0; i < V; i++) embedding.set(i * V + i, 1.0);
		StateDictionary weights = new StateDictionary(Map.of("token_embedding", embedding));
		TransformerConfig config = new TransformerConfig(V, V, 1, 1, 1, V, seqLen, true);

		return new CausalLanguageModel() {
			@Override
			public TransformerConfig getConfig() { return config; }

			@Override
			public StateDictionary getWeights() { return weights; }

			@Override
			public Model decodeModel(PackedCollection position, List<PackedCollection> keys, List<PackedCollection> values) {
				PackedCollection cache = new PackedCollection(seqLen, V);
				keys.add(cache);
				values.add(new PackedCollection(seqLen, V));
				return new Model(shape(1, V)).add(layer("decode", shape(1, V), shape(V),
						in -> new CollectionComputation("decode", shape(V), (v, args) -> {
							cache.setFrom(((int) v[1].toDouble(0) % seqLen) * V, v[0]);
							int sum = 0;
							for (int i = 0; i < cache.getMemLength(); i++) sum += (int) cache.toDouble(i) * (i % V);
							PackedCollection logits = new PackedCollection(V);
							logits.set(sum % V, 1.0);
							return logits;
						}, List.of(in, cp(position)))));
			}
		};
	}

	@Test
	public void boundedCacheGeneratesUntilFull() {
		KeyValueCacheAutoregressiveModel generator = new KeyValueCacheAutoregressiveModel(model(4), new Random(1));
		generator.setPrompt(List.of(1));

		// Sums of the cached tokens: 1, 1 + 1, 1 + 1 + 2, 1 + 1 + 2 + 4 = 8 -> 3.
		assertEquals(List.of(1, 2, 4, 3), generator.generate(4));
		assertThrows(IllegalStateException.class, generator::next);

		// A reset clears the cache, so the sequence starts over.
		generator.reset();
		assertEquals(List.of(1, 2), generator.generate(2));
	}

	@Test
	public void slidingCacheKeepsGoing() {
		SlidingKeyValueCacheAutoregressiveModel generator = new SlidingKeyValueCacheAutoregressiveModel(model(2), new Random(1));
		generator.setPrompt(List.of(1));

		// The two slots hold the last two tokens: 1; 1+1; 2+1; 2+3 = 5 -> 0; 0+3.
		assertEquals(List.of(1, 2, 3, 0, 3), generator.generate(5));
	}
}
