/*
 * A list of temporals: work that moves forward one step each time it is ticked (a player feeding
 * its next buffer, an animation advancing a frame). Ticking the list runs one step of each member,
 * in the order they were added. The program fills it while it loads, and a TemporalJob then keeps
 * ticking it on a thread of its own.
 */
package org.galbenia.time;

import java.util.ArrayList;

/**
 * An ordered list of temporals, each ticked once per {@link #tick()}.
 */
public class TemporalList extends ArrayList<Runnable> {
	/** An empty list. */
	public TemporalList() { }

	/** Runs one step of every temporal, in order. */
	public void tick() {
		for (Runnable temporal : this) {
			temporal.run();
		}
	}
}
