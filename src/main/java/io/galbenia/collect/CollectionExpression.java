/*
 * The elements of a collection of a known shape, each given as an expression of its index.
 */
package io.galbenia.collect;

import io.galbenia.expression.Expression;

import java.util.function.Function;

/**
 * A shaped collection of element expressions.
 */
public interface CollectionExpression extends TraversableExpression<Double>, Shape<CollectionExpression> {
	/**
	 * The collection of the given shape whose element at each index is {@code element} applied to
	 * that index.
	 */
	@SuppressWarnings("unchecked")
	static CollectionExpression create(TraversalPolicy shape, Function<Expression<?>, Expression<?>> element) {
		return new CollectionExpression() {
			@Override
			public TraversalPolicy getShape() { return shape; }

			@Override
			public Expression<Double> getValueAt(Expression<?> index) {
				return (Expression<Double>) element.apply(index);
			}
		};
	}
}
