/*
 * The kinds of normalization applied before a projection, each with its usual epsilon.
 */
package org.galbenia.layers;

/**
 * How a layer normalizes the last axis of its input.
 */
public enum NormalizationType {
	/** Subtract the mean, divide by the standard deviation, then scale and shift. */
	LAYER(1e-5),
	/** Divide by the root mean square, then scale. */
	RMS(1e-6);

	private final double epsilon;

	NormalizationType(double epsilon) {
		this.epsilon = epsilon;
	}

	/** The value added to the variance (or mean square) before its root is taken. */
	public double defaultEpsilon() { return epsilon; }
}
