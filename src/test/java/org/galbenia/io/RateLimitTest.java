/*
 * Rules of the sliding-window rate limit: per key, and events leave the window as it slides.
 */
package org.galbenia.io;

import java.time.Duration;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class RateLimitTest {
	@Test
	public void eventsAreCountedPerKeyWithinTheWindow() {
		RateLimit limit = new RateLimit(2, Duration.ofSeconds(10));
		assertTrue(limit.tryAcquire("a", 0));
		assertTrue(limit.tryAcquire("a", 5_000));
		assertFalse(limit.tryAcquire("a", 9_999));
		assertTrue(limit.tryAcquire("b", 9_999));
		// At 10 s the first event has left the window.
		assertTrue(limit.tryAcquire("a", 10_000));
		assertFalse(limit.tryAcquire("a", 14_999));
	}
}
