/*
 * A run of values at the start of a memory block, used to hand a freshly written block to a
 * collection that views it. The length is counted in values, not in bytes.
 */
package org.galbenia.hardware.mem;

import org.galbenia.hardware.MemoryData;

/**
 * The first {@link #getMemLength()} values of a {@link RAM} block.
 */
public class Bytes implements MemoryData {
	/** The block. */
	private final RAM mem;

	/** How many values, from the start of the block. */
	private final int length;

	private Bytes(RAM mem, int length) {
		this.mem = mem;
		this.length = length;
	}

	/**
	 * @param mem  The block.
	 * @param length  How many values from its start; no more than the block holds.
	 * @return the first {@code length} values of {@code mem}.
	 */
	public static Bytes of(RAM mem, int length) {
		if (length < 0 || length > mem.getSize()) {
			throw new IllegalArgumentException(length + " values do not fit in memory of "
					+ mem.getSize() + " values");
		}

		return new Bytes(mem, length);
	}

	@Override
	public RAM getMem() { return mem; }

	@Override
	public int getOffset() { return 0; }

	@Override
	public int getMemLength() { return length; }
}
