/*
 * The base of a stream's completions: the operation that asked for the work, the stream and the
 * ordinal. A stream settles its completions in ordinal order, so ordering after two completions
 * of one stream is ordering after the later of them; completions of different streams are
 * combined into one that waits for both.
 */
package org.galbenia.hardware.ctx;

import io.galbenia.profile.OperationMetadata;
import io.galbenia.streams.LatchSemaphore;
import io.galbenia.streams.Semaphore;

/**
 * The completion of the operation at an ordinal of a stream of type {@code S}.
 *
 * @param <S>  The stream type.
 */
public abstract class StreamSemaphore<S extends SubmissionStream<?>> implements StreamCompletion {
	/** The operation that asked for the work, or null. */
	private final OperationMetadata requester;

	/** The stream the operation was enqueued in. */
	private final S stream;

	/** The operation's position in the stream. */
	private final long ordinal;

	/**
	 * @param requester  The operation that asked for the work, or null.
	 * @param stream  The stream the operation was enqueued in.
	 * @param ordinal  The operation's position in the stream.
	 */
	protected StreamSemaphore(OperationMetadata requester, S stream, long ordinal) {
		if (stream == null) throw new IllegalArgumentException("A stream completion needs a stream");
		this.requester = requester;
		this.stream = stream;
		this.ordinal = ordinal;
	}

	/** @return the operation that asked for the work, or null. */
	public OperationMetadata getRequester() { return requester; }

	@Override
	public S getStream() { return stream; }

	@Override
	public long getOrdinal() { return ordinal; }

	/**
	 * @return a completion that settles after both this one and {@code other}: the later of the
	 *         two when {@code other} belongs to the same stream, since the stream settles in
	 *         order; otherwise one that waits for both.
	 */
	protected Semaphore later(Semaphore other) {
		StreamCompletion same = stream.own(other);
		if (same != null) return same.getOrdinal() > ordinal ? same : this;
		return LatchSemaphore.after(this, other);
	}
}
