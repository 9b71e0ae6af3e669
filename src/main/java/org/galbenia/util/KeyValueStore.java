/*
 * A store of string values under string keys, the form in which jobs and job factories carry
 * their settings over the wire.
 */
package org.galbenia.util;

/**
 * Something that holds string settings by key.
 */
public interface KeyValueStore {
	/**
	 * Stores a value.
	 *
	 * @param key   the key
	 * @param value the value, or null to remove the key
	 */
	void set(String key, String value);

	/**
	 * Reads a value.
	 *
	 * @param key the key
	 * @return the stored value, or null when none is stored
	 */
	default String get(String key) { return null; }
}
