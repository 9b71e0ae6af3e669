/*
 * Stand-in for a CUDA stream, which these machines lack. Submitted work runs in order on one
 * worker thread (the stream thread), on the CPU; each submission is admitted while the stream is
 * open, takes a hold (waiting while maxHeld are held, unless it comes from the stream thread),
 * and gets a CudaSemaphore at the next ordinal, settled when the work ends: counted down on
 * success, failed (and recorded in the stream's failures) when the work throws. destroy closes
 * the stream; work already submitted still runs.
 */
package org.galbenia.hardware.cuda;

import io.galbenia.profile.OperationMetadata;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.galbenia.hardware.ctx.SubmissionStream;

/**
 * A stream of work that runs in order and settles a {@link CudaSemaphore} per submission.
 */
public class CudaStreamRunner extends SubmissionStream<CudaSemaphore> {
	/** The context the stream belongs to. */
	private final CUContext context;

	/** The stream thread. */
	private volatile Thread streamThread;

	/** Runs the work in order on the stream thread. */
	private final ExecutorService worker;

	/**
	 * @param context  The context the stream belongs to.
	 * @param maxHeld  How much submitted work may be unfinished at once.
	 */
	public CudaStreamRunner(CUContext context, int maxHeld) {
		super("CUDA stream", CudaSemaphore.class, maxHeld,
				"Waiting on an unsettled completion from its own stream thread would never end");
		this.context = context;
		this.worker = Executors.newSingleThreadExecutor(r -> {
			Thread t = new Thread(r, "CUDA stream");
			t.setDaemon(true);
			streamThread = t;
			return t;
		});
	}

	/** @return the context the stream belongs to. */
	public CUContext getContext() { return context; }

	/**
	 * Queues {@code work} after everything submitted before it.
	 *
	 * @param requester  The operation asking for the work, or null.
	 * @return the completion of the work.
	 * @throws IllegalStateException once the stream has been destroyed.
	 */
	public CudaSemaphore submit(OperationMetadata requester, Runnable work) {
		if (!isStreamThread()) awaitHoldCapacityUninterruptibly();

		return admit(() -> {
			CudaSemaphore done = new CudaSemaphore(requester, this, nextOrdinal());
			hold();
			worker.execute(() -> {
				try {
					work.run();
					done.countDown();
				} catch (RuntimeException | Error e) {
					getFailures().record(e);
					done.fail(e);
				} finally {
					release();
				}
			});
			return done;
		}, refused -> { throw refused; });
	}

	@Override
	protected boolean isStreamThread() {
		return Thread.currentThread() == streamThread;
	}

	@Override
	protected boolean runOnStreamThread(Runnable task) {
		return admit(() -> {
			worker.execute(task);
			return true;
		}, refused -> false);
	}

	/** Closes the stream to new work and lets the stream thread end once the queued work is done. */
	public void destroy() {
		if (close()) worker.shutdown();
	}
}
