/*
 * The index of the current run of a kernel: each run computes the output items at this index.
 */
package io.galbenia.kernel;

import io.galbenia.expression.StaticReference;

import java.util.OptionalLong;

/**
 * The kernel index, read from the evaluation under {@link #NAME}.
 */
public class KernelIndex extends StaticReference<Integer> {
	/** The name under which the kernel index is given to an evaluation. */
	public static final String NAME = "kernel_index";

	/**
	 * The kernel index.
	 */
	public KernelIndex() {
		super(Integer.class, NAME);
	}

	@Override
	protected OptionalLong computeUpperBound(KernelStructureContext context) {
		if (context == null || context.getKernelMaximum().isEmpty()) return OptionalLong.empty();
		return OptionalLong.of(context.getKernelMaximum().getAsLong() - 1);
	}

	@Override
	protected boolean computePossiblyNegative() { return false; }
}
