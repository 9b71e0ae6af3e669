/*
 * What a view implements to follow the slots of the spatial view: published is called when a
 * timeseries is placed in (or cleared from) a slot, and scan when the playback time moves.
 */
package org.galbenia.spatial;

/**
 * Receives published timeseries and playback times from a {@link SpatialDataHub}.
 *
 * @param <T> the type of timeseries
 */
public interface SpatialDataListener<T extends SpatialTimeseries> {

	/** A timeseries was placed in a slot, or the slot was cleared (null timeseries). */
	void published(SpatialData<T> data);

	/** The playback time moved to the given time, in seconds. */
	default void scan(double time) { }
}
