/*
 * The operations that build collection computations: constants, views of inputs, elementwise
 * arithmetic with broadcasting, comparisons, windows, concatenation, repetition, reshaping,
 * permutation, reductions and assignment. Each operation returns a deferred producer; its value is
 * computed on the CPU, from the values of its inputs, when it is evaluated.
 */
package org.galbenia.collect;

import io.galbenia.collect.Shape;
import io.galbenia.collect.TraversalPolicy;
import io.galbenia.relation.Producer;

import java.util.Arrays;
import java.util.List;
import java.util.function.DoubleBinaryOperator;
import java.util.function.DoubleUnaryOperator;
import java.util.function.Supplier;
import java.util.stream.IntStream;

import org.galbenia.collect.computations.CollectionComputation;
import org.galbenia.hardware.computations.Assignment;

/**
 * Factory methods for collection computations.
 */
public interface CollectionFeatures {

	/** A shape with the given dimensions. */
	default TraversalPolicy shape(int... dims) {
		return new TraversalPolicy(dims);
	}

	/** The shape of the given producer. */
	default TraversalPolicy shape(Producer<?> producer) {
		return Shape.requireShape("shape", producer);
	}

	/** A constant vector of the given values. */
	default CollectionProducer<PackedCollection> c(double... values) {
		return c(shape(values.length), values);
	}

	/** A constant of the given shape: the values in order, or one value for every element. */
	default CollectionProducer<PackedCollection> c(TraversalPolicy shape, double... values) {
		if (values.length != 1 && values.length != shape.getTotalSize()) {
			throw new IllegalArgumentException(values.length + " values for " + shape);
		}

		double[] data = values.clone();
		return new CollectionComputation("constant", shape, (in, args) -> {
			PackedCollection result = new PackedCollection(shape);
			result.fill(data);
			return result;
		}, List.of());
	}

	/** A constant of the given shape with every element equal to {@code value}. */
	default CollectionProducer<PackedCollection> constant(TraversalPolicy shape, double value) {
		return c(shape, value);
	}

	/** Zeros of the given shape. */
	default CollectionProducer<PackedCollection> zeros(TraversalPolicy shape) {
		return c(shape, 0.0);
	}

	/** The given producer, as a {@link CollectionProducer}. */
	default CollectionProducer<PackedCollection> c(Producer<?> producer) {
		if (producer instanceof CollectionProducer) return (CollectionProducer<PackedCollection>) producer;
		return reshape(shape(producer), producer);
	}

	/**
	 * The elements of {@code source} at the flat indices that {@code index} gives, in the given
	 * shape; an index is rounded down to a whole number.
	 */
	default CollectionProducer<PackedCollection> c(TraversalPolicy shape, Producer<?> source, Producer<?> index) {
		if (shape(index).getTotalSize() != shape.getTotalSize()) {
			throw new IllegalArgumentException(shape(index) + " indices for " + shape);
		}

		return new CollectionComputation("gather", shape, (in, args) -> {
			PackedCollection result = new PackedCollection(shape);
			for (int i = 0; i < shape.getTotalSize(); i++) {
				result.set(i, in[0].toDouble((int) Math.floor(in[1].toDouble(i))));
			}
			return result;
		}, List.of(source, index));
	}

	/** A new collection of shape [values.length] holding the given values. */
	default PackedCollection pack(double... values) {
		PackedCollection result = new PackedCollection(values.length);
		if (values.length > 0) result.setMem(0, values);
		return result;
	}

	/** A producer that reads the given collection, as it is when evaluated. */
	default CollectionProducer<PackedCollection> cp(PackedCollection value) {
		return new CollectionProvider(value);
	}

	/** A producer of the given collection itself, as a destination or an input. */
	default Producer<PackedCollection> p(PackedCollection value) {
		return cp(value);
	}

	/** The argument at {@code index} of the evaluation, which must have the given shape. */
	default CollectionProducer<PackedCollection> v(TraversalPolicy shape, int index) {
		return new CollectionComputation("argument" + index, shape, (in, args) -> {
			if (index >= args.length || !(args[index] instanceof PackedCollection)) {
				throw new IllegalArgumentException("Argument " + index + " is not a collection");
			}

			return (PackedCollection) args[index];
		}, List.of());
	}

	/** The whole numbers from {@code from} up to but not including {@code to}. */
	default CollectionProducer<PackedCollection> integers(int from, int to) {
		double[] values = new double[Math.max(0, to - from)];
		for (int i = 0; i < values.length; i++) values[i] = from + i;
		return c(shape(values.length), values);
	}

	/**
	 * An assignment that, each time its runnable runs, evaluates {@code value} and copies it
	 * into the collection that {@code destination} gives.
	 */
	default Supplier<Runnable> a(String name, Producer<?> destination, Producer<?> value) {
		return new Assignment<>(name, destination, value);
	}

