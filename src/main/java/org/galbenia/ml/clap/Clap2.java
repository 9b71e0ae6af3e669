/*
 * Scores audio against text by comparing embeddings from an audio tower and a text tower with
 * cosine similarity, optionally scaled by exp of the logit_scale weight. Tag vocabularies are
 * tokenized, encoded and averaged into one unit centroid per tag. Each result is held in a small
 * least-recently-used map together with a lazily compiled comparison that writes one score per tag
 * into a reused buffer. similarity, logits and score return deferred producers, while scores runs
 * the compiled comparison at once. The model owns its towers, its cached embeddings and the
 * weights, and destroy releases them all.
 */
package org.galbenia.ml.clap;

import io.galbenia.collect.TraversalPolicy;
import io.galbenia.lifecycle.Destroyable;
import io.galbenia.relation.Producer;

import java.io.IOException;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.galbenia.algebra.MatrixFeatures;
import org.galbenia.algebra.VectorFeatures;
import org.galbenia.collect.CollectionProducer;
import org.galbenia.collect.PackedCollection;
import org.galbenia.ml.MeanDirection;
import org.galbenia.ml.StateDictionary;

/**
 * The complete CLAP 2 model: the audio tower and the text tower, whose embeddings
 * are compared by cosine similarity, which {@link #logits} scales by the learned
 * {@code exp(logit_scale)} temperature.
 *
 * <p>The model is constructed once and reused. Tag vocabularies are embedded once
 * and remembered, so scoring a library of clips against the same vocabulary costs
 * only the audio encoder.</p>
 *
 * @see Clap2AudioEncoder
 * @see Clap2TextEncoder
 */
public class Clap2 implements MatrixFeatures, VectorFeatures, Destroyable {
	/** The parameter holding the learned log temperature. */
	public static final String LOGIT_SCALE_KEY = "logit_scale";

	/** Tag vocabularies this model keeps embedded before evicting the least recently used one. */
	public static final int TAG_EMBEDDING_CACHE_SIZE = 8;

	private final Clap2Config config;
	private final StateDictionary weights;
	private final Clap2AudioEncoder audio;
	private final Clap2TextEncoder text;
	/**
	 * Ordered by access, so iteration starts at the least recently used vocabulary. Both get and
	 * put count as an access, including the get in compiledComparison.
	 */
	private final Map<TagVocabulary, EmbeddedVocabulary> tagEmbeddings;

	/**
	 * Creates the model from a weights directory and a maximum caption length, with
	 * no tokenizer.
	 *
	 * @param weightsDirectory Directory holding the weights
	 * @param maxTextLength Maximum caption length in tokens
	 * @throws IOException if the weights cannot be read
	 */
	public Clap2(String weightsDirectory, int maxTextLength) throws IOException {
		this((Clap2Tokenizer) null, weightsDirectory, maxTextLength);
	}

	/**
	 * Creates the model with its tokenizer ready for captions.
	 *
	 * @param weightsDirectory Directory holding the weight files
	 * @param rankFile Path of the tokenizer's rank file
	 * @param maxTextLength Maximum caption length in tokens
	 * @throws IOException if any file cannot be read
	 */
	public Clap2(String weightsDirectory, String rankFile, int maxTextLength) throws IOException {
		this(new Clap2Tokenizer(Path.of(rankFile)), weightsDirectory, maxTextLength);
	}

	private Clap2(Clap2Tokenizer tokenizer, String weightsDirectory, int maxTextLength) throws IOException {
		// Only this path creates the StateDictionary itself, so only it passes true and lets a
		// failed build release those weights. Callers that pass in a dictionary keep ownership of
		// it.
		this(new StateDictionary(weightsDirectory),
				tokenizer, maxTextLength, 320000, true);
	}

	/**
	 * Wraps a {@link StateDictionary} directly.
	 *
	 * @param weights CLAP parameters
	 * @param maxTextLength Maximum caption length in tokens
	 */
	public Clap2(StateDictionary weights, int maxTextLength) {
		this(weights, null, maxTextLength, 320000);
	}

