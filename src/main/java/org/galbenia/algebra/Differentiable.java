package org.galbenia.algebra;

/**
 * A marker interface for differentiable objects.
 *
 * @param <T>  Component type.
 */
public interface Differentiable<T> {
}