	/** The elementwise sum. */
	default CollectionProducer<PackedCollection> add(Producer<?> a, Producer<?> b) {
		return CollectionComputation.elementwise("add", x -> x[0] + x[1], a, b);
	}

	/** The elementwise difference. */
	default CollectionProducer<PackedCollection> subtract(Producer<?> a, Producer<?> b) {
		return CollectionComputation.elementwise("subtract", x -> x[0] - x[1], a, b);
	}

	/** The elementwise product. */
	default CollectionProducer<PackedCollection> multiply(Producer<?> a, Producer<?> b) {
		return CollectionComputation.elementwise("multiply", x -> x[0] * x[1], a, b);
	}

	/** The elementwise quotient. */
	default CollectionProducer<PackedCollection> divide(Producer<?> a, Producer<?> b) {
		return CollectionComputation.elementwise("divide", x -> x[0] / x[1], a, b);
	}

	/** The elementwise power. */
	default CollectionProducer<PackedCollection> pow(Producer<?> base, Producer<?> exponent) {
		return CollectionComputation.elementwise("pow", x -> Math.pow(x[0], x[1]), base, exponent);
	}

	/** The elementwise remainder, with the sign of the divisor: -1 mod 4 is 3. */
	default CollectionProducer<PackedCollection> mod(Producer<?> a, Producer<?> divisor) {
		return CollectionComputation.elementwise("mod", x -> x[0] - x[1] * Math.floor(x[0] / x[1]), a, divisor);
	}

	/** The elementwise smaller of two values. */
	default CollectionProducer<PackedCollection> min(Producer<?> a, Producer<?> b) {
		return CollectionComputation.elementwise("min", x -> Math.min(x[0], x[1]), a, b);
	}

	/** The elementwise larger of two values. */
	default CollectionProducer<PackedCollection> max(Producer<?> a, Producer<?> b) {
		return CollectionComputation.elementwise("max", x -> Math.max(x[0], x[1]), a, b);
	}

	/** The negation of every element. */
	default CollectionProducer<PackedCollection> minus(Producer<?> a) { return map("minus", a, v -> -v); }

	/** The square of every element. */
	default CollectionProducer<PackedCollection> sq(Producer<?> a) { return map("sq", a, v -> v * v); }

	/** The square root of every element. */
	default CollectionProducer<PackedCollection> sqrt(Producer<?> a) { return map("sqrt", a, Math::sqrt); }

	/** The absolute value of every element. */
	default CollectionProducer<PackedCollection> abs(Producer<?> a) { return map("abs", a, Math::abs); }

	/** The exponential of every element. */
	default CollectionProducer<PackedCollection> exp(Producer<?> a) { return map("exp", a, Math::exp); }

	/** The natural logarithm of every element. */
	default CollectionProducer<PackedCollection> log(Producer<?> a) { return map("log", a, Math::log); }

	/** Every element rounded down. */
	default CollectionProducer<PackedCollection> floor(Producer<?> a) { return map("floor", a, Math::floor); }

	/** Every element clamped to {@code [min, max]}. */
	default CollectionProducer<PackedCollection> bound(Producer<?> a, double min, double max) {
		return map("bound", a, v -> Math.max(min, Math.min(max, v)));
	}

	private CollectionProducer<PackedCollection> map(String name, Producer<?> a, DoubleUnaryOperator op) {
		return CollectionComputation.elementwise(name, x -> op.applyAsDouble(x[0]), a);
	}

	/** 1 where {@code a > b}, 0 elsewhere. */
	default CollectionProducer<PackedCollection> greaterThan(Producer<?> a, Producer<?> b) {
		return greaterThan(a, b, c(1.0), c(0.0));
	}

	/** {@code a > b ? trueValue : falseValue}, elementwise. */
	default CollectionProducer<PackedCollection> greaterThan(Producer<?> a, Producer<?> b,
															 Producer<?> trueValue, Producer<?> falseValue) {
		return greaterThan(a, b, trueValue, falseValue, false);
	}

	/** {@code a > b ? trueValue : falseValue}, or {@code >=} when {@code includeEqual}, elementwise. */
	default CollectionProducer<PackedCollection> greaterThan(Producer<?> a, Producer<?> b,
															 Producer<?> trueValue, Producer<?> falseValue,
															 boolean includeEqual) {
		return CollectionComputation.elementwise("greaterThan",
				x -> (x[0] > x[1] || (includeEqual && x[0] == x[1])) ? x[2] : x[3],
				a, b, trueValue, falseValue);
	}

	/** 1 where {@code a < b}, 0 elsewhere. */
	default CollectionProducer<PackedCollection> lessThan(Producer<?> a, Producer<?> b) {
		return lessThan(a, b, c(1.0), c(0.0));
	}

