/*
 * Factory methods for layers: a layer from functions, and the common layers built on it - dense
 * projections, layer and RMS normalization, softmax, and the SiLU and GELU activations - each
 * with its forward computation and, where the layer is used in training, its backward one. Also
 * the shape helpers the blocks use: concatenation into a given shape and broadcasting values that
 * lie along one axis.
 */
package org.galbenia.layers;

import io.galbenia.collect.TraversalPolicy;
import io.galbenia.relation.Producer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.galbenia.CodeFeatures;
import org.galbenia.collect.CollectionProducer;
import org.galbenia.collect.PackedCollection;
import org.galbenia.collect.computations.CollectionComputation;

/**
 * Layer factories.
 */
public interface LayerFeatures extends CodeFeatures {

	/** A layer computing its output from its input with the given function. */
	default CellularLayer layer(String name, TraversalPolicy inputShape, TraversalPolicy outputShape,
								Function<Producer<PackedCollection>, ? extends Producer<PackedCollection>> forward) {
		return new DefaultCellularLayer(name, inputShape, outputShape, forward, null, List.of());
	}

	/** A layer computing its output from its input with the given function and holding weights. */
	default CellularLayer layer(String name, TraversalPolicy inputShape, TraversalPolicy outputShape,
								Function<Producer<PackedCollection>, ? extends Producer<PackedCollection>> forward,
								List<PackedCollection> weights) {
		return new DefaultCellularLayer(name, inputShape, outputShape, forward, null, weights);
	}

	/**
	 * A layer with a backward pass: {@code backward} gives the input gradient from the input and
	 * the output gradient.
	 */
	default CellularLayer layer(String name, TraversalPolicy inputShape, TraversalPolicy outputShape,
								Function<Producer<PackedCollection>, ? extends Producer<PackedCollection>> forward,
								List<PackedCollection> weights,
								BiFunction<Producer<PackedCollection>, Producer<PackedCollection>, ? extends Producer<PackedCollection>> backward) {
		return new DefaultCellularLayer(name, inputShape, outputShape, forward, backward, weights);
	}

	/** The parts, flattened and joined in order, viewed in the given shape. */
	default CollectionProducer<PackedCollection> concat(TraversalPolicy shape, Producer<?>... parts) {
		Producer<?>[] flat = new Producer<?>[parts.length];
		for (int i = 0; i < parts.length; i++) flat[i] = reshape(shape(shape(parts[i]).getTotalSize()), parts[i]);
		return concat(0, flat).reshape(shape);
	}

	/**
	 * Values that lie along {@code axis} of {@code shape} (optionally also along axis 0, the
	 * batch), repeated over every other axis to fill the shape.
	 */
	default CollectionProducer<PackedCollection> broadcast(TraversalPolicy shape, int axis, Producer<?> values) {
		int n = shape.length(axis);
		int size = shape(values).getTotalSize();
		boolean batched = size != n;
		if (batched && size != n * shape.length(0)) {
			throw new IllegalArgumentException(shape(values) + " does not lie along axis " + axis + " of " + shape);
		}

		TraversalPolicy out = shape.extentShape();
		return new CollectionComputation("broadcast", out, (in, args) -> {
			PackedCollection result = new PackedCollection(out);
			double[] v = in[0].toArray();
			for (int i = 0; i < out.getTotalSize(); i++) {
				int[] p = out.position(i);
				result.set(i, v[(batched ? p[0] * n : 0) + p[axis]]);
			}
			return result;
		}, List.of(values));
	}

	/**
	 * A dense projection of the last axis: {@code y = x W^T + b} with {@code W} of
	 * {@code [out, in]} and {@code b} of {@code [out]} (or null).
	 */
	default CellularLayer dense(TraversalPolicy inputShape, PackedCollection weight, PackedCollection bias) {
		int[] dims = inputShape.extent();
		int in = dims[dims.length - 1];
		if (weight.getMemLength() % in != 0 || weight.getShape().length(weight.getShape().getDimensions() - 1) != in) {
			throw new IllegalArgumentException("A weight of " + weight.getShape() + " cannot project " + inputShape);
		}

		int out = weight.getMemLength() / in;
		if (bias != null && bias.getMemLength() != out) {
			throw new IllegalArgumentException("A bias of " + bias.getShape() + " for " + out + " outputs");
		}

		int rows = inputShape.getTotalSize() / in;
		dims[dims.length - 1] = out;
		TraversalPolicy outputShape = shape(dims);
		List<PackedCollection> weights = new ArrayList<>();
		weights.add(weight);
		if (bias != null) weights.add(bias);

		return layer("dense", inputShape, outputShape,
				x -> new CollectionComputation("dense", outputShape, (v, args) -> {
					double[] a = v[0].toArray();
					double[] w = weight.toArray();
					PackedCollection result = new PackedCollection(outputShape);
					double[] y = result.getMem().getData();
					for (int r = 0; r < rows; r++) {
						for (int o = 0; o < out; o++) {
							double s = bias == null ? 0.0 : bias.toDouble(o);
							for (int i = 0; i < in; i++) s += a[r * in + i] * w[o * in + i];
							y[r * out + o] = s;
						}
					}
					return result;
				}, List.of(x)),
				weights,
				(x, gradient) -> new CollectionComputation("denseBackward", inputShape.extentShape(), (v, args) -> {
					double[] g = v[0].toArray();
					double[] w = weight.toArray();
					PackedCollection result = new PackedCollection(inputShape.extentShape());
					double[] dx = result.getMem().getData();
					for (int r = 0; r < rows; r++) {
						for (int o = 0; o < out; o++) {
							for (int i = 0; i < in; i++) dx[r * in + i] += g[r * out + o] * w[o * in + i];
						}
					}
					return result;
				}, List.of(gradient)));
	}

