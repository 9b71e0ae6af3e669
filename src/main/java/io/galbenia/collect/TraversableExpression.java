/*
 * Something whose elements can be read as expressions of an index.
 */
package io.galbenia.collect;

import io.galbenia.expression.Expression;

/**
 * Elements addressed by index expressions.
 *
 * @param <T> the type of the elements
 */
public interface TraversableExpression<T> {
	/** The element at the given index. */
	Expression<T> getValueAt(Expression<?> index);
}
