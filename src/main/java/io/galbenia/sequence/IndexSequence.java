/*
 * A finite sequence of index values.
 */
package io.galbenia.sequence;

/**
 * The values an index or an expression takes, in order.
 */
public interface IndexSequence {
	/** How many values there are. */
	long length();

	/** The value at the given position. */
	double valueAt(long position);

	/** Every value, in order. */
	default double[] toArray() {
		double[] values = new double[Math.toIntExact(length())];
		for (int i = 0; i < values.length; i++) values[i] = valueAt(i);
		return values;
	}
}
