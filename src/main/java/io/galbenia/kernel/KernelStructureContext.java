/*
 * What is known about the kernel an expression is built for: how many times it runs.
 */
package io.galbenia.kernel;

import java.util.OptionalLong;

/**
 * The structure of the kernel that runs a computation.
 */
public interface KernelStructureContext {
	/** How many kernel indices the kernel runs for, when known. */
	OptionalLong getKernelMaximum();

	/** A context in which the number of kernel indices is the given count. */
	static KernelStructureContext of(long count) {
		return () -> OptionalLong.of(count);
	}
}
