/*
 * A bounded map that keeps the entries used most often (least-frequently-used eviction). Each
 * entry carries a use score: putting it gives it one use, and each read of it adds one. When a
 * new key arrives and the map is full, the entry with the lowest score leaves (the oldest one
 * among equal scores), and every remaining score is multiplied by (1 - decay), so that uses long
 * past count for less than recent ones and an entry once popular can in time be evicted.
 */
package io.galbenia.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A least-frequently-used cache with decaying use counts.
 *
 * @param <K> key type
 * @param <V> value type
 */
public class FrequencyCache<K, V> {
	private final int capacity;
	private final double decay;
	private final Map<K, Entry<V>> entries;

	/**
	 * Creates an empty cache.
	 *
	 * @param capacity the largest number of entries kept (at least 1)
	 * @param decay    the share of every use score lost at each eviction, in [0, 1)
	 */
	public FrequencyCache(int capacity, double decay) {
		if (capacity < 1) throw new IllegalArgumentException("capacity must be at least 1");
		if (decay < 0.0 || decay >= 1.0) throw new IllegalArgumentException("decay must be in [0, 1)");
		this.capacity = capacity;
		this.decay = decay;
		this.entries = new LinkedHashMap<>();
	}

	/** True when the key has an entry; this does not count as a use. */
	public synchronized boolean containsKey(K key) {
		return entries.containsKey(key);
	}

	/** The value for the key, counting one use of it, or null when it has no entry. */
	public synchronized V get(K key) {
		Entry<V> e = entries.get(key);
		if (e == null) return null;
		e.score += 1.0;
		return e.value;
	}

	/**
	 * Stores the value for the key. An existing key keeps its score plus one use; a new key
	 * starts with one use, evicting the least used entry first when the cache is full.
	 */
	public synchronized void put(K key, V value) {
		Entry<V> e = entries.get(key);
		if (e != null) {
			e.value = value;
			e.score += 1.0;
			return;
		}

		if (entries.size() >= capacity) evict();
		entries.put(key, new Entry<>(value));
	}

	/** Removes the lowest-scored entry and decays the scores of the rest. */
	private void evict() {
		K weakest = null;
		double lowest = Double.POSITIVE_INFINITY;
		for (Map.Entry<K, Entry<V>> e : entries.entrySet()) {
			if (e.getValue().score < lowest) {
				lowest = e.getValue().score;
				weakest = e.getKey();
			}
		}

		entries.remove(weakest);
		for (Entry<V> e : entries.values()) e.score *= 1.0 - decay;
	}

	/** A value and its use score. */
	private static final class Entry<V> {
		private V value;
		private double score = 1.0;

		private Entry(V value) { this.value = value; }
	}
}
