/*
 * Delivers DefaultEvent objects to Statsig by converting each one to a StatsigEvent for a fixed
 * user and publishing through a new StatsigClient. deliverAll drains a supplier in batches until
 * it returns null or a publish fails.
 */
package com.galbenia.analytics;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.galbenia.event.DefaultEvent;
import org.galbenia.event.EventDelivery;
import org.galbenia.io.ConsoleFeatures;

public class StatsigEventDelivery<T extends DefaultEvent> implements EventDelivery<T>, ConsoleFeatures {
	/**
	 * Static, so one value is shared by every instance.
	 */
	protected static int batchSize = 10;

	private final StatsigPayload.StatsigUser user;

	public StatsigEventDelivery(String userId, String userAgent, String appVersion) {
		this(new StatsigPayload.StatsigUser(userId, userAgent, appVersion));
	}

	public StatsigEventDelivery(StatsigPayload.StatsigUser user) {
		this.user = user;
	}

	@Override
	public int deliverAll(Supplier<T> events) {
		int total = 0;
		// With batchSize 10 and 23 events this publishes 10, 10 and 3 and returns 23; if the
		// second batch fails it returns 10, and that batch's events are already taken from the
		// supplier.
		while (true) {
			List<T> evs = nextBatch(events);
			if (evs.isEmpty()) return total;
			if (!publish(evs.stream().map(this::convert).toList())) return total;
			total += evs.size();
		}
	}

	private List<T> nextBatch(Supplier<T> events) {
		List<T> batch = new ArrayList<>();

		// Stops at batchSize or at the first null; the loop in deliverAll ends only when a batch's
		// first get returns null.
		while (true) {
			if (batch.size() >= batchSize) {
				break;
			}

			T ev = events.get();
			if (ev == null) {
				break;
			}

			batch.add(ev);
		}

		return batch;
	}

	@Override
	public boolean deliver(T event) {
		if (event == null) {
			return false;
		} else {
			return publish(List.of(convert(event)));
		}
	}

	protected boolean publish(List<StatsigPayload.StatsigEvent> events) {
		try {
			// A new client per call means the key resource is read again for every batch.
			StatsigClient client = new StatsigClient();
			client.publish(new StatsigPayload(events));
			return true;
		} catch (IOException e) {
			log("Failed to create Statsig client (" + e.getMessage() + ")");
			return false;
		} catch (InterruptedException e) {
			// Restores the interrupt flag so callers can still see the interruption.
			Thread.currentThread().interrupt();
			log("Statsig publish interrupted (" + e.getMessage() + ")");
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	protected StatsigPayload.StatsigEvent convert(T event) {
		return new StatsigPayload.StatsigEvent(event, user);
	}
}
