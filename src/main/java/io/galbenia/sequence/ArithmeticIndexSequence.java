/*
 * The sequence (i * multiplier) / divisor for i from 0, in whole-number arithmetic: (1, 1, n) is
 * 0, 1, ..., n - 1 and (1, 2, n) is 0, 0, 1, 1, ...
 */
package io.galbenia.sequence;

/**
 * An index sequence that steps by a fixed ratio.
 */
public class ArithmeticIndexSequence implements IndexSequence {
	private final long multiplier;
	private final long divisor;
	private final long length;

	/**
	 * The sequence {@code (i * multiplier) / divisor} for {@code i} from 0 below {@code length}.
	 */
	public ArithmeticIndexSequence(long multiplier, long divisor, long length) {
		if (divisor == 0) throw new IllegalArgumentException("divisor 0");
		this.multiplier = multiplier;
		this.divisor = divisor;
		this.length = length;
	}

	@Override
	public long length() { return length; }

	@Override
	public double valueAt(long position) {
		return Math.floorDiv(position * multiplier, divisor);
	}
}
