/*
 * Anything that can be laid out over time in the spatial view: a recording, a sound's frequency
 * analysis, a generated pattern. Given a TemporalSpatialContext, which maps time, channel, layer
 * and frequency to a position, it produces the values to draw and says how long it lasts.
 */
package org.galbenia.spatial;

import java.util.List;

/**
 * A series of values over time that can be placed in space.
 */
public interface SpatialTimeseries {

	/** The key that identifies the series (a file path or library key), or null. */
	String getKey();

	/**
	 * The values of the series, positioned through the given context.
	 */
	List<SpatialValue> elements(TemporalSpatialContext context);

	/**
	 * The length of the series, in the context's time units.
	 */
	double getDuration(TemporalSpatialContext context);

	/** Whether the series has nothing to show. */
	default boolean isEmpty() { return false; }
}
