package io.flowtree.slack;

import java.util.HashMap;
import java.util.Map;

/**
 * In-memory deduplication for Slack events.
 *
 * <p>Each delivery id can be claimed once within the window; a repeat
 * delivery of the same id is reported so it can be skipped. Claims older than
 * the window are dropped.</p>
 *
 * <p>State is process-local and is lost on restart.</p>
 */
public class SlackEventDeduplicator {

	/** Default time a delivery id stays claimed: 15 minutes. */
	public static final long DEFAULT_WINDOW_MILLIS = 15 * 60 * 1000L;

	private final long windowMillis;

	/** Maps delivery id to the epoch-millisecond time it was claimed. */
	private final Map<String, Long> claims = new HashMap<>();

	/**
	 * Creates a deduplicator with the default 15-minute window.
	 */
	public SlackEventDeduplicator() {
		this(DEFAULT_WINDOW_MILLIS);
	}

	/**
	 * Creates a deduplicator with the given claim window.
	 *
	 * @param windowMillis how long a delivery id stays claimed, in milliseconds
	 */
	public SlackEventDeduplicator(long windowMillis) {
		this.windowMillis = windowMillis;
	}

	/**
	 * Claims a delivery id, reporting whether this is its first delivery.
	 *
	 * <p>A {@code null} or empty id is always treated as first-seen rather than
	 * deduplicated, because without a stable identifier there is nothing to key
	 * the claim on.</p>
	 *
	 * @param deliveryId the Slack delivery/message identifier, or null
	 * @return true if this delivery should be processed, false if it is a repeat
	 */
	public synchronized boolean claim(String deliveryId) {
		// Null and empty ids skip the map entirely, so they are never recorded and a later release
		// of them does nothing.
		if (deliveryId == null || deliveryId.isEmpty()) return true;
		// Pruning before the lookup makes an id whose claim has aged past the window count as
		// first-seen again, instead of staying a duplicate until some other call prunes it.
		pruneExpired();
		if (claims.containsKey(deliveryId)) return false;
		// The claim time is the first delivery's time; a repeat never refreshes it, so an id
		// expires one window after its first claim, however often it is redelivered.
		claims.put(deliveryId, System.currentTimeMillis());
		return true;
	}

	/**
	 * Releases a delivery id so a later delivery of the same id is processed
	 * instead of treated as a duplicate.
	 *
	 * @param deliveryId the Slack delivery/message identifier, or null
	 */
	public synchronized void release(String deliveryId) {
		if (deliveryId == null || deliveryId.isEmpty()) return;
		claims.remove(deliveryId);
	}

	/**
	 * Returns the number of delivery ids currently claimed and within the window.
	 *
	 * @return live claim count
	 */
	public synchronized int size() {
		pruneExpired();
		return claims.size();
	}

	/**
	 * Drops claims older than the window, so the map stays bounded.
	 */
	private synchronized void pruneExpired() {
		long oldest = System.currentTimeMillis() - windowMillis;
		// Strict less-than keeps a claim made exactly windowMillis ago; with the default window, a
		// claim at t is dropped by a prune at t + 900001 ms.
		claims.values().removeIf(claimedAt -> claimedAt < oldest);
	}
}
