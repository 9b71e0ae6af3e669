/*
 * Memory held in the Java heap as an array of doubles. Collections that share one RAM see each
 * other's writes.
 */
package org.galbenia.hardware.mem;

/**
 * A block of double values in the heap.
 */
public class RAM {
	private double[] data;

	/**
	 * A block of the given number of values, all zero.
	 */
	public RAM(int length) {
		this.data = new double[length];
	}

	/** The values of this block, for reading and writing in place. */
	public double[] getData() {
		if (data == null) throw new IllegalStateException("Memory has been released");
		return data;
	}

	/** The number of values this block holds, or 0 once released. */
	public int getSize() { return data == null ? 0 : data.length; }

	/** Whether this block has been released. */
	public boolean isReleased() { return data == null; }

	/** Releases the values; later reads and writes fail. */
	public void release() { data = null; }
}
