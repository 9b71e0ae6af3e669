/*
 * Plays a line operation to an output line: once started, it pulls blocks of the line's buffer
 * size (in frames) from the operation and writes them to the line, until the operation ends or the
 * scheduler is stopped. The loop runs on the executor given, or on a thread of its own. The line
 * paces the loop: a real-time line blocks until its buffer has room.
 */
package org.galbenia.audio.line;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import org.galbenia.collect.PackedCollection;

/**
 * Writes the blocks of an operation to an output line.
 */
public class BufferedOutputScheduler {
	private final Executor executor;
	private final OutputLine output;
	private final AudioLineOperation operation;
	private final int frames;
	private final CompletableFuture<Void> done = new CompletableFuture<>();
	private volatile boolean running;
	private volatile boolean started;
	private long framesWritten;

	private BufferedOutputScheduler(Executor executor, OutputLine output, AudioLineOperation operation) {
		this.executor = executor;
		this.output = output;
		this.operation = operation;
		this.frames = Math.max(1, output.getBufferSize() / Math.max(1, output.getChannels()));
	}

	/**
	 * A scheduler, not yet started.
	 *
	 * @param executor  runs the write loop, or null for a thread of its own
	 * @param output    the line written to
	 * @param operation gives the blocks
	 * @return the scheduler
	 * @throws IllegalArgumentException when the line or the operation is null
	 */
	public static BufferedOutputScheduler create(Executor executor, OutputLine output, AudioLineOperation operation) {
		if (output == null) throw new IllegalArgumentException("output must not be null");
		if (operation == null) throw new IllegalArgumentException("operation must not be null");
		return new BufferedOutputScheduler(executor, output, operation);
	}

	/**
	 * Starts writing.
	 *
	 * @throws IllegalStateException when already started
	 */
	public synchronized void start() {
		if (started) throw new IllegalStateException("Already started");
		started = true;
		running = true;

		if (executor == null) {
			Thread t = new Thread(this::loop, "BufferedOutputScheduler");
			t.setDaemon(true);
			t.start();
		} else {
			executor.execute(this::loop);
		}
	}

	/** Stops writing after the block in progress. */
	public void stop() { running = false; }

	/** Whether blocks are being written. */
	public boolean isRunning() { return running; }

	/** The frames of each block. */
	public int getFrames() { return frames; }

	/** The frames written so far. */
	public synchronized long getFramesWritten() { return framesWritten; }

	/** Completes when writing ends, with the failure if the line or the operation failed. */
	public CompletableFuture<Void> getCompletion() { return done; }

	private void loop() {
		try {
			while (running && !operation.isComplete()) {
				PackedCollection block = operation.next(frames);
				output.write(block);
				synchronized (this) { framesWritten += frames; }
			}

			running = false;
			done.complete(null);
		} catch (RuntimeException e) {
			running = false;
			done.completeExceptionally(e);
		}
	}
}
