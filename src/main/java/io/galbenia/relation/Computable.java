/*
 * Something that is computed, and may simply provide a value that already exists.
 */
package io.galbenia.relation;

/**
 * A computed value.
 */
public interface Computable {
	/** Whether this only provides an existing value rather than computing one. */
	default boolean isProvider() {
		return false;
	}
}
