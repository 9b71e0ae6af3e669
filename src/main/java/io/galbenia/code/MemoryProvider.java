/*
 * Where memory for collections comes from: a provider hands out blocks of a given number of
 * values and says how many bytes it stores each value in, so that code writing raw bytes into a
 * block can choose the matching number format.
 */
package io.galbenia.code;

import org.galbenia.hardware.mem.RAM;

/**
 * Allocates blocks of memory of type {@code T}.
 *
 * @param <T>  The kind of block this provider hands out.
 */
public interface MemoryProvider<T extends RAM> {
	/** @return how many bytes each value takes in this provider's memory: 4 for float, 8 for double. */
	int getNumberSize();

	/**
	 * @param size  How many values the block holds.
	 * @return a new block of {@code size} values, all zero.
	 */
	T allocate(int size);
}
