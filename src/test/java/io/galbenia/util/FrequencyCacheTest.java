/*
 * Tests the eviction rule of FrequencyCache (the cache of waveform details in AudioLibraryUI):
 * the least used entry leaves, and decay lets old uses count for less than new ones.
 */
package io.galbenia.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FrequencyCacheTest {
	@Test
	public void leastUsedEntryIsEvictedAndOldUsesDecay() {
		FrequencyCache<String, Integer> cache = new FrequencyCache<>(2, 0.5);
		cache.put("a", 1);
		cache.put("b", 2);
		cache.get("a");                 // a: 2 uses, b: 1

		cache.put("c", 3);              // b leaves; a decays to 1, c starts at 1
		assertTrue(cache.containsKey("a"));
		assertFalse(cache.containsKey("b"));

		cache.get("c");                 // c: 2, a: 1 (its earlier use has decayed)
		cache.put("d", 4);              // a leaves although it was used as often as c
		assertFalse(cache.containsKey("a"));
		assertTrue(cache.containsKey("c"));
		assertTrue(cache.containsKey("d"));
	}
}
