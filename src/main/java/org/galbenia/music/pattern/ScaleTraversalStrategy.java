/*
 * How an element with several scale positions plays them: all together at each repetition
 * (CHORD), or one per repetition in turn (SEQUENCE).
 */
package org.galbenia.music.pattern;

/**
 * The rule for playing the scale positions of an element.
 */
public enum ScaleTraversalStrategy {
	/** Every scale position sounds at every repetition. */
	CHORD,
	/** Repetition r sounds scale position r, wrapping around. */
	SEQUENCE
}
