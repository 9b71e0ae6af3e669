/*
 * Stand-in for the OpenCL memory provider. These machines have no OpenCL device, so no memory is
 * ever allocated on one: collections compute on the heap. Only the metrics the performance monitor
 * reads are here, and they stay empty.
 */
package org.galbenia.hardware.cl;

import org.galbenia.io.DistributionMetric;
import org.galbenia.io.TimingMetric;

/**
 * Metrics of OpenCL device memory.
 */
public final class CLMemoryProvider {
	/** Time spent copying to and from OpenCL buffers. */
	public static final TimingMetric ioTime = new TimingMetric("CL IO");

	/** Sizes of the OpenCL buffers allocated, in MiB. */
	public static final DistributionMetric allocationSizes = new DistributionMetric("CL Allocations", 1.0 / (1024 * 1024));

	/** Sizes of the OpenCL buffers released, in MiB. */
	public static final DistributionMetric deallocationSizes = new DistributionMetric("CL Deallocations", 1.0 / (1024 * 1024));

	private CLMemoryProvider() { }
}
