/*
 * A reordering of the elements of a shape. Index expressions map the position of an element in
 * traversal order to where it is stored. An ordering of a matrix may also describe a sparse layout:
 * the segments that group its stored entries by row, the row of each entry, and its transpose.
 * These come as expressions, so kernels can read them; an ordering whose tables live in memory is
 * bound to a kernel's arguments before use.
 */
package io.galbenia.collect;

import io.galbenia.code.ArgumentProvider;
import io.galbenia.expression.Expression;

import java.util.Optional;
import java.util.OptionalInt;

/**
 * Maps traversal positions to stored positions.
 */
public interface TraversalOrdering {
	/** The stored position of the element at the given traversal position. */
	Expression<Integer> indexOf(Expression<?> index);

	/** How many entries the ordering holds, when it holds a fixed number. */
	default OptionalInt getLength() { return OptionalInt.empty(); }

	/**
	 * The segments that group the stored entries by row, for a matrix with the given number of
	 * columns, when the ordering has them.
	 */
	default Optional<OrderingSegments> segments(int columns) { return Optional.empty(); }

	/**
	 * The ordering that gives, for each stored entry, the row segment it belongs to, when the
	 * ordering has one.
	 */
	default Optional<TraversalOrdering> memberSegments(int columns) { return Optional.empty(); }

	/** The ordering of the transposed {@code columns x rows} matrix, when it can be formed. */
	default Optional<TraversalOrdering> transpose(int rows, int columns) { return Optional.empty(); }

	/** This ordering with its tables read through the given kernel arguments. */
	default TraversalOrdering bind(ArgumentProvider provider) { return this; }

	/** How many kernel arguments the tables of this ordering need. */
	default int getArgumentCount() { return 0; }

	/** A text identifying this ordering for caches, or null when there is none. */
	default String signature() { return null; }
}
