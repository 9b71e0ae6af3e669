/*
 * A floating-point constant of an expression.
 */
package io.galbenia.expression;

import io.galbenia.sequence.IndexValues;

/**
 * A constant double.
 */
public class DoubleConstant extends Expression<Double> {
	private final double value;

	/**
	 * The constant {@code value}.
	 */
	public DoubleConstant(double value) {
		super(Double.class);
		this.value = value;
	}

	@Override
	public Number computeValue(IndexValues values) { return value; }

	/**
	 * Only a value below zero counts, so -0.0 and NaN report false here.
	 */
	@Override
	protected boolean computePossiblyNegative() { return value < 0; }

	@Override
	public boolean compare(Expression e) {
		// Double.compare makes NaN equal to NaN and tells 0.0 from -0.0, matching the
		// Double.hashCode used in nodeHash, so equal constants hash alike.
		return e instanceof DoubleConstant && Double.compare(((DoubleConstant) e).value, value) == 0;
	}

	@Override
	protected int nodeHash() { return Double.hashCode(value); }

	@Override
	public String toString() { return String.valueOf(value); }
}
