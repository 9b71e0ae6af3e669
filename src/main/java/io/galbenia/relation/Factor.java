/*
 * Something that transforms a value: given a producer of an input, it gives a producer of the
 * result.
 */
package io.galbenia.relation;

/**
 * A transformation of values.
 *
 * @param <T> the type of the input and the result
 */
public interface Factor<T> {
	/** The result of applying this factor to the given value. */
	Producer<T> getResultant(Producer<T> value);
}