	/**
	 * Wraps a {@link StateDictionary} with an explicit tokenizer and clip window.
	 *
	 * @param weights CLAP parameters
	 * @param tokenizer Tokenizer, or null when captions are not needed
	 * @param maxTextLength Maximum caption length in tokens
	 * @param windowSamples Samples one audio tower pass analyzes
	 */
	public Clap2(StateDictionary weights, Clap2Tokenizer tokenizer,
				 int maxTextLength, int windowSamples) {
		this(weights, tokenizer, maxTextLength, windowSamples, false);
	}

	private Clap2(StateDictionary weights, Clap2Tokenizer tokenizer,
				 int maxTextLength, int windowSamples, boolean releaseWeightsOnFailure) {
		// Held in a local rather than the field so the catch block can release a tower that was
		// built before the text tower failed. The final fields are assigned only after every step
		// has succeeded.
		Clap2AudioEncoder audioTower = null;
		try {
			this.config = Clap2Config.of(weights, maxTextLength, windowSamples);
			audioTower = new Clap2AudioEncoder(this.config, weights);
			this.text = new Clap2TextEncoder(this.config, weights, tokenizer);
		} catch (RuntimeException failure) {
			if (audioTower != null) audioTower.destroy();
			if (releaseWeightsOnFailure) weights.destroy();
			throw failure;
		}

		this.weights = weights;
		this.audio = audioTower;
		// The access-order flag (true) gives the least-recently-used ordering that
		// cacheTagEmbeddings evicts from.
		this.tagEmbeddings = new LinkedHashMap<>(16, 0.75f, true);
	}

	/** Returns the resolved configuration. */
	public Clap2Config getConfig() { return config; }

	/** Returns the audio tower. */
	public Clap2AudioEncoder getAudioEncoder() { return audio; }

	/** Returns the text tower. */
	public Clap2TextEncoder getTextEncoder() { return text; }

	/**
	 * Returns the tokenizer attached to the text tower, or null when there is none.
	 *
	 * @return The tokenizer, or null
	 */
	public Clap2Tokenizer getTokenizer() { return text.getTokenizer(); }

	/**
	 * Builds the deferred cosine similarity between one audio embedding and
	 * {@code n} text embeddings, producing {@code [n]}.
	 */
	public CollectionProducer similarity(Producer<PackedCollection> audioEmbedding,
										 Producer<PackedCollection> textEmbeddings) {
		int embedDim = config.getEmbedDim();

		TraversalPolicy textShape = shape(textEmbeddings);
		// n is inferred from the total size, so the text embeddings may arrive in any shape. With
		// embedDim 4, a [3, 4] input and a flat [12] input both give n = 3.
		int n = textShape.getTotalSize() / embedDim;

		CollectionProducer audioVec = c(audioEmbedding).reshape(shape(embedDim, 1));
		CollectionProducer textMat = c(textEmbeddings).reshape(shape(n, embedDim));

		// [n, d] times [d, 1] gives each text row's dot product with the audio vector as [n, 1],
		// flattened to [n].
		CollectionProducer dots = matmul(textMat, audioVec).reshape(shape(n));
		CollectionProducer textNorms = sqrt(sq(textMat).sum(1)).reshape(shape(n));
		// The single audio norm is repeated n times so it multiplies elementwise with the n text
		// norms, making each score dot / (|text_i| * |audio|).
		CollectionProducer audioNorm = sqrt(sq(audioVec).sum()).repeat(n).reshape(shape(n));

		return dots.divide(textNorms.multiply(audioNorm));
	}

	/**
	 * Builds the deferred per-prompt logits: the cosine similarities scaled by the
	 * learned {@code exp(logit_scale)} temperature.
	 */
	public CollectionProducer logits(Producer<PackedCollection> audioEmbedding,
									 Producer<PackedCollection> textEmbeddings) {
		CollectionProducer sim = similarity(audioEmbedding, textEmbeddings);
		int n = sim.getShape().getTotalSize();
		// require reads the learned log temperature from the weights. Exponentiating it gives a
		// positive multiplier, which is repeated to [n] for the elementwise product.
		CollectionProducer scale = cp(weights.require(LOGIT_SCALE_KEY));
		CollectionProducer temperature = exp(scale.reshape(shape(1)))
				.repeat(n).reshape(shape(n));
		return sim.multiply(temperature);
	}

