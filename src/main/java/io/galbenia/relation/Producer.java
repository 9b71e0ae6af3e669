/*
 * A deferred value: get() gives the Evaluable that computes it.
 */
package io.galbenia.relation;

import java.util.function.Supplier;

/**
 * Something that can compute a value of type T when asked.
 *
 * @param <T> the type of the value
 */
@FunctionalInterface
public interface Producer<T> extends Supplier<Evaluable<? extends T>> {
	/**
	 * Returns the {@link Evaluable} that computes the value.
	 */
	@Override
	Evaluable<? extends T> get();
}