	/** {@code a < b ? trueValue : falseValue}, elementwise. */
	default CollectionProducer<PackedCollection> lessThan(Producer<?> a, Producer<?> b,
														  Producer<?> trueValue, Producer<?> falseValue) {
		return lessThan(a, b, trueValue, falseValue, false);
	}

	/** {@code a < b ? trueValue : falseValue}, or {@code <=} when {@code includeEqual}, elementwise. */
	default CollectionProducer<PackedCollection> lessThan(Producer<?> a, Producer<?> b,
														  Producer<?> trueValue, Producer<?> falseValue,
														  boolean includeEqual) {
		return greaterThan(b, a, trueValue, falseValue, includeEqual);
	}

	/** The same values with another shape of the same total size. */
	default CollectionProducer<PackedCollection> reshape(TraversalPolicy shape, Producer<?> producer) {
		if (shape.getTotalSize() != shape(producer).getTotalSize()) {
			throw new IllegalArgumentException("Cannot reshape " + shape(producer) + " to " + shape);
		}

		return new CollectionComputation("reshape", shape, (in, args) -> in[0].reshape(shape), List.of(producer));
	}

	/**
	 * The window of the given shape whose first element is at {@code position} in the source;
	 * the window has the source's number of axes and must lie inside it.
	 */
	default CollectionProducer<PackedCollection> subset(TraversalPolicy shape, Producer<?> source, int... position) {
		TraversalPolicy from = shape(source);
		if (shape.getDimensions() != from.getDimensions() || position.length != from.getDimensions()) {
			throw new IllegalArgumentException("A window " + shape + " at " + Arrays.toString(position)
					+ " must have the axes of " + from);
		}

		for (int k = 0; k < position.length; k++) {
			if (position[k] < 0 || position[k] + shape.length(k) > from.length(k)) {
				throw new IllegalArgumentException("The window " + shape + " at " + Arrays.toString(position)
						+ " is outside " + from);
			}
		}

		TraversalPolicy out = shape.extentShape();
		return new CollectionComputation("subset", out, (in, args) -> {
			PackedCollection result = new PackedCollection(out);
			int[] at = new int[position.length];
			for (int i = 0; i < out.getTotalSize(); i++) {
				int[] p = out.position(i);
				for (int k = 0; k < at.length; k++) at[k] = p[k] + position[k];
				result.set(i, in[0].toDouble(from.index(at)));
			}
			return result;
		}, List.of(source));
	}

	/** The {@code length} cells of {@code axis} from {@code start}, with every other axis whole. */
	default CollectionProducer<PackedCollection> slice(int axis, int start, int length, Producer<?> source) {
		int[] dims = shape(source).extent();
		int[] position = new int[dims.length];
		dims[axis] = length;
		position[axis] = start;
		return subset(new TraversalPolicy(dims), source, position);
	}

	/** The inputs joined along {@code axis}; every other axis must agree. */
	default CollectionProducer<PackedCollection> concat(int axis, Producer<?>... inputs) {
		int[] dims = shape(inputs[0]).extent();
		int total = 0;
		for (Producer<?> input : inputs) {
			int[] d = shape(input).extent();
			d[axis] = dims[axis];
			if (!Arrays.equals(d, dims)) {
				throw new IllegalArgumentException("Cannot concatenate " + shape(input)
						+ " with " + shape(inputs[0]) + " along axis " + axis);
			}

			total += shape(input).length(axis);
		}

		dims[axis] = total;
		TraversalPolicy out = new TraversalPolicy(dims);
		int outer = 1;
		for (int k = 0; k < axis; k++) outer *= dims[k];
		int outerCount = outer;

		return new CollectionComputation("concat", out, (in, args) -> {
			PackedCollection result = new PackedCollection(out);
			int at = 0;
			for (int o = 0; o < outerCount; o++) {
				for (PackedCollection value : in) {
					int block = value.getMemLength() / outerCount;
					result.setFrom(at, value, o * block, block);
					at += block;
				}
			}
			return result;
		}, Arrays.asList(inputs));
	}

	/** The whole input repeated {@code n} times along a new leading axis. */
	default CollectionProducer<PackedCollection> repeat(int n, Producer<?> producer) {
		return repeat(0, n, producer);
	}