	/**
	 * Embeds a tag vocabulary into one unit centroid per tag, encoding and averaging
	 * all of a tag's captions before the renormalisation.
	 *
	 * <p>The result is remembered, so repeated scoring with the same
	 * {@link TagVocabulary} pays for the captions once. The returned embeddings are
	 * owned by the model and destroyed with it.</p>
	 *
	 * @return {@code [n, embedDim]} row-major, one row per tag
	 */
	public PackedCollection embed(TagVocabulary vocabulary) {
		return embedded(vocabulary).getEmbeddings();
	}

	private EmbeddedVocabulary embedded(TagVocabulary vocabulary) {
		EmbeddedVocabulary cached = tagEmbeddings.get(vocabulary);
		// A hit returns the remembered entry and, because the map is access-ordered, marks it most
		// recently used.
		if (cached != null) return cached;

		int n = vocabulary.size();
		// Every caption is tokenized before any buffer is allocated, so a tokenizer failure leaves
		// nothing to release.
		int[][][] encoded = new int[n][][];

		for (int i = 0; i < n; i++) {
			List<String> captions = vocabulary.getTags().get(i).getCaptions();
			encoded[i] = new int[captions.size()][];

			for (int c = 0; c < captions.size(); c++) {
				encoded[i][c] = text.tokenize(captions.get(c));
			}
		}

		int embedDim = config.getEmbedDim();
		PackedCollection embeddings = new PackedCollection(shape(n, embedDim));

		try (MeanDirection mean = new MeanDirection(embedDim)) {
			for (int i = 0; i < n; i++) {
				// The accumulator is reset for each tag, so each centroid averages only that tag's
				// caption encodings before direction() renormalises it into row i at offset i *
				// embedDim.
				mean.clear();
				for (int[] tokens : encoded[i]) mean.add(text.encode(tokens));
				embeddings.setFrom(i * embedDim, mean.direction(), 0, embedDim);
			}
		} catch (RuntimeException failure) {
			// The partly filled buffer is released on failure because no entry will own it;
			// try-with-resources closes the MeanDirection either way.
			embeddings.destroy();
			throw failure;
		}

		EmbeddedVocabulary entry = new EmbeddedVocabulary(embeddings);
		// Caching happens only after every row is written, so a failure never leaves a partial
		// entry in the map.
		cacheTagEmbeddings(vocabulary, entry);
		return entry;
	}

	private void cacheTagEmbeddings(TagVocabulary vocabulary, EmbeddedVocabulary embedded) {
		tagEmbeddings.put(vocabulary, embedded);

		// With a limit of 8, the ninth distinct vocabulary evicts the least recently accessed
		// entry. Its centroids, scores buffer and compiled comparison are destroyed, so a buffer
		// returned earlier by embed or scores for that vocabulary must not be used afterwards.
		if (tagEmbeddings.size() > TAG_EMBEDDING_CACHE_SIZE) {
			Map.Entry<TagVocabulary, EmbeddedVocabulary> eldest = tagEmbeddings.entrySet().iterator().next();
			tagEmbeddings.remove(eldest.getKey());
			eldest.getValue().destroy();
		}
	}

	/**
	 * Builds the deferred audio-to-text cosine scores for a clip: the audio tower's
	 * clip embedding compared against every tag centroid.
	 */
	public CollectionProducer score(PackedCollection waveform, TagVocabulary vocabulary) {
		// The vocabulary is embedded or touched in the cache before the clip is encoded. The
		// result is a deferred producer, not a computed value.
		PackedCollection tags = embed(vocabulary);
		return similarity(cp(audio.encodeClip(waveform)), cp(tags));
	}

