/*
 * A job factory: the id of its task, the jobs it hands out one by one (nextJob, with
 * getCompleteness telling how far it has got), and the wire text a factory is stored and sent as
 * (encode, decode).
 */
package io.flowtree.job;

import java.lang.reflect.Constructor;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.galbenia.util.KeyValueStore;

/**
 * Produces the jobs of one task.
 */
public interface JobFactory extends KeyValueStore {
	/**
	 * @return the id of the task this factory's jobs belong to
	 */
	String getTaskId();

	/**
	 * Hands out the next job of this task.
	 *
	 * @return the next job, or null when the factory has no more; the default has none
	 */
	default Job nextJob() { return null; }

	/**
	 * Builds a job of this task from its data.
	 *
	 * @param data the job's data
	 * @return the job, or null when this factory does not build jobs from data (the default)
	 */
	default Job createJob(String data) { return null; }

	/**
	 * @return how much of the task has been handed out, from 0.0 to 1.0; the default is 1.0
	 */
	default double getCompleteness() { return 1.0; }

	/**
	 * The settings this factory carries, in a stable order, for {@link #encode()}.
	 *
	 * @return the settings; empty by default
	 */
	default Map<String, String> getProperties() { return new LinkedHashMap<>(); }

	/**
	 * The wire text of this factory: its class name, then {@code ::key:=value} for each property,
	 * keys and values URL-encoded.
	 *
	 * @return the wire text
	 */
	default String encode() {
		StringBuilder out = new StringBuilder(getClass().getName());
		for (Map.Entry<String, String> e : getProperties().entrySet()) {
			if (e.getValue() == null) continue;
			out.append("::").append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8))
					.append(":=").append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
		}
		return out.toString();
	}

	/**
	 * Rebuilds a factory from its {@link #encode() wire text}: the named class is created with its
	 * no-argument constructor and each property is {@link #set} on it.
	 *
	 * @param data the wire text
	 * @return the factory, or null when the text names no loadable factory class
	 */
	static JobFactory decode(String data) {
		if (data == null || data.isBlank()) return null;
		String[] parts = data.split("::");
		try {
			Class<?> type = Class.forName(parts[0].trim());
			if (!JobFactory.class.isAssignableFrom(type)) return null;
			Constructor<?> constructor = type.getDeclaredConstructor();
			constructor.setAccessible(true);
			JobFactory factory = (JobFactory) constructor.newInstance();
			for (int i = 1; i < parts.length; i++) {
				int sep = parts[i].indexOf(":=");
				if (sep < 0) continue;
				factory.set(URLDecoder.decode(parts[i].substring(0, sep), StandardCharsets.UTF_8),
						URLDecoder.decode(parts[i].substring(sep + 2), StandardCharsets.UTF_8));
			}
			return factory;
		} catch (ReflectiveOperationException | RuntimeException e) {
			return null;
		}
	}
}