	/**
	 * Each block of the axes from {@code axis} on repeated {@code n} times, along a new axis of
	 * length {@code n} inserted at {@code axis}: {@code [2, 1]} repeated 3 times at axis 1 is
	 * {@code [2, 3, 1]}.
	 */
	default CollectionProducer<PackedCollection> repeat(int axis, int n, Producer<?> producer) {
		TraversalPolicy from = shape(producer);
		int[] in = from.extent();
		if (axis < 0 || axis > in.length) {
			throw new IllegalArgumentException("Axis " + axis + " of " + from);
		}

		int[] dims = new int[in.length + 1];
		System.arraycopy(in, 0, dims, 0, axis);
		dims[axis] = n;
		System.arraycopy(in, axis, dims, axis + 1, in.length - axis);
		TraversalPolicy out = new TraversalPolicy(dims);
		int block = from.traverse(axis).getSize();

		return new CollectionComputation("repeat", out, (values, args) -> {
			PackedCollection result = new PackedCollection(out);
			int at = 0;
			for (int start = 0; start < from.getTotalSize(); start += block) {
				for (int r = 0; r < n; r++) {
					result.setFrom(at, values[0], start, block);
					at += block;
				}
			}
			return result;
		}, List.of(producer));
	}

	/** The values of the input repeated in order until they fill the given shape. */
	default CollectionProducer<PackedCollection> repeatItems(TraversalPolicy shape, Producer<?> producer) {
		int size = shape(producer).getTotalSize();
		if (size == 0 || shape.getTotalSize() % size != 0) {
			throw new IllegalArgumentException("Cannot repeat " + shape(producer) + " to fill " + shape);
		}

		return new CollectionComputation("repeatItems", shape.extentShape(), (in, args) -> {
			PackedCollection result = new PackedCollection(shape.extentShape());
			result.fill(in[0].toArray());
			return result;
		}, List.of(producer));
	}

	/** The axes of the input in the given order: axis {@code i} of the result is {@code order[i]}. */
	default CollectionProducer<PackedCollection> permute(Producer<?> producer, int... order) {
		TraversalPolicy from = shape(producer);
		int d = from.getDimensions();
		if (!Arrays.equals(Arrays.stream(order).sorted().toArray(), IntStream.range(0, d).toArray())) {
			throw new IllegalArgumentException(Arrays.toString(order) + " is not an order of the axes of " + from);
		}

		int[] dims = new int[d];
		for (int i = 0; i < d; i++) dims[i] = from.length(order[i]);
		TraversalPolicy out = new TraversalPolicy(dims);

		return new CollectionComputation("permute", out, (in, args) -> {
			PackedCollection result = new PackedCollection(out);
			int[] source = new int[d];
			for (int i = 0; i < out.getTotalSize(); i++) {
				int[] p = out.position(i);
				for (int k = 0; k < d; k++) source[order[k]] = p[k];
				result.set(i, in[0].toDouble(from.index(source)));
			}
			return result;
		}, List.of(producer));
	}

	/** The sum of every element of the input, as one value. */
	default CollectionProducer<PackedCollection> sum(Producer<?> producer) {
		return sum(0, producer);
	}

	/** The sum of each block of the axes from {@code axis} on: {@code [2, 3]} at axis 1 gives {@code [2, 1]}. */
	default CollectionProducer<PackedCollection> sum(int axis, Producer<?> producer) {
		return reduce("sum", axis, producer, 0.0, Double::sum);
	}

	/** The mean of each block of the axes from {@code axis} on. */
	default CollectionProducer<PackedCollection> mean(int axis, Producer<?> producer) {
		int size = shape(producer).traverse(axis).getSize();
		return sum(axis, producer).divide(c((double) size));
	}

	/** The largest element of the input, as one value. */
	default CollectionProducer<PackedCollection> max(Producer<?> producer) {
		return reduce("max", 0, producer, Double.NEGATIVE_INFINITY, Math::max);
	}

	/** The smallest element of each block of the axes from {@code axis} on. */
	default CollectionProducer<PackedCollection> min(int axis, Producer<?> producer) {
		return reduce("min", axis, producer, Double.POSITIVE_INFINITY, Math::min);
	}

	private CollectionProducer<PackedCollection> reduce(String name, int axis, Producer<?> producer,
														double initial, DoubleBinaryOperator op) {
		TraversalPolicy from = shape(producer);
		if (axis < 0 || axis > from.getDimensions()) {
			throw new IllegalArgumentException("Axis " + axis + " of " + from);
		}

		int[] dims = Arrays.copyOf(from.extent(), axis + 1);
		dims[axis] = 1;
		TraversalPolicy out = new TraversalPolicy(dims);
		int block = from.traverse(axis).getSize();

		return new CollectionComputation(name, out, (in, args) -> {
			PackedCollection result = new PackedCollection(out);
			double[] values = in[0].toArray();
			for (int i = 0; i < out.getTotalSize(); i++) {
				double r = initial;
				for (int j = 0; j < block; j++) r = op.applyAsDouble(r, values[i * block + j]);
				result.set(i, r);
			}
			return result;
		}, List.of(producer));
	}

	/** The shared instance of these features. */
	static CollectionFeatures getInstance() {
		return Instance.FEATURES;
	}

	/** Holds the shared instance. */
	final class Instance {
		private static final CollectionFeatures FEATURES = new CollectionFeatures() { };

		private Instance() { }
	}
}
