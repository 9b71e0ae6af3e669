/*
 * A source of blocks for an output line: each call gives the next frames of the signal, and it
 * says when the signal has ended.
 */
package org.galbenia.audio.line;

import org.galbenia.collect.PackedCollection;

/**
 * Gives an output line its frames, one block at a time.
 */
public interface AudioLineOperation {
	/**
	 * The next block.
	 *
	 * @param frames the frames wanted
	 * @return a block shaped [frames]
	 */
	PackedCollection next(int frames);

	/** Whether the signal has ended. */
	boolean isComplete();
}