	/** Builds the deferred cosine scores for a clip against ad hoc captions. */
	public CollectionProducer score(PackedCollection waveform, List<String> tags) {
		// The cache hits here only if the vocabulary built from these tags is equal, as a map key,
		// to one already stored.
		return score(waveform, TagVocabulary.of(tags));
	}

	/**
	 * Encodes a clip and scores it against a tag vocabulary with a compiled
	 * comparison.
	 *
	 * <p>The compiled comparison for a vocabulary is remembered, so repeated clips
	 * share one compile. The returned buffer is owned by the model.</p>
	 *
	 * @return {@code [n]}, one cosine score per tag
	 */
	public PackedCollection scores(PackedCollection waveform, TagVocabulary vocabulary) {
		// Looks up or builds the vocabulary's entry, then encodes the clip and runs its compiled
		// comparison. The returned buffer is overwritten by the next call for the same vocabulary.
		return embedded(vocabulary).scores(waveform);
	}

	/**
	 * The compiled comparison operation for {@code vocabulary}, or null when none has
	 * been built yet.
	 */
	Runnable compiledComparison(TagVocabulary vocabulary) {
		// Reading through get also refreshes the entry's recency.
		EmbeddedVocabulary embedded = tagEmbeddings.get(vocabulary);
		return embedded == null ? null : embedded.comparison;
	}

	/** Releases every tower and every remembered embedding. */
	@Override
	public void destroy() {
		// Cached vocabularies go first, then both towers, and the weights last, since the towers
		// and comparisons were built from them.
		tagEmbeddings.values().forEach(EmbeddedVocabulary::destroy);
		tagEmbeddings.clear();
		audio.destroy();
		text.destroy();
		weights.destroy();
	}

	/** A tag vocabulary with its centroids, and an operation comparing audio to them. */
	private final class EmbeddedVocabulary implements Destroyable {
		private final PackedCollection embeddings;
		/**
		 * scores receives the compiled comparison's output, comparison is built on the first
		 * scores call, and compared is the clip embedding buffer that comparison reads.
		 */
		private PackedCollection scores;
		private Runnable comparison;
		private PackedCollection compared;

		EmbeddedVocabulary(PackedCollection embeddings) {
			this.embeddings = embeddings;
		}

		PackedCollection getEmbeddings() { return embeddings; }

		PackedCollection scores(PackedCollection waveform) {
			PackedCollection clipEmbedding = audio.encodeClip(waveform);
			// The first clip compiles the comparison against the audio tower's returned buffer.
			// Later clips reuse it only if the tower hands back that same buffer object, because
			// the compiled operation reads that buffer and no other.
			if (comparison == null) {
				compile(clipEmbedding);
			} else if (clipEmbedding != compared) {
				throw new IllegalStateException("The audio tower returned a clip"
						+ " embedding buffer other than the one the tag comparison"
						+ " was compiled to read");
			}

			comparison.run();
			return scores;
		}

		private void compile(PackedCollection clipEmbedding) {
			// The tag count comes from the stored centroids: a [5, embedDim] buffer gives n = 5.
			int n = embeddings.getShape().getTotalSize() / config.getEmbedDim();
			PackedCollection destination = new PackedCollection(shape(n));

			try {
				// The assignment into destination is optimized and compiled once, and
				// p(destination) makes each run write into this buffer.
				comparison = (Runnable) io.galbenia.compute.Process.optimized(a("clap2TagComparison",
						p(destination),
						similarity(cp(clipEmbedding), cp(embeddings)))).get();
			} catch (RuntimeException failure) {
				// If compiling fails, destination is released and comparison stays null, so the
				// next scores call tries to compile again.
				destination.destroy();
				throw failure;
			}

			this.scores = destination;
			this.compared = clipEmbedding;
		}

		@Override
		public void destroy() {
			// compared is only cleared, not destroyed, because that buffer belongs to the audio
			// tower, which releases it in its own destroy.
			if (comparison != null) {
				io.galbenia.lifecycle.Destroyable.destroy(comparison);
				comparison = null;
				compared = null;
			}

			if (scores != null) {
				scores.destroy();
				scores = null;
			}

			embeddings.destroy();
		}
	}

}
