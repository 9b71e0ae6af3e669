/*
 * The pieces of scaled dot-product attention as blocks: scores of queries against keys, masks
 * that add large negative logits where a key may not be attended (later positions, or padding),
 * and the weighted sum of values. Two layouts are served: whole sequences,
 * [batch, heads, positions, headSize], and one decoding step against a key/value cache,
 * queries [heads, headSize] against caches [positions, heads, headSize].
 */
package org.galbenia.ml;

import io.galbenia.collect.TraversalPolicy;
import io.galbenia.relation.Producer;

import java.util.List;

import org.galbenia.collect.CollectionProducer;
import org.galbenia.collect.PackedCollection;
import org.galbenia.collect.computations.CollectionComputation;
import org.galbenia.model.Block;

/**
 * Attention building blocks.
 */
public interface AttentionFeatures extends RotationFeatures {
	/** The logit added where a key may not be attended. */
	double MASKED = -1e9;

	/** A mask of ones, {@code [batch, positions]}: every position may be attended. */
	default CollectionProducer<PackedCollection> everyPositionValid(int batch, int positions) {
		return constant(shape(batch, positions), 1.0);
	}

	/**
	 * The causal logits for {@code [batch, heads, queries, keys]} scores: 0 where the key is not
	 * after the query (queries being the last positions of the keys), {@link #MASKED} elsewhere.
	 */
	default CollectionProducer<PackedCollection> causalLogitMask(TraversalPolicy scoresShape) {
		int queries = scoresShape.length(2);
		int keys = scoresShape.length(3);
		double[] mask = new double[queries * keys];
		for (int q = 0; q < queries; q++) {
			for (int k = 0; k < keys; k++) mask[q * keys + k] = k > q + keys - queries ? MASKED : 0.0;
		}

		return c(shape(queries, keys), mask);
	}

	/**
	 * Scores of queries against keys, {@code q . k / sqrt(headSize)}: for queries
	 * {@code [batch, heads, q, d]} and keys {@code [batch, heads, k, d]}, {@code [batch, heads, q, k]};
	 * for one step's queries {@code [heads, d]} (or {@code [heads, d / 2, 2]}) and a cache
	 * {@code [positions, heads, d]}, {@code [heads, positions]}.
	 */
	default Block attentionScores(TraversalPolicy inputShape, Producer<?> keys) {
		TraversalPolicy k = shape(keys);
		if (inputShape.getDimensions() == 4) {
			int b = inputShape.length(0), h = inputShape.length(1), q = inputShape.length(2), d = inputShape.length(3);
			int n = k.length(2);
			TraversalPolicy out = shape(b, h, q, n);
			return layer("attentionScores", inputShape, out, x -> new CollectionComputation("attentionScores", out,
					(v, args) -> {
						double[] qs = v[0].toArray(), ks = v[1].toArray();
						PackedCollection result = new PackedCollection(out);
						double scale = 1 / Math.sqrt(d);
						for (int bh = 0; bh < b * h; bh++) {
							for (int i = 0; i < q; i++) {
								for (int j = 0; j < n; j++) {
									double s = 0;
									for (int t = 0; t < d; t++) s += qs[(bh * q + i) * d + t] * ks[(bh * n + j) * d + t];
									result.set((bh * q + i) * n + j, s * scale);
								}
							}
						}
						return result;
					}, List.of(x, keys)));
		}

		int positions = k.length(0);
		int heads = k.length(1);
		int d = k.getTotalSize() / (positions * heads);
		TraversalPolicy out = shape(heads, positions);
		return layer("attentionScores", inputShape, out, x -> new CollectionComputation("attentionScores", out,
				(v, args) -> {
					double[] qs = v[0].toArray(), ks = v[1].toArray();
					PackedCollection result = new PackedCollection(out);
					for (int h = 0; h < heads; h++) {
						for (int p = 0; p < positions; p++) {
							double s = 0;
							for (int t = 0; t < d; t++) s += qs[h * d + t] * ks[(p * heads + h) * d + t];
							result.set(h * positions + p, s / Math.sqrt(d));
						}
					}
					return result;
				}, List.of(x, keys)));
	}

	/** For one step's {@code [heads, positions]} scores: {@link #MASKED} past the position. */
	default Block causalMask(TraversalPolicy inputShape, Producer<?> position) {
		int positions = inputShape.length(inputShape.getDimensions() - 1);
		TraversalPolicy out = inputShape.extentShape();
		return layer("causalMask", inputShape, inputShape, x -> new CollectionComputation("causalMask", out,
				(v, args) -> {
					PackedCollection result = new PackedCollection(out);
					double p = v[1].toDouble(0);
					for (int i = 0; i < out.getTotalSize(); i++) {
						result.set(i, i % positions > p ? MASKED : v[0].toDouble(i));
					}
					return result;
				}, List.of(x, position)));
	}

	/**
	 * The attention-weighted values: weights {@code [batch, heads, q, k]} with values
	 * {@code [batch, heads, k, d]} give {@code [batch, heads, q, d]}; one step's weights
	 * {@code [heads, positions]} with a cache {@code [positions, heads, d]} give {@code [heads, d]}.
	 */
	default Block weightedValues(TraversalPolicy inputShape, Producer<?> values) {
		TraversalPolicy vs = shape(values);
		if (inputShape.getDimensions() == 4) {
			int b = inputShape.length(0), h = inputShape.length(1), q = inputShape.length(2), n = inputShape.length(3);
			int d = vs.length(3);
			TraversalPolicy out = shape(b, h, q, d);
			return layer("weightedValues", inputShape, out, x -> new CollectionComputation("weightedValues", out,
					(v, args) -> {
						double[] w = v[0].toArray(), val = v[1].toArray();
						PackedCollection result = new PackedCollection(out);
						double[] y = result.getMem().getData();
						for (int bh = 0; bh < b * h; bh++) {
							for (int i = 0; i < q; i++) {
								for (int j = 0; j < n; j++) {
									double a = w[(bh * q + i) * n + j];
									for (int t = 0; t < d; t++) y[(bh * q + i) * d + t] += a * val[(bh * n + j) * d + t];
								}
							}
						}
						return result;
					}, List.of(x, values)));
		}

		int positions = vs.length(0);
		int heads = vs.length(1);
		int d = vs.getTotalSize() / (positions * heads);
		TraversalPolicy out = shape(heads, d);
		return layer("weightedValues", inputShape, out, x -> new CollectionComputation("weightedValues", out,
				(v, args) -> {
					double[] w = v[0].toArray(), val = v[1].toArray();
					PackedCollection result = new PackedCollection(out);
					double[] y = result.getMem().getData();
					for (int h = 0; h < heads; h++) {
						for (int p = 0; p < positions; p++) {
							for (int t = 0; t < d; t++) y[h * d + t] += w[h * positions + p] * val[(p * heads + h) * d + t];
						}
					}
					return result;
				}, List.of(x, values)));
	}
}
