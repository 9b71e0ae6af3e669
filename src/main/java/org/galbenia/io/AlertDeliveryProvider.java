/*
 * A channel that delivers an alert message to one recipient (for example an SMS number).
 */
package org.galbenia.io;

/**
 * Delivers alert messages to one recipient.
 */
public interface AlertDeliveryProvider {
	/**
	 * Sends one alert.
	 *
	 * @param message the message text
	 * @return true when the channel accepted the message
	 */
	boolean deliver(String message);

	/**
	 * The address this provider delivers to, for opt-out checks and logs.
	 *
	 * @return the address, or null when it has none
	 */
	default String recipient() { return null; }
}
