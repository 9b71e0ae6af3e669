/*
 * The completion of one operation in a submission stream: it names the stream and the ordinal
 * the operation was enqueued at, so a stream can recognize its own completions.
 */
package org.galbenia.hardware.ctx;

import io.galbenia.streams.Semaphore;

/**
 * A {@link Semaphore} for the operation enqueued at {@link #getOrdinal()} in {@link #getStream()}.
 */
public interface StreamCompletion extends Semaphore {
	/** @return the stream the operation was enqueued in. */
	SubmissionStream<?> getStream();

	/** @return the operation's position in its stream; the first operation is 1. */
	long getOrdinal();
}
