/*
 * A loop of kernel statements: the index starts at 0 and advances by the interval after each
 * pass, while the condition, evaluated before every pass, holds.
 */
package io.galbenia.scope;

import io.galbenia.expression.Expression;
import io.galbenia.expression.IntegerConstant;
import io.galbenia.sequence.IndexValues;

/**
 * A scope repeated over an index.
 *
 * @param <T> the type of value the scope computes
 */
public class Repeated<T> extends Scope<T> {
	private Variable<?> index;
	private Expression<?> condition;
	private Expression<?> interval = new IntegerConstant(1);

	/** A loop whose index and condition are set later. */
	public Repeated() { }

	/** A loop over the given index while the condition holds. */
	public Repeated(Variable<?> index, Expression<?> condition) {
		this.index = index;
		this.condition = condition;
	}

	/** Sets the index of the loop. */
	public void setIndex(Variable<?> index) { this.index = index; }

	/** Sets the condition checked before each pass. */
	public void setCondition(Expression<?> condition) { this.condition = condition; }

	/** Sets the step of the index after each pass. */
	public void setInterval(Expression<?> interval) { this.interval = interval; }

	@Override
	public void run(IndexValues values) {
		if (index == null || condition == null) throw new IllegalStateException("A loop needs an index and a condition");
		long i = 0;
		values.put(index.getName(), i);
		while (condition.evaluate(values) != 0) {
			super.run(values);
			i += (long) interval.evaluate(values);
			values.put(index.getName(), i);
		}
	}
}
