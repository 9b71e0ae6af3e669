/*
 * Blends the latents of several encoded sources into one latent, steered by a position. Each
 * source has its latent features, a key vector in the composer's embedding space and a
 * contribution. The key is the weight vector given with the source, or else a projection of the
 * source's features pooled over time (a random matrix from the weight seed, so the space is
 * reproducible). At a position p the score of a source is its contribution times the logistic
 * function of p . key; the latent is the score-weighted sum of the sources' features, divided by
 * the sum of the scores when the blend is normalized. Everything is read when the latent is
 * evaluated, so contributions and the seed may change after getInterpolatedLatent is built.
 */
package org.galbenia.studio.ml;

import io.galbenia.collect.TraversalPolicy;
import io.galbenia.relation.Producer;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.galbenia.CodeFeatures;
import org.galbenia.collect.CollectionProducer;
import org.galbenia.collect.PackedCollection;
import org.galbenia.collect.computations.CollectionComputation;
import org.galbenia.ml.audio.AutoEncoder;

/**
 * Composes a latent from encoded audio sources at a position in an embedding space.
 */
public class AudioComposer implements CodeFeatures {
	private final AutoEncoder autoEncoder;
	private final int dim;
	private final List<Source> sources = new ArrayList<>();
	private volatile long weightSeed;
	private volatile boolean normalizedBlend;

	/**
	 * @param autoEncoder the encoder of the sources' latents
	 * @param dim         the dimension of the embedding space positions live in
	 * @param seed        the seed of the projection from features into that space
	 */
	public AudioComposer(AutoEncoder autoEncoder, int dim, long seed) {
		if (dim < 1) throw new IllegalArgumentException("The embedding dimension must be positive");
		this.autoEncoder = autoEncoder;
		this.dim = dim;
		this.weightSeed = seed;
	}

	/** The encoder of the sources' latents. */
	public AutoEncoder getAutoEncoder() { return autoEncoder; }

	/** The dimension of the embedding space. */
	public int getEmbeddingDimension() { return dim; }

	/** Whether the blend is divided by the sum of the scores. */
	public boolean isNormalizedBlend() { return normalizedBlend; }

	/** Sets whether the blend is divided by the sum of the scores. */
	public void setNormalizedBlend(boolean normalizedBlend) { this.normalizedBlend = normalizedBlend; }

	/** Sets the seed of the projection used for sources added without weights. */
	public void setWeightSeed(long seed) { this.weightSeed = seed; }

	/** Adds a source whose key is the projection of its features. */
	public synchronized void addSource(Producer<PackedCollection> features) {
		addSource(features, null);
	}

	/**
	 * Adds a source with the given key.
	 *
	 * @param features the source's latent features; every source must have as many values
	 * @param weights  the source's key, of {@link #getEmbeddingDimension()} values, or null for
	 *                 the projection of its features
	 */
	public synchronized void addSource(Producer<PackedCollection> features, Producer<PackedCollection> weights) {
		TraversalPolicy shape = shape(features);
		if (!sources.isEmpty() && shape.getTotalSize() != sources.get(0).shape.getTotalSize()) {
			throw new IllegalArgumentException("A source of " + shape + " cannot join sources of "
					+ sources.get(0).shape);
		}
		if (weights != null && shape(weights).getTotalSize() != dim) {
			throw new IllegalArgumentException("Source weights must have " + dim + " values");
		}
		sources.add(new Source(features, weights, shape));
	}

	/** The source at the given index, in the order added. */
	public synchronized Source getSource(int index) { return sources.get(index); }

	/** The number of sources. */
	public synchronized int getSourceCount() { return sources.size(); }

	/** Removes every source. */
	public synchronized void clearSources() { sources.clear(); }

	/**
	 * The blended latent at the given position, of the first source's shape.
	 *
	 * @param position a producer of {@link #getEmbeddingDimension()} values
	 * @throws IllegalStateException when there is no source
	 */
	public synchronized CollectionProducer<PackedCollection> getInterpolatedLatent(Producer<PackedCollection> position) {
		if (sources.isEmpty()) throw new IllegalStateException("No sources to compose");

		List<Source> current = List.copyOf(sources);
		List<Producer<?>> inputs = new ArrayList<>();
		inputs.add(position);
		for (Source s : current) {
			inputs.add(s.features);
			if (s.weights != null) inputs.add(s.weights);
		}

		TraversalPolicy shape = current.get(0).shape;
		return new CollectionComputation("compose", shape, (in, args) -> {
			double[] p = in[0].toArray();
			if (p.length != dim) throw new IllegalArgumentException("A position must have " + dim + " values");

			int size = shape.getTotalSize();
			double[] out = new double[size];
			double total = 0;
			int next = 1;
			for (Source s : current) {
				double[] features = in[next++].toArray();
				double[] key = s.weights != null ? in[next++].toArray() : project(features, s.shape);

				double dot = 0;
				for (int i = 0; i < dim; i++) dot += p[i] * key[i];
				double score = s.getContribution() / (1 + Math.exp(-dot));
				total += score;
				for (int i = 0; i < size; i++) out[i] += score * features[i];
			}

			if (normalizedBlend) {
				for (int i = 0; i < size; i++) out[i] = total == 0 ? 0 : out[i] / total;
			}

			PackedCollection result = new PackedCollection(shape);
			result.setMem(0, out);
			return result;
		}, inputs);
	}

	/**
	 * The unit-length projection of features pooled over their last axis ([rows, frames] pools
	 * to rows values) by a Gaussian matrix from the weight seed.
	 */
	private double[] project(double[] features, TraversalPolicy shape) {
		int frames = shape.getDimensions() > 1 ? shape.length(shape.getDimensions() - 1) : 1;
		int rows = features.length / frames;
		double[] pooled = new double[rows];
		for (int r = 0; r < rows; r++) {
			for (int f = 0; f < frames; f++) pooled[r] += features[r * frames + f] / frames;
		}

		Random random = new Random(weightSeed);
		double[] key = new double[dim];
		double norm = 0;
		for (int i = 0; i < dim; i++) {
			for (int r = 0; r < rows; r++) key[i] += random.nextGaussian() * pooled[r];
			norm += key[i] * key[i];
		}

		norm = Math.sqrt(norm);
		if (norm > 0) for (int i = 0; i < dim; i++) key[i] /= norm;
		return key;
	}

	/**
	 * One source of a composition.
	 */
	public static final class Source {
		private final Producer<PackedCollection> features;
		private final Producer<PackedCollection> weights;
		private final TraversalPolicy shape;
		private volatile double contribution = 1.0;

		private Source(Producer<PackedCollection> features, Producer<PackedCollection> weights, TraversalPolicy shape) {
			this.features = features;
			this.weights = weights;
			this.shape = shape;
		}

		/** The source's latent features. */
		public Producer<PackedCollection> getFeatures() { return features; }

		/** How strongly the source acts; 1 unless set. */
		public double getContribution() { return contribution; }

		/** Sets how strongly the source acts; negative values count as 0. */
		public void setContribution(double contribution) { this.contribution = Math.max(0, contribution); }
	}
}