	/** The SiLU activation, {@code x * sigmoid(x)}, for inputs of a given shape. */
	default Function<TraversalPolicy, CellularLayer> silu() {
		return shape -> layer("silu", shape, shape,
				x -> CollectionComputation.elementwise("silu", v -> v[0] / (1 + Math.exp(-v[0])), x),
				List.of(),
				(x, g) -> CollectionComputation.elementwise("siluBackward", v -> {
					double s = 1 / (1 + Math.exp(-v[0]));
					return v[1] * (s + v[0] * s * (1 - s));
				}, x, g));
	}

	/** The GELU activation (tanh form) for inputs of a given shape. */
	default Function<TraversalPolicy, CellularLayer> gelu() {
		double k = Math.sqrt(2 / Math.PI);
		return shape -> layer("gelu", shape, shape,
				x -> CollectionComputation.elementwise("gelu",
						v -> 0.5 * v[0] * (1 + Math.tanh(k * (v[0] + 0.044715 * v[0] * v[0] * v[0]))), x));
	}

	/** Softmax over the last axis. */
	default CellularLayer softmax(TraversalPolicy shape) {
		int n = shape.length(shape.getDimensions() - 1);
		return layer("softmax", shape, shape, x -> rows("softmax", shape, x, (row, out) -> {
			double max = Double.NEGATIVE_INFINITY;
			for (double v : row) max = Math.max(max, v);
			double sum = 0;
			for (int i = 0; i < n; i++) sum += out[i] = Math.exp(row[i] - max);
			for (int i = 0; i < n; i++) out[i] /= sum;
		}));
	}

	/**
	 * Layer normalization over the last axis: {@code (x - mean) / sqrt(var + epsilon)}, times the
	 * weights and plus the biases (either may be null).
	 */
	default CellularLayer layerNorm(TraversalPolicy shape, PackedCollection weights, PackedCollection biases,
									double epsilon) {
		int n = shape.length(shape.getDimensions() - 1);
		return layer("layerNorm", shape, shape, x -> rows("layerNorm", shape, x, (row, out) -> {
			double mean = Arrays.stream(row).sum() / n;
			double var = 0;
			for (double v : row) var += (v - mean) * (v - mean);
			double scale = 1 / Math.sqrt(var / n + epsilon);
			for (int i = 0; i < n; i++) {
				out[i] = (row[i] - mean) * scale * (weights == null ? 1 : weights.toDouble(i))
						+ (biases == null ? 0 : biases.toDouble(i));
			}
		}), weightList(weights, biases));
	}

	/** RMS normalization over the last axis: {@code x / sqrt(mean(x^2) + epsilon)} times the weights. */
	default CellularLayer rmsNorm(TraversalPolicy shape, PackedCollection weights, double epsilon) {
		int n = shape.length(shape.getDimensions() - 1);
		return layer("rmsNorm", shape, shape, x -> rows("rmsNorm", shape, x, (row, out) -> {
			double ms = 0;
			for (double v : row) ms += v * v;
			double scale = 1 / Math.sqrt(ms / n + epsilon);
			for (int i = 0; i < n; i++) out[i] = row[i] * scale * (weights == null ? 1 : weights.toDouble(i));
		}), weightList(weights));
	}

	/** Computes each row of the last axis of {@code x} with {@code op}. */
	private CollectionProducer<PackedCollection> rows(String name, TraversalPolicy shape, Producer<?> x,
													  RowOperation op) {
		int n = shape.length(shape.getDimensions() - 1);
		TraversalPolicy out = shape.extentShape();
		return new CollectionComputation(name, out, (v, args) -> {
			PackedCollection result = new PackedCollection(out);
			double[] y = result.getMem().getData();
			double[] row = new double[n];
			double[] r = new double[n];
			for (int start = 0; start < out.getTotalSize(); start += n) {
				for (int i = 0; i < n; i++) row[i] = v[0].toDouble(start + i);
				op.apply(row, r);
				System.arraycopy(r, 0, y, start, n);
			}
			return result;
		}, List.of(x));
	}

	private static List<PackedCollection> weightList(PackedCollection... weights) {
		List<PackedCollection> list = new ArrayList<>();
		for (PackedCollection w : weights) if (w != null) list.add(w);
		return list;
	}

	/** Computes one output row from one input row. */
	@FunctionalInterface
	interface RowOperation {
		/** Writes the result for {@code row} into {@code out}. */
		void apply(double[] row, double[] out);
	}
}
