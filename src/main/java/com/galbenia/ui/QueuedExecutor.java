package com.galbenia.ui;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The {@link QueuedExecutor} provides an alternative to an {@link java.util.concurrent.ExecutorService}
 * that provides scheduling based on the assumption that the work will be based on the most recent state
 * of the application.
 */
public class QueuedExecutor {
	private final ThreadPoolExecutor executor;
	/**
	 * The executor reads tasks from this same queue, so clearing it here drops work that has been
	 * accepted but not yet started.
	 */
	private final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>();

	public QueuedExecutor() {
		// One worker thread, so tasks run one at a time in submission order.
		this(1, 1, 0L, TimeUnit.MILLISECONDS);
	}

	public QueuedExecutor(int corePoolSize,
						  int maximumPoolSize,
						  long keepAliveTime,
						  TimeUnit unit) {
		executor = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
	}

	public void execute(Runnable command) { executor.execute(command); }
	public Future<?> submit(Runnable task) { return executor.submit(task); }

	/**
	 * Discards every queued task before submitting, so only the running task and this one remain;
	 * futures of discarded tasks never complete.
	 */
	public Future<?> submitPreemptive(Runnable task) {
		clearQueue();
		return executor.submit(task);
	}

	public void clearQueue() {
		if (!workQueue.isEmpty()) {
			workQueue.clear();
		}
	}

	public boolean isQueued() { return !workQueue.isEmpty(); }
	public void shutdown() { executor.shutdown(); }
}
