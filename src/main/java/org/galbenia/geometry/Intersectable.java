package org.galbenia.geometry;

import io.galbenia.code.Operator;
import io.galbenia.relation.Producer;

import java.util.function.Supplier;

/**
 * Supplies an operator for this object, and reports ray intersections as a continuous field.
 */
public interface Intersectable<T> extends Supplier<Operator<T>> {
	/**
	 * Given a ray represented by a collection producing at least 6 values,
	 * returns a {@link ContinuousField} that produces a scalar value describing
	 * the point of intersection between the ray and this object. If there
	 * is no intersection, the {@link ContinuousField} will have a value of
	 * {@link Double#POSITIVE_INFINITY}.
	 * The implementation is expected to provide the normal of the surface at the
	 * point of intersection as well.
	 */
	ContinuousField intersectAt(Producer<?> ray);

	/**
	 * Operator holding the result expected for this object.
	 */
	Operator<T> expect();
}
