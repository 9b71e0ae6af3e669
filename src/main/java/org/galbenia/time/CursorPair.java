/*
 * Two time cursors, kept in one collection: the purge of a time series drops the entries before
 * the first.
 */
package org.galbenia.time;

import org.galbenia.collect.PackedCollection;

/**
 * A pair of time cursors.
 */
public class CursorPair extends PackedCollection {
	/**
	 * The cursors at the given times.
	 */
	public CursorPair(double first, double second) {
		super(2);
		setMem(0, first, second);
	}
}
