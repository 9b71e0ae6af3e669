/*
 * Stand-in for a CUDA device allocation, which these machines cannot make: a handle from the CU
 * stand-in with its size in bytes, freed once on release.
 */
package org.galbenia.hardware.cuda;

/**
 * A device allocation.
 */
public class CUDeviceBuffer extends CUObject {
	/** The allocation's size in bytes. */
	private final long size;

	/**
	 * @param context  The context to allocate in.
	 * @param size  The allocation's size in bytes.
	 */
	public CUDeviceBuffer(CUContext context, long size) {
		super(context, CU.memAlloc(context.getNativePointer(), size));
		this.size = size;
	}

	/** @return the allocation's size in bytes. */
	public long getSize() { return size; }

	@Override
	public synchronized void release() {
		if (isReleased()) return;
		CU.memFree(getContextPointer(), getNativePointer());
		super.release();
	}
}
