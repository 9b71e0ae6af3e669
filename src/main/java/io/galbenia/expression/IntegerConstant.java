/*
 * A whole-number constant of an expression.
 */
package io.galbenia.expression;

import io.galbenia.kernel.KernelStructureContext;
import io.galbenia.sequence.IndexValues;

import java.util.OptionalLong;

/**
 * A constant integer.
 */
public class IntegerConstant extends Expression<Integer> {
	/**
	 * The value also serves as its own upper bound and decides the sign test, so a constant of -3
	 * has an upper bound of -3 and is possibly negative.
	 */
	private final int value;

	/**
	 * The constant {@code value}.
	 */
	public IntegerConstant(int value) {
		super(Integer.class);
		this.value = value;
	}

	/** The value. */
	public int getValue() { return value; }

	@Override
	public Number computeValue(IndexValues values) { return value; }

	@Override
	protected OptionalLong computeUpperBound(KernelStructureContext context) {
		// The bound ignores the context, so a null context still gives the value.
		return OptionalLong.of(value);
	}

	@Override
	protected boolean computePossiblyNegative() { return value < 0; }

	@Override
	public boolean compare(Expression e) {
		// The instanceof test makes null or any other expression kind compare unequal.
		return e instanceof IntegerConstant && ((IntegerConstant) e).value == value;
	}

	@Override
	protected int nodeHash() { return Integer.hashCode(value); }

	@Override
	public String toString() { return String.valueOf(value); }
}
