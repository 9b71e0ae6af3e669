/*
 * Rotary position embeddings. Two layouts are used: the interleaved one, [heads, headSize / 2, 2],
 * in which each pair of neighbouring features is rotated by the angle of its frequency at the
 * position (ropeRotation), and the split-half one, in which feature i is paired with feature
 * i + n (applyRotaryPositionEmbedding). split/merge reshapes convert a split-half row into the
 * interleaved layout and back. Frequencies follow theta^(-2i / dim).
 */
package org.galbenia.ml;

import io.galbenia.collect.TraversalPolicy;
import io.galbenia.relation.Producer;

import java.util.List;

import org.galbenia.collect.CollectionFeatures;
import org.galbenia.collect.CollectionProducer;
import org.galbenia.collect.PackedCollection;
import org.galbenia.collect.computations.CollectionComputation;
import org.galbenia.layers.LayerFeatures;
import org.galbenia.ml.midi.HeadGroupConfig;
import org.galbenia.model.Block;

/**
 * Rotary position embedding layers.
 */
public interface RotationFeatures extends LayerFeatures {

	/** The inverse frequencies {@code theta^(-2i / dim)} for {@code i < dim / 2}. */
	default CollectionProducer<PackedCollection> computeInvFreq(int dim, double theta) {
		double[] f = new double[dim / 2];
		for (int i = 0; i < f.length; i++) f[i] = Math.pow(theta, -2.0 * i / dim);
		return c(f);
	}

	/**
	 * The rotary table for {@code seqLen} positions, {@code [seqLen, headSize / 2, 2]}: the cosine
	 * and sine of {@code position * theta^(-2i / headSize)}.
	 */
	static CollectionProducer<PackedCollection> computeRopeFreqs(double theta, int headSize, int seqLen) {
		int half = headSize / 2;
		double[] v = new double[seqLen * half * 2];
		for (int p = 0; p < seqLen; p++) {
			for (int i = 0; i < half; i++) {
				double angle = p * Math.pow(theta, -2.0 * i / headSize);
				v[(p * half + i) * 2] = Math.cos(angle);
				v[(p * half + i) * 2 + 1] = Math.sin(angle);
			}
		}

		CollectionFeatures f = CollectionFeatures.getInstance();
		return f.c(f.shape(seqLen, half, 2), v);
	}

	/** The angles {@code position * frequency} for {@code n} positions, {@code [n, frequencies]}. */
	default CollectionProducer<PackedCollection> rotaryAngles(int n, Producer<?> inverseFrequencies) {
		int k = shape(inverseFrequencies).getTotalSize();
		return integers(0, n).reshape(n, 1).multiply(c(inverseFrequencies).reshape(1, k));
	}

	/**
	 * Rotates the first {@code 2n} features of each row of a {@code [batch, heads, seq, dim]} input
	 * in the split-half layout, with the {@code [seq, n]} angles of each position.
	 */
	default Block applyRotaryPositionEmbedding(TraversalPolicy shape, Producer<?> angles) {
		int seq = shape.length(2);
		int dim = shape.length(3);
		int n = shape(angles).getTotalSize() / seq;
		return layer("rotaryEmbedding", shape, shape, x -> new CollectionComputation("rotary", shape,
				(v, args) -> {
					double[] in = v[0].toArray();
					double[] a = v[1].toArray();
					PackedCollection result = new PackedCollection(shape);
					double[] y = result.getMem().getData();
					System.arraycopy(in, 0, y, 0, in.length);
					for (int row = 0; row < in.length / dim; row++) {
						int s = row % seq;
						for (int i = 0; i < n; i++) {
							double cos = Math.cos(a[s * n + i]), sin = Math.sin(a[s * n + i]);
							double x1 = in[row * dim + i], x2 = in[row * dim + n + i];
							y[row * dim + i] = x1 * cos - x2 * sin;
							y[row * dim + n + i] = x2 * cos + x1 * sin;
						}
					}
					return result;
				}, List.of(x, angles)));
	}

	/**
	 * Rotates each interleaved pair of a {@code [heads, headSize / 2, 2]} input by the entry of
	 * {@code freqCis} ({@code [positions, headSize / 2, 2]} of cosines and sines) at the position.
	 */
	default Block ropeRotation(TraversalPolicy shape, Producer<?> freqCis, Producer<?> position) {
		return layer("ropeRotation", shape, shape, x -> rotatePairs(shape, x, freqCis, position));
	}

	/**
	 * Rotary rotation of a {@code [heads, headSize / 2, 2]} input whose heads fall into groups,
	 * each rotated by its own table and position.
	 */
	default Block mraRopeRotation(int heads, int headSize, int[] headsInGroup, HeadGroupConfig[] groups) {
		int total = 0;
		for (int h : headsInGroup) total += h;
		if (total != heads) {
			throw new IllegalArgumentException("Groups of " + total + " heads for " + heads + " heads");
		}

		TraversalPolicy shape = shape(heads, headSize / 2, 2);
		return layer("mraRopeRotation", shape, shape, x -> {
			CollectionProducer<PackedCollection>[] parts = new CollectionProducer[groups.length];
			int start = 0;
			for (int g = 0; g < groups.length; g++) {
				TraversalPolicy part = shape(headsInGroup[g], headSize / 2, 2);
				parts[g] = rotatePairs(part, subset(part, x, start, 0, 0), groups[g].freqCis, groups[g].position);
				start += headsInGroup[g];
			}
			return concat(0, parts);
		});
	}

	private CollectionProducer<PackedCollection> rotatePairs(TraversalPolicy shape, Producer<?> x,
															 Producer<?> freqCis, Producer<?> position) {
		int half = shape.length(1);
		TraversalPolicy out = shape.extentShape();
		return new CollectionComputation("ropeRotation", out, (v, args) -> {
			double[] in = v[0].toArray();
			double[] f = v[1].toArray();
			int p = (int) v[2].toDouble(0);
			if ((p + 1) * half * 2 > f.length) {
				throw new IllegalArgumentException("Position " + p + " is outside the rotary table");
			}

			PackedCollection result = new PackedCollection(out);
			double[] y = result.getMem().getData();
			for (int h = 0; h < shape.length(0); h++) {
				for (int i = 0; i < half; i++) {
					int at = (h * half + i) * 2;
					double cos = f[(p * half + i) * 2], sin = f[(p * half + i) * 2 + 1];
					y[at] = in[at] * cos - in[at + 1] * sin;
					y[at + 1] = in[at] * sin + in[at + 1] * cos;
				}
			}
			return result;
		}, List.of(x, freqCis, position));
	}

	/**
	 * Views {@code heads} split-half rows of {@code headSize} ({@code size} values in all) in the
	 * interleaved layout {@code [heads, headSize / 2, 2]}: pair {@code i} is features {@code i} and
	 * {@code i + headSize / 2}.
	 */
	default Block reshapeToSplitHalfRope(int size, int heads, int headSize) {
		int half = headSize / 2;
		return layer("splitHalfRope", shape(size), shape(heads, half, 2),
				x -> c(x).reshape(heads, 2, half).permute(0, 2, 1));
	}

	/** The inverse of {@link #reshapeToSplitHalfRope}: interleaved pairs back to split-half rows. */
	default Block reshapeFromSplitHalfRope(int heads, int headSize) {
		int half = headSize / 2;
		return layer("mergeHalfRope", shape(heads, half, 2), shape(heads * headSize),
				x -> c(x).permute(0, 2, 1).reshape(heads * headSize));
	}
}
