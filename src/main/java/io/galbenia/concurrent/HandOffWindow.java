/*
 * A short window of busy-waiting: a thread that expects a condition to become true very soon
 * spins on it for at most the window's length before handing off to a blocking wait, which costs
 * a sleep and a wake-up. NONE is the empty window, which only tests the condition once.
 */
package io.galbenia.concurrent;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * How long a waiter may spin on a condition before it blocks instead.
 */
public final class HandOffWindow {
	/** The empty window: {@link #pollUntil} tests the condition once and does not spin. */
	public static final HandOffWindow NONE = new HandOffWindow(0, TimeUnit.NANOSECONDS);

	/** The window's length. */
	private final long nanos;

	/**
	 * @param time  The window's length in {@code unit}; not negative.
	 * @param unit  The unit of {@code time}.
	 */
	public HandOffWindow(long time, TimeUnit unit) {
		if (time < 0) throw new IllegalArgumentException("The window must not be negative");
		this.nanos = unit.toNanos(time);
	}

	/**
	 * Spins until {@code condition} holds or the window has passed.
	 *
	 * @return whether the condition held within the window.
	 */
	public boolean pollUntil(BooleanSupplier condition) {
		if (condition.getAsBoolean()) return true;

		long deadline = System.nanoTime() + nanos;
		while (System.nanoTime() - deadline < 0) {
			Thread.onSpinWait();
			if (condition.getAsBoolean()) return true;
		}

		return false;
	}
}
