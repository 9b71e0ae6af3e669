/*
 * Checks the time series purge: the left cursor moves past entries older than the first cursor,
 * and a full series is compacted back to its start.
 */
package org.galbenia.time.computations;

import static org.junit.Assert.assertArrayEquals;

import io.galbenia.relation.Provider;

import org.galbenia.time.AcceleratedTimeSeries;
import org.galbenia.time.CursorPair;
import org.junit.Test;

public class AcceleratedTimeSeriesPurgeTest {
	/** Left 1, right 5; entries 2 to 4 at times 0.5, 1.0 and 2.0 with values 10, 20, 30. */
	private static AcceleratedTimeSeries series() {
		AcceleratedTimeSeries s = new AcceleratedTimeSeries(8);
		s.setMem(0, 1, 5, 0, 0, 0.5, 10, 1.0, 20, 2.0, 30);
		return s;
	}

	@Test
	public void dropsOlderEntriesAndCompacts() {
		AcceleratedTimeSeries s = series();
		new AcceleratedTimeSeriesPurge(new Provider<>(s), new Provider<>(new CursorPair(1.0, 3.0)), 1.0).get().run();
		// Entry 2 is strictly older than the cursor, so left stops on it; entry 3 equals the cursor
		// and is kept.
		assertArrayEquals(new double[] { 2, 5, 0, 0, 0.5, 10, 1.0, 20, 2.0, 30 }, s.toArray(0, 10), 0);

		AcceleratedTimeSeries full = series();
		new AcceleratedTimeSeriesPurge(new Provider<>(full), new Provider<>(new CursorPair(1.0, 3.0)), 1.0, 5).get().run();
		// Right reached the capacity of 5: entries 2 to 4 move to 1 to 3, left is 1, right 4.
		assertArrayEquals(new double[] { 1, 4, 0.5, 10, 1.0, 20, 2.0, 30 }, full.toArray(0, 8), 0);

		// Another frequency skips the advance; with left 1 nothing is compacted either.
		AcceleratedTimeSeries other = series();
		new AcceleratedTimeSeriesPurge(new Provider<>(other), new Provider<>(new CursorPair(1.0, 3.0)), 2.0, 5).get().run();
		assertArrayEquals(series().toArray(), other.toArray(), 0);
	}
}
