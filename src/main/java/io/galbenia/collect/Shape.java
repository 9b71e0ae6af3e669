/*
 * Something that has a TraversalPolicy, and the helpers that read the shape of an object that may
 * or may not have one.
 */
package io.galbenia.collect;

/**
 * An object with a {@link TraversalPolicy}.
 *
 * @param <T> the type that reshaping gives
 */
public interface Shape<T> {
	/** The shape of this object. */
	TraversalPolicy getShape();

	/** The element ordering of this object's shape, or null for none. */
	default TraversalOrdering getOrdering() {
		return getShape().getOrder();
	}

	/**
	 * The given object as a {@link Shape}, or null when it has none.
	 */
	static Shape<?> shapeOf(Object o) {
		return o instanceof Shape ? (Shape<?>) o : null;
	}

	/**
	 * The shape of the given object.
	 *
	 * @param name what needs the shape, for the error message
	 * @throws IllegalArgumentException if the object has no shape
	 */
	static TraversalPolicy requireShape(String name, Object o) {
		Shape<?> shape = shapeOf(o);
		if (shape == null) {
			throw new IllegalArgumentException(name + " requires a value with a shape, not " + o);
		}

		return shape.getShape();
	}
}
