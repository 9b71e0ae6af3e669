/*
 * The one place that spatial events go through: views report the selected timeseries, publish a
 * timeseries in a slot (or clear one) and report the playback time here, and the hub passes each
 * event on to the registered selection or data listeners.
 */
package org.galbenia.spatial;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Passes timeseries selections, publications and playback times on to its listeners.
 * {@link #getCurrent()} is the hub the application uses.
 */
public class SpatialDataHub {
	private static final SpatialDataHub current = new SpatialDataHub();

	private final List<SpatialSelectionListener<SpatialTimeseries>> selectionListeners =
			new CopyOnWriteArrayList<>();
	private final List<SpatialDataListener<SpatialTimeseries>> dataListeners =
			new CopyOnWriteArrayList<>();

	/** The hub the application uses. */
	public static SpatialDataHub getCurrent() { return current; }

	/** Registers a listener for selections. */
	public void addSelectionListener(SpatialSelectionListener<SpatialTimeseries> listener) {
		selectionListeners.add(listener);
	}

	/** Registers a listener for publications and playback times. */
	public void addDataListener(SpatialDataListener<SpatialTimeseries> listener) {
		dataListeners.add(listener);
	}

	/** Stops sending selections to a listener. */
	public void removeSelectionListener(SpatialSelectionListener<SpatialTimeseries> listener) {
		selectionListeners.remove(listener);
	}

	/** Stops sending publications and playback times to a listener. */
	public void removeDataListener(SpatialDataListener<SpatialTimeseries> listener) {
		dataListeners.remove(listener);
	}

	/** Passes a selection on to the selection listeners; null clears it. */
	public void selected(SpatialTimeseries timeseries) {
		selectionListeners.forEach(l -> l.selected(timeseries));
	}

	/** Passes a published slot on to the data listeners. */
	public void publish(SpatialData<SpatialTimeseries> data) {
		dataListeners.forEach(l -> l.published(data));
	}

	/** Clears a slot: the data listeners get the slot with no timeseries. */
	public void unpublish(int index) {
		publish(new SpatialData<>(index, null));
	}

	/** Passes the playback time, in seconds, on to the data listeners. */
	public void scan(double time) {
		dataListeners.forEach(l -> l.scan(time));
	}
}
