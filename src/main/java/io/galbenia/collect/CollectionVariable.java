/*
 * An array argument of a kernel that stands for a collection of a known shape.
 */
package io.galbenia.collect;

import io.galbenia.scope.ArrayVariable;

/**
 * An array variable with a shape.
 *
 * @param <T> the type of the elements
 */
public class CollectionVariable<T> extends ArrayVariable<T> implements Shape<CollectionVariable<T>> {
	private final TraversalPolicy shape;

	/**
	 * A variable of the given name, element type and shape.
	 */
	public CollectionVariable(String name, Class<T> type, TraversalPolicy shape) {
		super(name, type);
		this.shape = shape;
	}

	@Override
	public TraversalPolicy getShape() { return shape; }
}
