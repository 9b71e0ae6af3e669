/*
 * Which side of a Jacobian a derivative is contracted with: NONE keeps the whole Jacobian, IN
 * multiplies it by a tangent of the target (forward mode), OUT multiplies an upstream gradient of
 * the output by it (reverse mode).
 */
package org.galbenia.calculus;

/**
 * The direction of a derivative.
 */
public enum ReduceAxis {
	/** The whole Jacobian, {@code [output size, target size]}. */
	NONE,
	/** The Jacobian times a tangent of the target; output-shaped. */
	IN,
	/** An upstream gradient of the output times the Jacobian; target-shaped. */
	OUT
}
