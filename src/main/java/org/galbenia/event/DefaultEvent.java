/*
 * An analytics event: a name, the time it was recorded, a duration in milliseconds and a map of
 * string tags. Events are handed to FXFeatures.eventListeners and from there to an
 * EventDeliveryQueue, which passes them to an EventDelivery; Jackson serialises them as JSON.
 */
package org.galbenia.event;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A named event with a timestamp, a duration and free-form tags.
 */
public class DefaultEvent {
	private String name;
	private long time;
	private long duration;
	private Map<String, String> tags;

	/** Creates an empty event, for JSON readers. */
	public DefaultEvent() {
		this(null, 0);
	}

	/**
	 * Creates an event recorded now.
	 *
	 * @param name      the event name
	 * @param duration  how long the measured work took, in milliseconds
	 */
	public DefaultEvent(String name, long duration) {
		this.name = name;
		this.duration = duration;
		this.time = System.currentTimeMillis();
		this.tags = new LinkedHashMap<>();
	}

	/** The event name. */
	public String getName() { return name; }

	/** Sets the event name. */
	public void setName(String name) { this.name = name; }

	/** When the event was recorded, in milliseconds since the epoch. */
	public long getTime() { return time; }

	/** Sets when the event was recorded. */
	public void setTime(long time) { this.time = time; }

	/** The measured duration in milliseconds. */
	public long getDuration() { return duration; }

	/** Sets the measured duration. */
	public void setDuration(long duration) { this.duration = duration; }

	/** The tags of this event; callers add entries to the returned map. */
	public Map<String, String> getTags() { return tags; }

	/** Replaces the tags of this event. */
	public void setTags(Map<String, String> tags) { this.tags = tags == null ? new LinkedHashMap<>() : tags; }

	/**
	 * The metadata sent with the event: every tag plus the duration under the key "duration".
	 */
	public Map<String, String> toMetadata() {
		Map<String, String> metadata = new HashMap<>(tags);
		metadata.put("duration", String.valueOf(duration));
		return metadata;
	}

	@Override
	public String toString() { return name + " (" + duration + " ms) " + tags; }
}
