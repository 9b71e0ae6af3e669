/*
 * A sliding-window rate limit: at most a number of events per key within a window of time.
 */
package org.galbenia.io;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

/**
 * Allows at most {@code limit} events per key in any window of the given length.
 */
public class RateLimit {
	private final int limit;
	private final Duration window;
	private final Map<String, Deque<Long>> events = new HashMap<>();

	/**
	 * @param limit  the most events allowed per key within the window
	 * @param window the length of the window
	 */
	public RateLimit(int limit, Duration window) {
		this.limit = limit;
		this.window = window;
	}

	/** @return the most events allowed per key within the window */
	public int getLimit() { return limit; }

	/** @return the length of the window */
	public Duration getWindow() { return window; }

	/**
	 * Records an event for the key now, if the limit allows it.
	 *
	 * @param key the key, e.g. a caller
	 * @return true when the event is allowed (and counted), false when the limit is reached
	 */
	public boolean tryAcquire(String key) {
		return tryAcquire(key, System.currentTimeMillis());
	}

	/**
	 * Records an event for the key at the given time, if the limit allows it.
	 *
	 * @param key    the key
	 * @param nowMillis the time of the event in epoch milliseconds
	 * @return true when the event is allowed (and counted)
	 */
	public synchronized boolean tryAcquire(String key, long nowMillis) {
		Deque<Long> times = events.computeIfAbsent(key == null ? "" : key, k -> new ArrayDeque<>());
		long oldest = nowMillis - window.toMillis();
		while (!times.isEmpty() && times.peekFirst() <= oldest) times.pollFirst();
		if (times.size() >= limit) return false;
		times.addLast(nowMillis);
		return true;
	}
}
