/*
 * The base of the job settings groups that travel on the job-request wire (enforce-changes,
 * operator grants, post-completion command, resource limits, phase runners): each setter publishes
 * its key and value to a property sink, each group can write all its keys at once, and shared
 * parsers read numbers leniently back from the wire.
 */
package io.flowtree.jobs;

import java.util.function.BiConsumer;

/**
 * A group of job settings mirrored as wire properties.
 */
public abstract class WireConfig {
	private final BiConsumer<String, String> propertySink;

	/**
	 * @param propertySink receives (key, value) on every change, or null to publish nothing
	 */
	protected WireConfig(BiConsumer<String, String> propertySink) {
		this.propertySink = propertySink;
	}

	/**
	 * Sends one setting to the property sink; a null value clears the key.
	 *
	 * @param key the wire key
	 * @param value the wire value, or null
	 */
	protected void publish(String key, String value) {
		if (propertySink != null) propertySink.accept(key, value);
	}

	/**
	 * Writes every key of this group; keys at their default may be written as null.
	 *
	 * @param sink receives (key, value)
	 */
	protected abstract void writeWireProperties(BiConsumer<String, String> sink);

	/**
	 * Parses a positive integer.
	 *
	 * @param value the text, possibly null
	 * @param defaultValue returned for null, malformed or non-positive text
	 * @return the parsed value or the default
	 */
	public static int parsePositiveOrDefault(String value, int defaultValue) {
		return parseAtLeastOrDefault(value, 1, defaultValue);
	}

	/**
	 * Parses an integer no lower than a floor.
	 *
	 * @param value the text, possibly null
	 * @param min the lowest accepted value
	 * @param defaultValue returned for null, malformed or too-low text
	 * @return the parsed value or the default
	 */
	public static int parseAtLeastOrDefault(String value, int min, int defaultValue) {
		if (value == null || value.isBlank()) return defaultValue;
		try {
			int parsed = Integer.parseInt(value.trim());
			return parsed < min ? defaultValue : parsed;
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}
}
