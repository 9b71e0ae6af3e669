/*
 * Factory methods for constant expressions.
 */
package io.galbenia.code;

import io.galbenia.expression.DoubleConstant;
import io.galbenia.expression.Expression;
import io.galbenia.expression.IntegerConstant;

/**
 * Constants for kernel expressions.
 */
public interface ExpressionFeatures {
	/** The whole-number constant {@code value}. */
	default Expression<Integer> e(int value) {
		return new IntegerConstant(value);
	}

	/** The double constant {@code value}. */
	default Expression<Double> e(double value) {
		return new DoubleConstant(value);
	}
}
