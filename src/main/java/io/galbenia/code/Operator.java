/*
 * A computation that gives a value when it is evaluated.
 */
package io.galbenia.code;

import io.galbenia.relation.Evaluable;

/**
 * An evaluable computation.
 *
 * @param <T> the type of the value
 */
public interface Operator<T> extends Evaluable<T> {
}
