/*
 * The base of job factories: a task id and the factory's settings in an ordered map, which is what
 * JobFactory.encode writes and JobFactory.decode restores. Settings whose key starts with
 * "requiredLabel." are the node labels the factory's jobs require.
 */
package io.flowtree.job;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A {@link JobFactory} that keeps its settings in a key-value map.
 */
public abstract class AbstractJobFactory implements JobFactory {
	/** Prefix of the settings that name a required node label. */
	public static final String REQUIRED_LABEL_PREFIX = "requiredLabel.";

	private final String taskId;
	private final Map<String, String> properties = new LinkedHashMap<>();

	/**
	 * @param taskId the id of the task this factory's jobs belong to
	 */
	protected AbstractJobFactory(String taskId) {
		this.taskId = taskId;
	}

	@Override
	public String getTaskId() { return taskId; }

	/**
	 * Stores a setting; a null value removes it.
	 *
	 * @param key the key
	 * @param value the value, or null
	 */
	@Override
	public void set(String key, String value) {
		if (value == null) {
			properties.remove(key);
		} else {
			properties.put(key, value);
		}
	}

	@Override
	public String get(String key) {
		return properties.get(key);
	}

	@Override
	public Map<String, String> getProperties() {
		return new LinkedHashMap<>(properties);
	}

	/**
	 * Requires a node label for every job of this factory.
	 *
	 * @param key the label key
	 * @param value the value the node must advertise
	 */
	public void setRequiredLabel(String key, String value) {
		set(REQUIRED_LABEL_PREFIX + key, value);
	}

	/**
	 * @return the node labels this factory's jobs require; never null
	 */
	public Map<String, String> getRequiredLabels() {
		Map<String, String> labels = new LinkedHashMap<>();
		properties.forEach((k, v) -> {
			if (k.startsWith(REQUIRED_LABEL_PREFIX)) labels.put(k.substring(REQUIRED_LABEL_PREFIX.length()), v);
		});
		return Collections.unmodifiableMap(labels);
	}
}
