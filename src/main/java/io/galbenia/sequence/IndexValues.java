/*
 * Values of named indices and variables while an expression or a scope is evaluated: the kernel
 * index, loop indices and declared variables are all looked up here by name.
 */
package io.galbenia.sequence;

import java.util.HashMap;
import java.util.Map;

/**
 * A map from index and variable names to their current values.
 */
public class IndexValues {
	private final Map<String, Number> values = new HashMap<>();

	/** No values. */
	public IndexValues() { }

	/** One index with the given value. */
	public IndexValues(String name, Number value) {
		put(name, value);
	}

	/** Whether the named index has a value. */
	public boolean containsIndex(String name) {
		return values.containsKey(name);
	}

	/**
	 * The value of the named index.
	 *
	 * @throws IllegalStateException if it has none
	 */
	public Number getIndex(String name) {
		Number value = values.get(name);
		if (value == null) throw new IllegalStateException("No value for " + name);
		return value;
	}

	/** Sets the value of the named index; returns this. */
	public IndexValues put(String name, Number value) {
		values.put(name, value);
		return this;
	}

	@Override
	public String toString() { return values.toString(); }
}
