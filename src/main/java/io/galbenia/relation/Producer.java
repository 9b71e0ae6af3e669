/*
 * A deferred value: get() gives the Evaluable that computes it.
 */
package io.galbenia.relation;

import io.galbenia.compute.Process;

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
	Evaluable<T> get();

	/** Whether this producer stands for the target itself. */
	default boolean refersTo(Producer<?> target) {
		return target == this;
	}

	/**
	 * Whether the value of this producer cannot depend on the target: it is not the target, and
	 * none of its child processes can match it. A producer that is not a process, and not the
	 * target, cannot.
	 */
	default boolean cannotMatch(Producer<?> target) {
		if (refersTo(target)) return false;
		if (!(this instanceof Process)) return true;

		for (Object child : ((Process<?, ?>) this).getChildren()) {
			if (!(child instanceof Producer) || !((Producer<?>) child).cannotMatch(target)) return false;
		}

		return true;
	}
}
