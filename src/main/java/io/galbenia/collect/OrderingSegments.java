/*
 * The row segments of a sparse ordering, as expressions: segment k holds the stored entries from
 * start(k) for length(k) entries; member s lies at column offset(s) and its value is stored at
 * position(s).
 */
package io.galbenia.collect;

import io.galbenia.expression.Expression;

/**
 * Row segments of a sparse layout.
 */
public interface OrderingSegments {
	/** The first member of the given segment. */
	Expression<?> start(Expression<?> segment);

	/** How many members the given segment has. */
	Expression<?> length(Expression<?> segment);

	/** The column of the given member. */
	Expression<?> offset(Expression<?> member);

	/** Where the value of the given member is stored. */
	Expression<?> position(Expression<?> member);
}
