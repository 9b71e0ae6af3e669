/*
 * What a view implements to follow the selected timeseries of the spatial view.
 */
package org.galbenia.spatial;

/**
 * Receives the selected timeseries from a {@link SpatialDataHub}.
 *
 * @param <T> the type of timeseries
 */
public interface SpatialSelectionListener<T extends SpatialTimeseries> {

	/** A timeseries was selected; null clears the selection. */
	void selected(T selected);
}
