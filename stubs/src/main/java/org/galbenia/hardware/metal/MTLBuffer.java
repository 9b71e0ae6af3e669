/*
 * Stand-in for a Metal buffer. These machines have no Metal device, so no buffer is ever made:
 * only the copy-time metric the performance monitor reads is here, and it stays empty.
 */
package org.galbenia.hardware.metal;

import org.galbenia.io.TimingMetric;

/**
 * Metrics of Metal buffers.
 */
public final class MTLBuffer {
	/** Time spent copying to and from Metal buffers. */
	public static final TimingMetric ioTime = new TimingMetric("Metal IO");

	private MTLBuffer() { }
}
