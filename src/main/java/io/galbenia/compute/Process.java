/*
 * A node of an operation tree: it supplies its result and knows the processes it is made of (its
 * children) and those of them it writes (its destinations).
 */
package io.galbenia.compute;

import java.util.Collection;
import java.util.Collections;
import java.util.function.Supplier;

/**
 * An operation with child operations.
 *
 * @param <P> the type of the children
 * @param <T> the type of the result
 */
public interface Process<P extends Process<?, ?>, T> extends Supplier<T> {
	/** The processes this one is made of, in argument order. */
	default Collection<P> getChildren() {
		return Collections.emptyList();
	}

	/** The children this process writes to. */
	default ProcessCollection<P> getDestinations() {
		return new ProcessCollection<>();
	}

	/** Whether this process should run on its own rather than be merged into its parent. */
	default boolean isIsolationTarget(ProcessContext context) {
		return false;
	}

	/**
	 * The operation, prepared for running. On the CPU every operation already runs as it is, so
	 * it is returned unchanged.
	 */
	static <S extends Supplier<?>> S optimized(S operation) {
		return operation;
	}
}
