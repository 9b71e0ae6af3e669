/*
 * Collects events as they are recorded and hands them to an EventDelivery from a background
 * thread, so recording an event never waits on the network. Events that a delivery refuses are
 * put back at the head of the queue and tried again on the next round.
 */
package org.galbenia.event;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;

import org.galbenia.io.ConsoleFeatures;
import org.galbenia.io.SystemUtils;

/**
 * A queue of events delivered in the background. The pause between deliveries is the setting
 * {@code AR_EVENT_DELIVERY_INTERVAL} in milliseconds (default 30000).
 *
 * @param <T> the event type
 */
public class EventDeliveryQueue<T> implements ConsoleFeatures {
	/** The setting naming the pause between deliveries, in milliseconds. */
	public static final String INTERVAL_SETTING = "AR_EVENT_DELIVERY_INTERVAL";

	private final EventDelivery<T> delivery;
	private final LinkedBlockingDeque<T> events;
	private final long interval;
	private Thread thread;

	/**
	 * Creates a queue that hands events to the given delivery once started.
	 */
	public EventDeliveryQueue(EventDelivery<T> delivery) {
		this.delivery = delivery;
		this.events = new LinkedBlockingDeque<>();
		this.interval = SystemUtils.getInt(INTERVAL_SETTING).orElse(30000);
	}

	/**
	 * Adds an event; it is delivered on the next round. Null is ignored.
	 */
	public void addEvent(T event) {
		if (event != null) events.add(event);
	}

	/**
	 * Starts the daemon thread that delivers the queued events every interval. Calling it again
	 * while running does nothing.
	 */
	public synchronized void start() {
		if (thread != null) return;

		thread = new Thread(this::run, "EventDeliveryQueue");
		thread.setDaemon(true);
		thread.start();
	}

	private void run() {
		while (true) {
			try {
				Thread.sleep(interval);
			} catch (InterruptedException e) {
				return;
			}

			deliverQueued();
		}
	}

	/**
	 * Hands everything queued so far to the delivery. Events taken but not delivered go back to
	 * the front of the queue in their original order.
	 */
	private void deliverQueued() {
		if (events.isEmpty()) return;

		List<T> taken = new ArrayList<>();
		int delivered;

		try {
			delivered = delivery.deliverAll(() -> {
				T next = events.poll();
				if (next != null) taken.add(next);
				return next;
			});
		} catch (RuntimeException e) {
			warn("Event delivery failed", e);
			delivered = 0;
		}

		for (int i = taken.size() - 1; i >= delivered; i--) {
			events.addFirst(taken.get(i));
		}

		if (delivered < taken.size()) {
			log((taken.size() - delivered) + " events kept for a later delivery");
		}
	}
}
