/*
 * Operations on vectors: building a vector from three components, and scaling vectors to unit
 * length.
 */
package org.galbenia.algebra;

import io.galbenia.relation.Producer;

import org.galbenia.collect.CollectionFeatures;
import org.galbenia.collect.CollectionProducer;
import org.galbenia.collect.PackedCollection;

/**
 * Factory methods for vector computations.
 */
public interface VectorFeatures extends CollectionFeatures {
	/** The constant vector (x, y, z). */
	default CollectionProducer<PackedCollection> vector(double x, double y, double z) {
		return c(x, y, z);
	}

	/** The vector of three single values. */
	default CollectionProducer<PackedCollection> vector(Producer<?> x, Producer<?> y, Producer<?> z) {
		return concat(0, reshape(shape(1), x), reshape(shape(1), y), reshape(shape(1), z));
	}

	/**
	 * The input divided by its length, taken over the last axis, so that each vector of a batch
	 * is scaled on its own.
	 */
	default CollectionProducer<PackedCollection> normalize(Producer<?> vector) {
		int d = shape(vector).getDimensions();
		CollectionProducer<PackedCollection> length = sum(d - 1, sq(vector)).sqrt();
		return divide(vector, length);
	}
}
