/*
 * A region of backing memory: the block it lies in, where it starts in that block and how many
 * values it covers.
 */
package org.galbenia.hardware;

import org.galbenia.hardware.mem.RAM;

/**
 * A region of a {@link RAM} block.
 */
public interface MemoryData {
	/** The block this region lies in. */
	RAM getMem();

	/** Where this region starts in its block. */
	int getOffset();

	/** How many values this region covers. */
	int getMemLength();

	/** The staging buffer this region is copied through, or null when it has none. */
	default MemoryData getTransientBuffer() {
		return null;
	}

	/**
	 * Copies {@code length} values of {@code source}, from {@code srcOffset}, into {@code mem}
	 * at {@code offset}.
	 */
	static void setMem(RAM mem, int offset, double[] source, int srcOffset, int length) {
		System.arraycopy(source, srcOffset, mem.getData(), offset, length);
	}
}
