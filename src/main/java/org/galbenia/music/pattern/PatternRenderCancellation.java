/*
 * A cancel flag that a rendering thread binds to itself, so rendering code can check it through
 * static calls without being handed the token.
 */
package org.galbenia.music.pattern;

import java.util.concurrent.CancellationException;

public class PatternRenderCancellation {

	/** The cancellation token bound to the current rendering thread, if any. */
	private static final ThreadLocal<PatternRenderCancellation> bound = new ThreadLocal<>();

	/**
	 * Volatile so that cancel, called from another thread, is seen by the rendering thread.
	 */
	private volatile boolean cancelled;

	public void cancel() {
		this.cancelled = true;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public void bind() {
		bound.set(this);
	}

	public void unbind() {
		// Clears the binding only if this token is the one bound, leaving any other token in
		// place.
		if (bound.get() == this) bound.remove();
	}

	public static boolean currentlyCancelled() {
		PatternRenderCancellation current = bound.get();
		return current != null && current.cancelled;
	}

	/**
	 * Does nothing when no token is bound; otherwise it throws, naming the frame it was given.
	 */
	public static void requireNotCancelled(int frame) {
		if (currentlyCancelled()) {
			throw new CancellationException("Pattern rendering cancelled at frame " + frame);
		}
	}
}
