package org.galbenia.ml;

import io.galbenia.collect.TraversalPolicy;
import io.galbenia.lifecycle.Destroyable;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.galbenia.collect.PackedCollection;
import org.galbenia.model.CompiledModel;
import org.galbenia.model.Model;

/**
 * The key/value-cache {@link AutoregressiveModel} of a {@link CausalLanguageModel}.
 * <p>
 * Decoding runs one position at a time, with the decode {@link CausalLanguageModel#decodeModel(PackedCollection,
 * List, List)} model that attends to the accumulated key/value cache. The model is compiled once at construction,
 * against the key/value caches held by this instance.
 * </p>
 * <p>
 * Decoding is bounded by the cache: the caches hold {@code seqLen} positions, so a position at or past {@code seqLen}
 * cannot be decoded. {@link #load} rejects such a position with an {@link IllegalStateException}.
 * </p>
 */
public class KeyValueCacheAutoregressiveModel extends AutoregressiveModel<Integer> {
	private final CompiledModel inference;

	private final int vocabSize;
	private final int dim;
	private final int seqLen;
	private final Random random;

	private final PackedCollection embedding;
	private final PackedCollection input;
	private final PackedCollection temperature;

	private final List<PackedCollection> keyCaches;
	private final List<PackedCollection> valueCaches;

	public KeyValueCacheAutoregressiveModel(CausalLanguageModel model,
											Random random) {
		// The position and temperature collections are built before super so that one shared
		// instance serves both the base class and the compiled decode model.
		this(model, new PackedCollection(new int[]{1}),
				new PackedCollection(new int[]{1}), random);
	}

	private KeyValueCacheAutoregressiveModel(CausalLanguageModel model,
											 PackedCollection position,
											 PackedCollection temperature,
											 Random random) {
		super(position, temperature);

		this.vocabSize = model.getConfig().vocabSize;
		this.dim = model.getConfig().dim;
		this.seqLen = model.getConfig().seqLen;
		this.random = random;
		this.temperature = temperature;

		this.embedding = model.getWeights().get("token_embedding");

		this.input = new PackedCollection(new TraversalPolicy(1, dim));

		// These lists start empty and are handed to decodeModel; reset and destroy act on whatever
		// caches they hold afterwards.
		this.keyCaches = new ArrayList<>();
		this.valueCaches = new ArrayList<>();

		// If building or compiling fails, the collections already allocated are released before
		// the exception is rethrown.
		try {
			Model decode = model.decodeModel(position, keyCaches, valueCaches);
			this.inference = decode.compile(false);
		} catch (RuntimeException e) {
			destroy();
			throw e;
		}
	}

	@Override
	public void destroy() {
		// Each release is queued as its own step and run together through releaseAll, base state
		// first.
		List<Runnable> releases = new ArrayList<>();
		releases.add(super::destroy);
		releases.add(() -> Destroyable.destroy(inference));
		releases.add(input::destroy);
		keyCaches.forEach(cache -> releases.add(cache::destroy));
		valueCaches.forEach(cache -> releases.add(cache::destroy));
		releases.add(getPosition()::destroy);
		releases.add(temperature::destroy);
		Destroyable.releaseAll(releases);
	}

	/**
	 * Resets this model for a fresh sequence: the base state is reset and the key/value caches are cleared.
	 */
	@Override
	public void reset() {
		super.reset();
		// Clearing stops a new sequence from attending to keys and values left over from the
		// previous one.
		keyCaches.forEach(PackedCollection::clear);
		valueCaches.forEach(PackedCollection::clear);
	}

	@Override
	protected void load(Integer id) {
		// The bound is checked before input is overwritten, so a rejected position leaves the last
		// embedding in place.
		if (!decodes(getCurrentStep())) {
			throw new IllegalStateException("cannot decode position " + getCurrentStep()
					+ "; the key/value cache holds " + seqLen + " positions (use the rolling key/value-cache "
					+ "generator for longer sequences)");
		}

		// This copies row id of the embedding table. With dim 4 and id 3, it copies elements 12 to
		// 15. id must lie in [0, vocabSize).
		input.setFrom(0, embedding.range(new TraversalPolicy(dim), id * dim), 0, dim);
	}

	/**
	 * Whether the model can decode position {@code position}. Bounded by the key/value cache, which holds {@code seqLen}
	 * positions, so a position at or past {@code seqLen} cannot be decoded.
	 */
	protected boolean decodes(int position) {
		// Positions are zero-based, so seqLen 8 allows positions 0 to 7.
		return position < seqLen;
	}

	@Override
	protected PackedCollection forward() {
		return inference.forward(input);
	}

	@Override
	protected Integer sample(PackedCollection logProbabilities) {
		return sampleToken(logProbabilities, vocabSize,
				getTemperature(), getTopP(), random);
	}
}
