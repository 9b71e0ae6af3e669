/*
 * Stand-in for the native (off-heap, JNI-allocated) memory provider, which these machines do not
 * have. It hands out DirectMemory blocks: heap values paired with a direct byte buffer, in floats
 * or doubles. The static metrics record the sizes allocated and freed (in MiB) and the time spent
 * copying between the byte buffer and the values (in seconds), for the performance monitor.
 */
package org.galbenia.nio;

import io.galbenia.code.MemoryProvider;

import org.galbenia.hardware.mem.DirectMemory;
import org.galbenia.io.DistributionMetric;
import org.galbenia.io.TimingMetric;

/**
 * Allocates {@link DirectMemory} blocks.
 */
public class NativeMemoryProvider implements MemoryProvider<DirectMemory> {
	/** Bytes to MiB. */
	private static final double MIB = 1.0 / (1024 * 1024);

	/** Time spent copying between native buffers and values. */
	public static final TimingMetric ioTime = new TimingMetric("Native IO");

	/** Sizes of the blocks allocated, in MiB. */
	public static final DistributionMetric allocationSizes = new DistributionMetric("Native Allocations", MIB);

	/** Sizes of the blocks released, in MiB. */
	public static final DistributionMetric deallocationSizes = new DistributionMetric("Native Deallocations", MIB);

	/** Bytes per value in the native buffers. */
	private final int numberSize;

	/**
	 * @param numberSize  Bytes per value in the native buffers: 4 (float) or 8 (double).
	 */
	public NativeMemoryProvider(int numberSize) {
		if (numberSize != Float.BYTES && numberSize != Double.BYTES) {
			throw new IllegalArgumentException("Native buffers hold floats or doubles, not "
					+ numberSize + "-byte numbers");
		}

		this.numberSize = numberSize;
	}

	@Override
	public int getNumberSize() { return numberSize; }

	@Override
	public DirectMemory allocate(int size) {
		if (size < 0) throw new IllegalArgumentException("size must not be negative");
		allocationSizes.addEntry((long) size * numberSize);
		return new DirectMemory(size, numberSize);
	}
}
