/*
 * The order a sequence walks the scale positions of an element: as listed (UP) or reversed (DOWN).
 */
package org.galbenia.music.pattern;

/**
 * The order of a sequence of scale positions.
 */
public enum PatternDirection {
	/** The positions in the order listed. */
	UP,
	/** The positions in reverse order. */
	DOWN
}
