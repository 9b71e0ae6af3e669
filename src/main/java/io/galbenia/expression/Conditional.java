/*
 * A choice between two expressions by a condition: the value of the first when the condition is
 * true (non-zero), of the second otherwise. Only the chosen branch is evaluated.
 */
package io.galbenia.expression;

import io.galbenia.sequence.IndexValues;

import java.util.List;

/**
 * {@code condition ? positive : negative}.
 *
 * @param <T> the type of the value
 */
public class Conditional<T> extends Expression<T> {
	@SuppressWarnings("unchecked")
	private Conditional(Expression<?> condition, Expression<?> positive, Expression<?> negative) {
		super((Class<T>) (positive.isInteger() && negative.isInteger() ? Integer.class : Double.class),
				condition, positive, negative);
	}

	/**
	 * {@code condition ? positive : negative}.
	 */
	public static <T> Conditional<T> of(Expression<?> condition, Expression<?> positive, Expression<?> negative) {
		return new Conditional<>(condition, positive, negative);
	}

	@Override
	public Number computeValue(IndexValues values) {
		List<Expression<?>> c = getChildren();
		return c.get(c.get(0).evaluate(values) != 0 ? 1 : 2).computeValue(values);
	}

	@Override
	protected Expression<T> generate(List<Expression<?>> children) {
		return new Conditional<>(children.get(0), children.get(1), children.get(2));
	}
}
