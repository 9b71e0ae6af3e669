/*
 * The kinds of device a computation may ask to run on. Every computation of this build runs on
 * the CPU, so a requirement is accepted and noted but changes nothing.
 */
package io.galbenia.compute;

/**
 * A device a computation prefers.
 */
public enum ComputeRequirement {
	/** The central processor. */
	CPU,
	/** A graphics processor. */
	GPU
}
