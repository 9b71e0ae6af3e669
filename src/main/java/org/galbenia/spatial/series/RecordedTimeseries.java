/*
 * A recording made through the recording line, known by the library key its audio is saved
 * under. A recording session is a group whose children are the samples cut from it as they are
 * written; a group shows the values of its samples and lasts as long as the longest of them.
 */
package org.galbenia.spatial.series;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.galbenia.spatial.SpatialTimeseries;
import org.galbenia.spatial.SpatialValue;
import org.galbenia.spatial.TemporalSpatialContext;

/**
 * A recorded sample, or a group of the samples of one recording session.
 */
public class RecordedTimeseries implements SpatialTimeseries {
	private final String key;
	private final boolean group;
	private final List<RecordedTimeseries> children = new CopyOnWriteArrayList<>();

	/** A single recorded sample. */
	public RecordedTimeseries(String key) {
		this(key, false);
	}

	/**
	 * @param key   the library key of the recording
	 * @param group whether this is a recording session that holds samples
	 */
	public RecordedTimeseries(String key, boolean group) {
		this.key = key;
		this.group = group;
	}

	@Override
	public String getKey() { return key; }

	/** Whether this is a recording session that holds samples. */
	public boolean isGroup() { return group; }

	/** The samples of the session, in the order they were written; callers add to this list. */
	public List<RecordedTimeseries> getChildren() { return children; }

	/** The values of the samples; a sample on its own has none until its details are loaded. */
	@Override
	public List<SpatialValue> elements(TemporalSpatialContext context) {
		List<SpatialValue> values = new ArrayList<>();
		children.forEach(c -> values.addAll(c.elements(context)));
		return values;
	}

	/** The duration of the longest sample. */
	@Override
	public double getDuration(TemporalSpatialContext context) {
		return children.stream().mapToDouble(c -> c.getDuration(context)).max().orElse(0.0);
	}

	/** A group with no samples is empty; a sample is not. */
	@Override
	public boolean isEmpty() { return group && children.isEmpty(); }
}
