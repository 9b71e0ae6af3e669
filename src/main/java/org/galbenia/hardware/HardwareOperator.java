/*
 * Counters of kernel compilations and kernel runs, split between the CPU and a GPU, and the
 * listener that receives the duration of each operation run. The performance monitor reads the
 * counters and installs the listener. On machines without an accelerator nothing is compiled
 * for a GPU, so the GPU counters stay at zero.
 */
package org.galbenia.hardware;

import io.galbenia.profile.OperationMetadata;

/**
 * Process-wide counters and timing hook of the operators that run compiled operations.
 */
public final class HardwareOperator {
	/** Receives the duration of each operation run, once a profile is attached; null until then. */
	public static volatile TimingListener timingListener;

	/** Kernels compiled for the CPU. */
	public static volatile long cpuCompileCount;

	/** Kernels compiled for a GPU. */
	public static volatile long gpuCompileCount;

	/** Operations run on the CPU. */
	public static volatile long cpuOpCount;

	/** Operations run on a GPU. */
	public static volatile long gpuOpCount;

	private HardwareOperator() { }

	/** Counts an operation run on the CPU and gives its duration to the listener, if any. */
	public static void recordCpuOperation(OperationMetadata metadata, long nanos) {
		cpuOpCount++;
		TimingListener listener = timingListener;
		if (listener != null) listener.recordDuration(metadata, nanos);
	}

	/**
	 * Receives how long an operation took to run.
	 */
	@FunctionalInterface
	public interface TimingListener {
		/**
		 * @param metadata  The operation that ran.
		 * @param nanos  How long it took, in nanoseconds.
		 */
		void recordDuration(OperationMetadata metadata, long nanos);
	}
}
