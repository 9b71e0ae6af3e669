/*
 * A named value of an expression, such as an index or a declared variable, whose value is looked
 * up by name when the expression is evaluated, and which can be assigned.
 */
package io.galbenia.expression;

import io.galbenia.sequence.IndexValues;

import java.util.Objects;

/**
 * A reference to a named value.
 *
 * @param <T> the type of the value
 */
public class StaticReference<T> extends Expression<T> {
	private final String name;

	/**
	 * A reference to the value of the given name and type.
	 */
	public StaticReference(Class<T> type, String name) {
		super(type);
		this.name = name;
	}

	/** The name of the referenced value. */
	public String getName() { return name; }

	@Override
	public Number computeValue(IndexValues values) {
		return typed(getType(), values.getIndex(name).doubleValue());
	}

	@Override
	public boolean isValue(IndexValues values) {
		return values.containsIndex(name);
	}

	@Override
	public void store(IndexValues values, Number value) {
		values.put(name, typed(getType(), value.doubleValue()));
	}

	@Override
	public boolean compare(Expression e) {
		return e != null && e.getClass() == getClass() && Objects.equals(name, ((StaticReference<?>) e).name);
	}

	@Override
	protected int nodeHash() { return Objects.hashCode(name); }

	@Override
	public String toString() { return name; }
}
