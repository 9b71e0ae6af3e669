/*
 * An assignment of an expression's value to the location another expression refers to.
 */
package io.galbenia.code;

import io.galbenia.expression.Expression;
import io.galbenia.sequence.IndexValues;

/**
 * {@code destination = value}.
 *
 * @param <T> the type of the destination
 */
public class ExpressionAssignment<T> {
	private final Expression<T> destination;
	private final Expression<?> value;

	/**
	 * The assignment of {@code value} to {@code destination}.
	 */
	public ExpressionAssignment(Expression<T> destination, Expression<?> value) {
		this.destination = destination;
		this.value = value;
	}

	/** The location assigned. */
	public Expression<T> getDestination() { return destination; }

	/** The value assigned. */
	public Expression<?> getExpression() { return value; }

	/** Evaluates the value and writes it. */
	public void run(IndexValues values) {
		destination.store(values, value.computeValue(values));
	}
}
