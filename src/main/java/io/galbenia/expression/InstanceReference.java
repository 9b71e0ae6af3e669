/*
 * A reference to a variable, or to one element of an array variable at an index expression. Its
 * value is read, and assignments to it are written, when a scope runs.
 */
package io.galbenia.expression;

import io.galbenia.scope.ArrayVariable;
import io.galbenia.scope.Variable;
import io.galbenia.sequence.IndexValues;

import java.util.List;
import java.util.Objects;

/**
 * A reference to the value of a {@link Variable}, or to an element of an {@link ArrayVariable}.
 *
 * @param <T> the type of the value
 */
public class InstanceReference<T> extends Expression<T> {
	private final Variable<T> referent;

	/**
	 * A reference to the value of the given variable.
	 */
	public InstanceReference(Variable<T> referent) {
		super(referent.getType());
		this.referent = referent;
	}

	/**
	 * A reference to the element at {@code index} of the given array.
	 */
	public InstanceReference(ArrayVariable<T> referent, Expression<?> index) {
		super(referent.getType(), index);
		this.referent = referent;
	}

	/** The referenced variable. */
	public Variable<T> getReferent() { return referent; }

	private int position(IndexValues values) {
		return (int) getChildren().get(0).evaluate(values);
	}

	@Override
	public Number computeValue(IndexValues values) {
		if (getChildren().isEmpty()) {
			return typed(getType(), values.getIndex(referent.getName()).doubleValue());
		}

		return ((ArrayVariable<T>) referent).read(position(values));
	}

	@Override
	public boolean isValue(IndexValues values) {
		return getChildren().isEmpty() ? values.containsIndex(referent.getName()) : super.isValue(values);
	}

	@Override
	public void store(IndexValues values, Number value) {
		if (getChildren().isEmpty()) {
			values.put(referent.getName(), typed(getType(), value.doubleValue()));
		} else {
			((ArrayVariable<T>) referent).write(position(values), value.doubleValue());
		}
	}

	@Override
	protected Expression<T> generate(List<Expression<?>> children) {
		return children.isEmpty() ? this : new InstanceReference<>((ArrayVariable<T>) referent, children.get(0));
	}

	@Override
	public boolean compare(Expression e) {
		return super.compare(e) && ((InstanceReference<?>) e).referent == referent;
	}

	@Override
	protected int nodeHash() { return Objects.hashCode(referent.getName()); }

	@Override
	public String toString() {
		return referent.getName() + (getChildren().isEmpty() ? "" : "[" + getChildren().get(0) + "]");
	}
}
