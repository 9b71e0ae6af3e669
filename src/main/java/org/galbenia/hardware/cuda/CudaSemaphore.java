package org.galbenia.hardware.cuda;

import io.galbenia.profile.OperationMetadata;
import io.galbenia.streams.LatchSemaphore;
import io.galbenia.streams.Semaphore;

import org.galbenia.hardware.ctx.StreamSemaphore;

/**
 * A {@link StreamSemaphore StreamSemaphore}&lt;{@link CudaStreamRunner}&gt; whose completion is
 * settled through a {@link LatchSemaphore}.
 */
public class CudaSemaphore extends StreamSemaphore<CudaStreamRunner> {
	/** The settlement {@link #waitFor} blocks on — shared with copies made by {@link #withRequester}. */
	private final LatchSemaphore settlement;

	/** A new, unsettled completion at {@code sequence} in the stream of {@code runner}. */
	CudaSemaphore(OperationMetadata requester, CudaStreamRunner runner, long sequence) {
		// With a count of one, a single countDown or fail settles the completion.
		this(requester, runner, sequence, new LatchSemaphore(1));
	}

	/** A copy naming a new requester around the same settlement. */
	private CudaSemaphore(OperationMetadata requester, CudaStreamRunner runner, long sequence,
						  LatchSemaphore settlement) {
		super(requester, runner, sequence);
		this.settlement = settlement;
	}

	/** @return whether the completion has been settled, successfully or with a failure. */
	public boolean isSettled() { return settlement.isSettled(); }

	/** Settles the completion with {@code failure}, waking whoever waits. */
	void fail(Throwable failure) {
		settlement.fail(failure);
	}

	/** Settles the completion once the stream has reached it. */
	void countDown() {
		settlement.countDown();
	}

	/** Blocks until settled; waiting on an unsettled completion from the stream thread is refused. */
	@Override
	public void waitFor() {
		// Only an unsettled wait is refused. Once settled, waitFor does not block, so calling it
		// from the stream thread is allowed.
		if (!isSettled()) getStream().requireOffStreamThread();
		settlement.waitFor();
	}

	/** Runs {@code r} once the settlement is reached. */
	@Override
	public void onSettled(Runnable r) {
		settlement.onSettled(r);
	}

	/** Merges by ordering after both this completion and {@code other}. */
	@Override
	public Semaphore merge(Semaphore other) {
		return later(other);
	}

	/** Shares the settlement, so copies with different requesters settle together. */
	@Override
	public Semaphore withRequester(OperationMetadata requester) {
		// The copy keeps the stream, the ordinal and the settlement, so it names the same position
		// and settling either one settles both.
		return new CudaSemaphore(requester, getStream(), getOrdinal(), settlement);
	}
}
