/*
 * The effects of a scene's channels: which channels are sent through the effects (wet channels).
 */
package org.galbenia.studio.arrange;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps which channels of a scene are processed by effects.
 */
public class EfxManager {
	private final List<Integer> wetChannels = new ArrayList<>();

	/** The channels sent through the effects (may hold repeats; callers remove all). */
	public List<Integer> getWetChannels() { return wetChannels; }

	/** Copies the wet channels of another manager into this one. */
	public void setFrom(EfxManager other) {
		wetChannels.clear();
		wetChannels.addAll(other.wetChannels);
	}
}
