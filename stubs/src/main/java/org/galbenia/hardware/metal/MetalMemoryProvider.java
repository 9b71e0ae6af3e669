/*
 * Stand-in for the Metal memory provider. These machines have no Metal device, so no memory is
 * ever allocated on one: collections compute on the heap. Only the metrics the performance monitor
 * reads are here, and they stay empty.
 */
package org.galbenia.hardware.metal;

import org.galbenia.io.DistributionMetric;

/**
 * Metrics of Metal device memory.
 */
public final class MetalMemoryProvider {
	/** Sizes of the Metal buffers allocated, in MiB. */
	public static final DistributionMetric allocationSizes = new DistributionMetric("MTL Allocations", 1.0 / (1024 * 1024));

	/** Sizes of the Metal buffers released, in MiB. */
	public static final DistributionMetric deallocationSizes = new DistributionMetric("MTL Deallocations", 1.0 / (1024 * 1024));

	private MetalMemoryProvider() { }
}
