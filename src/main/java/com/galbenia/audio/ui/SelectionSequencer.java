/*
 * Hands each selection request a generation number from a shared counter. A ticket stays current
 * only until a later begin runs, and its future records once whether it published.
 */
package com.galbenia.audio.ui;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Orders asynchronous selections so only the newest one publishes its result.
 */
public class SelectionSequencer {
	private final AtomicLong latest = new AtomicLong();

	/**
	 * Begin accounting for one selection request.
	 *
	 * @return the request's publication right and completion result
	 */
	public Ticket begin() {
		// incrementAndGet gives each ticket a unique generation and makes every earlier ticket
		// stale at once: with tickets 1 and 2 issued, only 2 is current.
		return new Ticket(latest.incrementAndGet());
	}

	/**
	 * Publication right and completion result for one requested selection.
	 */
	public final class Ticket {
		private final long generation;
		private final CompletableFuture<Boolean> result = new CompletableFuture<>();

		private Ticket(long generation) {
			this.generation = generation;
		}

		/**
		 * Whether this request has not been replaced by a newer one.
		 *
		 * @return True when this request still owns publication ordering
		 */
		public boolean isCurrent() {
			return latest.get() == generation;
		}

		/**
		 * Publish this request only when it remains current.
		 *
		 * @param publication Publication to run for a current request
		 * @return True when the request remained current and was published
		 */
		public boolean publish(Runnable publication) {
			// A ticket publishes or is rejected at most once. Later calls return false without
			// running anything.
			if (result.isDone()) return false;
			if (!isCurrent()) {
				result.complete(false);
				return false;
			}

			publication.run();
			result.complete(true);
			return true;
		}

		/**
		 * Mark this request as failed without publication.
		 */
		public void fail() {
			// This has no effect if the result is already completed, whether by publish or an
			// earlier fail.
			result.complete(false);
		}

		/**
		 * @return Completion result for the complete selection request chain
		 */
		public CompletableFuture<Boolean> result() {
			return result;
		}
	}
}
