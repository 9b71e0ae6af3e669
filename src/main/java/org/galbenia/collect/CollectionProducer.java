/*
 * A deferred computation of a PackedCollection with a known shape, and the chained operations
 * that build further computations from it. Each operation returns a new producer; nothing is
 * computed until evaluate() is called.
 */
package org.galbenia.collect;

import io.galbenia.collect.Shape;
import io.galbenia.collect.TraversalPolicy;
import io.galbenia.compute.Process;
import io.galbenia.relation.Evaluable;
import io.galbenia.relation.Producer;

import org.galbenia.calculus.ReduceAxis;

/**
 * A {@link Producer} of a shaped collection.
 *
 * @param <T> the type of collection produced
 */
public interface CollectionProducer<T extends PackedCollection>
		extends Producer<T>, Shape<CollectionProducer<T>>, Process<Process<?, ?>, Evaluable<? extends T>> {

	@Override
	Evaluable<T> get();

	/** Computes the value of this producer. */
	default T evaluate(Object... args) {
		return get().evaluate(args);
	}

	/** The elementwise sum with another collection, broadcast to a common shape. */
	default CollectionProducer<PackedCollection> add(Producer<?> other) { return f().add(this, other); }

	/** This collection plus a constant. */
	default CollectionProducer<PackedCollection> add(double value) { return f().add(this, f().c(value)); }

	/** The elementwise difference with another collection. */
	default CollectionProducer<PackedCollection> subtract(Producer<?> other) { return f().subtract(this, other); }

	/** This collection minus a constant. */
	default CollectionProducer<PackedCollection> subtract(double value) { return f().subtract(this, f().c(value)); }

	/** The elementwise product with another collection. */
	default CollectionProducer<PackedCollection> multiply(Producer<?> other) { return f().multiply(this, other); }

	/** This collection times a constant. */
	default CollectionProducer<PackedCollection> multiply(double value) { return f().multiply(this, f().c(value)); }

	/** The elementwise quotient by another collection. */
	default CollectionProducer<PackedCollection> divide(Producer<?> other) { return f().divide(this, other); }

	/** This collection divided by a constant. */
	default CollectionProducer<PackedCollection> divide(double value) { return f().divide(this, f().c(value)); }

	/** The elementwise power. */
	default CollectionProducer<PackedCollection> pow(Producer<?> exponent) { return f().pow(this, exponent); }

	/** The elementwise power by a constant exponent. */
	default CollectionProducer<PackedCollection> pow(double exponent) { return f().pow(this, f().c(exponent)); }

	/** The elementwise remainder, with the sign of the divisor. */
	default CollectionProducer<PackedCollection> mod(Producer<?> divisor) { return f().mod(this, divisor); }

	/** The elementwise remainder by a constant. */
	default CollectionProducer<PackedCollection> mod(double divisor) { return f().mod(this, f().c(divisor)); }

	/** The negation of every element. */
	default CollectionProducer<PackedCollection> minus() { return f().minus(this); }

	/** The square of every element. */
	default CollectionProducer<PackedCollection> sq() { return f().sq(this); }

	/** The square root of every element. */
	default CollectionProducer<PackedCollection> sqrt() { return f().sqrt(this); }

	/** The absolute value of every element. */
	default CollectionProducer<PackedCollection> abs() { return f().abs(this); }

	/** The exponential of every element. */
	default CollectionProducer<PackedCollection> exp() { return f().exp(this); }

	/** The natural logarithm of every element. */
	default CollectionProducer<PackedCollection> log() { return f().log(this); }

	/** The same values with the given shape. */
	default CollectionProducer<PackedCollection> reshape(TraversalPolicy shape) { return f().reshape(shape, this); }

	/** The same values with the given dimensions. */
	default CollectionProducer<PackedCollection> reshape(int... dims) { return reshape(new TraversalPolicy(dims)); }

	/** The whole collection repeated {@code n} times along a new leading axis. */
	default CollectionProducer<PackedCollection> repeat(int n) { return f().repeat(n, this); }

	/** Each block of the axes from {@code axis} on, repeated {@code n} times along a new axis there. */
	default CollectionProducer<PackedCollection> repeat(int axis, int n) { return f().repeat(axis, n, this); }

	/** The sum of every element, as one value. */
	default CollectionProducer<PackedCollection> sum() { return f().sum(this); }

	/** The sum of each block of the axes from {@code axis} on. */
	default CollectionProducer<PackedCollection> sum(int axis) { return f().sum(axis, this); }

	/** The mean of each block of the axes from {@code axis} on. */
	default CollectionProducer<PackedCollection> mean(int axis) { return f().mean(axis, this); }

	/** The largest element, as one value. */
	default CollectionProducer<PackedCollection> max() { return f().max(this); }

	/** The smallest element of each block of the axes from {@code axis} on. */
	default CollectionProducer<PackedCollection> min(int axis) { return f().min(axis, this); }

	/** The block of the given shape starting at the given position of this collection. */
	default CollectionProducer<PackedCollection> subset(TraversalPolicy shape, int... position) {
		return f().subset(shape, this, position);
	}

	/** The axes in the given order. */
	default CollectionProducer<PackedCollection> permute(int... order) { return f().permute(this, order); }

	/**
	 * Writes the values of this collection, in order, into the destination, which must hold as
	 * many values; the result is the destination.
	 */
	default CollectionProducer<PackedCollection> into(PackedCollection destination) {
		return new org.galbenia.collect.computations.CollectionComputation("into", destination.getShape(),
				(inputs, args) -> {
					if (inputs[0].getMemLength() != destination.getMemLength()) {
						throw new IllegalArgumentException(inputs[0].getShape() + " does not fit in " + destination.getShape());
					}
					destination.setMem(0, inputs[0].toArray());
					return destination;
				}, java.util.List.of(this));
	}

	/** The last two axes swapped. */
	default CollectionProducer<PackedCollection> transpose() {
		int d = getShape().getDimensions();
		if (d < 2) throw new IllegalArgumentException("Cannot transpose " + getShape());
		int[] order = new int[d];
		for (int i = 0; i < d; i++) order[i] = i;
		order[d - 2] = d - 1;
		order[d - 1] = d - 2;
		return permute(order);
	}

	/**
	 * The derivative of this collection with respect to the target, in the given direction: with
	 * {@link ReduceAxis#OUT} the weight (an upstream gradient of this output; ones when null) times
	 * the Jacobian, shaped like the target; with {@link ReduceAxis#IN} the Jacobian times the
	 * weight (a tangent of the target; ones when null), shaped like this output; with
	 * {@link ReduceAxis#NONE} the Jacobian itself. This producer being the target gives the
	 * identity and not depending on it gives zeros; other derivatives need a closed form from
	 * the computation.
	 *
	 * @throws UnsupportedOperationException when no closed form is known
	 */
	default CollectionProducer<PackedCollection> delta(Producer<?> target, ReduceAxis axis, Producer<?> weight) {
		CollectionFeatures f = f();
		TraversalPolicy out = getShape();
		TraversalPolicy in = f.shape(target);

		if (refersTo(target)) {
			if (axis == ReduceAxis.NONE) {
				int n = out.getTotalSize();
				return f.greaterThan(f.c(f.integers(0, n).reshape(n, 1)), f.integers(0, n).reshape(1, n),
						f.c(0.0), f.lessThan(f.integers(0, n).reshape(n, 1), f.integers(0, n).reshape(1, n), f.c(0.0), f.c(1.0)));
			}

			TraversalPolicy shape = axis == ReduceAxis.OUT ? in : out;
			return weight == null ? f.constant(shape, 1.0) : f.reshape(shape, weight);
		}

		if (cannotMatch(target)) {
			return f.zeros(axis == ReduceAxis.OUT ? in : axis == ReduceAxis.IN ? out
					: f.shape(out.getTotalSize(), in.getTotalSize()));
		}

		throw new UnsupportedOperationException("No derivative of " + this + " with respect to " + target);
	}

	private static CollectionFeatures f() {
		return CollectionFeatures.getInstance();
	}
}
