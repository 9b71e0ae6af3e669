/*
 * The directory of people who receive alerts: each recipient name is paired with the channel that
 * reaches it, in the order the recipients were added.
 */
package org.galbenia.io;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Named alert recipients and their delivery channels.
 */
public class AlertRecipients {
	private final Map<String, AlertDeliveryProvider> recipients = new LinkedHashMap<>();

	/**
	 * Adds or replaces a recipient.
	 *
	 * @param name     the recipient's name; null is ignored
	 * @param provider the channel reaching the recipient, or null when none is configured
	 */
	public void add(String name, AlertDeliveryProvider provider) {
		if (name == null) return;
		recipients.put(name.trim(), provider);
	}

	/**
	 * The channel of a recipient.
	 *
	 * @param name the recipient's name
	 * @return the channel, or null when the recipient is unknown or has none
	 */
	public AlertDeliveryProvider get(String name) {
		return name == null ? null : recipients.get(name.trim());
	}

	/**
	 * All recipients with their channels, in the order they were added.
	 *
	 * @return an unmodifiable view
	 */
	public Map<String, AlertDeliveryProvider> all() {
		return Collections.unmodifiableMap(recipients);
	}

	/** @return true when no recipient is configured */
	public boolean isEmpty() { return recipients.isEmpty(); }
}
