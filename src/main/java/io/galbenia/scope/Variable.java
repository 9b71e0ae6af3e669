/*
 * A named variable of a kernel scope, such as a loop index or a declared value.
 */
package io.galbenia.scope;

import io.galbenia.expression.InstanceReference;

/**
 * A named, typed variable.
 *
 * @param <T> the type of its value
 */
public class Variable<T> {
	private final String name;
	private final Class<T> type;

	/**
	 * A variable of the given name and type.
	 */
	public Variable(String name, Class<T> type) {
		this.name = name;
		this.type = type;
	}

	/** A whole-number variable of the given name. */
	public static Variable<Integer> integer(String name) {
		return new Variable<>(name, Integer.class);
	}

	/** The name of the variable. */
	public String getName() { return name; }

	/** The type of its value. */
	public Class<T> getType() { return type; }

	/** A reference to the value of this variable. */
	public InstanceReference<T> ref() {
		return new InstanceReference<>(this);
	}

	@Override
	public String toString() { return name; }
}
