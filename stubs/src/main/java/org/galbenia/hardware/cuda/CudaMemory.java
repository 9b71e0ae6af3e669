/*
 * Stand-in for memory on a CUDA device, which these machines lack. The values live on the heap,
 * where the framework computes on them, beside the device allocation a real block would occupy;
 * releasing the block frees that allocation.
 */
package org.galbenia.hardware.cuda;

import org.galbenia.hardware.mem.RAM;

/**
 * A block of values paired with a device allocation of the same size.
 */
public class CudaMemory extends RAM {
	/** The device allocation. */
	private final CUDeviceBuffer buffer;

	/**
	 * @param context  The context to allocate in.
	 * @param length  How many values the block holds.
	 */
	public CudaMemory(CUContext context, int length) {
		super(length);
		this.buffer = new CUDeviceBuffer(context, (long) length * Double.BYTES);
	}

	/** @return the device allocation. */
	public CUDeviceBuffer getBuffer() { return buffer; }

	/** Releases the values and frees the device allocation. */
	@Override
	public synchronized void release() {
		buffer.release();
		super.release();
	}
}
