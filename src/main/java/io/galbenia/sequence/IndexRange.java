/*
 * The whole numbers from a start up to an end that one index ranges over.
 */
package io.galbenia.sequence;

import java.util.Objects;

/**
 * A range of values of one index.
 */
public class IndexRange {
	private final Index index;
	private final long start;
	private final long end;

	/**
	 * The values from {@code start} up to but not including {@code end} of the given index.
	 */
	public IndexRange(Index index, long start, long end) {
		this.index = index;
		this.start = start;
		this.end = end;
	}

	/** The index that ranges. */
	public Index getIndex() { return index; }

	/** Whether this range is over the given index (matched by name). */
	public boolean isRangeIndex(Index other) {
		return Objects.equals(index.getName(), other.getName());
	}

	/** Every value of the range, in order. */
	public double[] positions() {
		double[] positions = new double[Math.toIntExact(end - start)];
		for (int i = 0; i < positions.length; i++) positions[i] = start + i;
		return positions;
	}
}
