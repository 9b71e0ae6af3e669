/*
 * A timeseries published in a numbered slot of the spatial view; a null timeseries clears the
 * slot. SpatialDataHub sends these to its data listeners.
 */
package org.galbenia.spatial;

/**
 * A timeseries placed in a slot.
 *
 * @param <T> the type of timeseries
 */
public class SpatialData<T extends SpatialTimeseries> {
	private final int index;
	private final T timeseries;

	/**
	 * @param index      the slot
	 * @param timeseries the series for the slot, or null to clear it
	 */
	public SpatialData(int index, T timeseries) {
		this.index = index;
		this.timeseries = timeseries;
	}

	/** The slot. */
	public int getIndex() { return index; }

	/** The series, or null when the slot is cleared. */
	public T getTimeseries() { return timeseries; }

	/** The key of the series, or null when there is no series or it has no key. */
	public String getKey() { return timeseries == null ? null : timeseries.getKey(); }
}
