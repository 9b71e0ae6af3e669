/*
 * A time series of (time, value) entries kept in one collection. Entry 0 is a header holding the
 * left and right entry indices: the entries in use are those from left + 1 up to but not
 * including right... as the purge kernel reads them, entry k lies at flat positions 2k and 2k + 1.
 */
package org.galbenia.time;

import io.galbenia.collect.TraversalPolicy;

import org.galbenia.collect.PackedCollection;

/**
 * Time-stamped values with a left/right header.
 */
public class AcceleratedTimeSeries extends PackedCollection {
	/**
	 * An empty series with room for {@code capacity} entries: left and right are both 1.
	 */
	public AcceleratedTimeSeries(int capacity) {
		super(new TraversalPolicy(capacity + 1, 2));
		setMem(0, 1, 1);
	}
}
