/*
 * The timing of a scene's arrangement: the measures at which the patterns restart from their
 * beginning (resets, shown as breaks on the timeline).
 */
package org.galbenia.studio.arrange;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the measures at which a scene's patterns restart.
 */
public class TimeManager {
	private final List<Integer> resets = new ArrayList<>();

	/** The measures at which the patterns restart. */
	public List<Integer> getResets() { return resets; }

	/** Copies the resets of another manager into this one. */
	public void setFrom(TimeManager other) {
		resets.clear();
		resets.addAll(other.resets);
	}
}
