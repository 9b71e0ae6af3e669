package org.galbenia.algebra;

import io.galbenia.relation.Producer;

import org.galbenia.collect.PackedCollection;

/**
 * A representation of a gradient field, which maps spatial positions
 * to normal directions via {@link #getNormalAt(Producer)}.
 *
 * @param <T>  Component type.
 */
public interface Gradient<T> extends Differentiable<T> {

	/**
	 * Return the normal direction at the given spatial position.
	 *
	 * @param spatialPosition  Producer yielding the spatial position at which to evaluate the gradient.
	 * @return  Producer yielding the normal direction.
	 */
	Producer<PackedCollection> getNormalAt(Producer<PackedCollection> spatialPosition);
}
