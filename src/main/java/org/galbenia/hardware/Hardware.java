/*
 * The hardware this process computes on. Without an accelerator on these machines it is the CPU
 * alone: collections compute on the heap, and the native buffer memory provider hands out blocks
 * whose values can also be written as raw bytes. clearProfile resets the operation counters kept
 * in HardwareOperator, as test suites do between tests.
 */
package org.galbenia.hardware;

import io.galbenia.code.MemoryProvider;

import org.galbenia.hardware.mem.DirectMemory;
import org.galbenia.nio.NativeMemoryProvider;

/**
 * The local hardware: its memory providers and its profile.
 */
public final class Hardware {
	/** The one instance, made on first use. */
	private static Hardware local;

	/** Hands out blocks that can be written as raw bytes; values are stored as doubles. */
	private final NativeMemoryProvider nativeBuffers = new NativeMemoryProvider(Double.BYTES);

	private Hardware() { }

	/** @return the hardware of this process. */
	public static synchronized Hardware getLocalHardware() {
		if (local == null) local = new Hardware();
		return local;
	}

	/** @return the provider of memory that can be written as raw bytes through a byte buffer. */
	public MemoryProvider<DirectMemory> getNativeBufferMemoryProvider() {
		return nativeBuffers;
	}

	/** Resets the compile and run counters of {@link HardwareOperator} to zero. */
	public void clearProfile() {
		HardwareOperator.cpuCompileCount = 0;
		HardwareOperator.gpuCompileCount = 0;
		HardwareOperator.cpuOpCount = 0;
		HardwareOperator.gpuOpCount = 0;
	}
}
