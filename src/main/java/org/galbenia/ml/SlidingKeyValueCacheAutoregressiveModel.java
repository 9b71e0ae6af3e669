package org.galbenia.ml;

import java.util.Random;

/**
 * The key/value-cache {@link AutoregressiveModel} of a {@link CausalLanguageModel} that decodes any position,
 * the unbounded counterpart to {@link KeyValueCacheAutoregressiveModel}: it imposes no {@code seqLen} ceiling.
 */
public class SlidingKeyValueCacheAutoregressiveModel extends KeyValueCacheAutoregressiveModel {

	public SlidingKeyValueCacheAutoregressiveModel(CausalLanguageModel model, Random random) {
		super(model, random);
	}

	/**
	 * Position has no upper bound: every position is decodable.
	 */
	@Override
	protected boolean decodes(int position) {
		// This lifts the seqLen check in load, so every step goes on to the embedding lookup.
		return true;
	}
}
