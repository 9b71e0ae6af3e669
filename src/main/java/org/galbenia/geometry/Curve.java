/*
 * A field over space that has a value and a gradient at every position.
 */
package org.galbenia.geometry;

import io.galbenia.relation.Producer;

import org.galbenia.algebra.Gradient;
import org.galbenia.collect.PackedCollection;

/**
 * A field with a value at every position.
 *
 * @param <T> the type of the value
 */
public interface Curve<T> extends Gradient<T> {
	/**
	 * The value of the field at the given position.
	 */
	Producer<T> getValueAt(Producer<PackedCollection> position);
}
