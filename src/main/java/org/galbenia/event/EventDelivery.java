/*
 * The sending side of analytics: something that hands events to a destination, one at a time or
 * as many as a supplier gives.
 */
package org.galbenia.event;

import java.util.function.Supplier;

/**
 * Delivers events to a destination.
 *
 * @param <T> the event type
 */
public interface EventDelivery<T> {
	/**
	 * Delivers one event.
	 *
	 * @return true if the destination accepted it
	 */
	boolean deliver(T event);

	/**
	 * Delivers events taken from the supplier until it gives null or a delivery fails.
	 *
	 * @return how many events were delivered
	 */
	default int deliverAll(Supplier<T> events) {
		int total = 0;
		while (true) {
			T event = events.get();
			if (event == null || !deliver(event)) return total;
			total++;
		}
	}
}
