/*
 * A Producer of a value that already exists: evaluating it returns that same value. As a leaf of
 * an operation tree it has no children.
 */
package io.galbenia.relation;

import io.galbenia.compute.Process;

/**
 * Produces a fixed value, whatever the arguments.
 *
 * @param <T> the type of the value
 */
public class Provider<T> implements Producer<T>, Evaluable<T>, Process<Process<?, ?>, Evaluable<? extends T>>, Computable {
	private final T value;

	/**
	 * A provider of the given value.
	 */
	public Provider(T value) {
		this.value = value;
	}

	@Override
	public Evaluable<T> get() { return this; }

	@Override
	public T evaluate(Object... args) { return value; }

	@Override
	public boolean isProvider() { return true; }

	/** Whether the target is this provider, or a provider of the same value. */
	@Override
	public boolean refersTo(Producer<?> target) {
		return target == this || (target instanceof Provider && ((Provider<?>) target).value == value);
	}

	/**
	 * Returns the value of the given object when it is a {@link Provider} whose value is of the
	 * given type, or the object itself when it is already of that type; otherwise null.
	 */
	public static <V> V valueOf(Object o, Class<V> type) {
		if (o instanceof Provider) o = ((Provider<?>) o).value;
		return type.isInstance(o) ? type.cast(o) : null;
	}

	@Override
	public String toString() { return "Provider(" + value + ")"; }
}
