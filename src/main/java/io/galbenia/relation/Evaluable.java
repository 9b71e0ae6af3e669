/*
 * A function from arguments to a value: what a Producer gives when it is asked for its value.
 */
package io.galbenia.relation;

/**
 * Computes a value from the given arguments.
 *
 * @param <T> the type of the value
 */
@FunctionalInterface
public interface Evaluable<T> {
	/**
	 * Computes the value.
	 *
	 * @param args the arguments that argument variables of the computation read
	 */
	T evaluate(Object... args);
}
