/*
 * A process that can be rebuilt over other children, keeping its own operation.
 */
package io.galbenia.compute;

import java.util.List;

/**
 * A process whose children can be replaced.
 *
 * @param <P> the type of the children
 * @param <T> the type of the result
 */
public interface ParallelProcess<P extends Process<?, ?>, T> extends Process<P, T> {
	/** The same operation over the given children, in argument order. */
	ParallelProcess<P, T> generate(List<P> children);
}
