/*
 * Checks the analytics batching of StatsigEventDelivery: events are published ten at a time,
 * a refused batch stops the delivery, a post the server refuses fails the publish, and with no
 * /statsig.properties key on the classpath nothing is sent and delivery reports failure.
 */
package com.galbenia.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.galbenia.stubs.LocalEventServer;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;

import org.galbenia.event.DefaultEvent;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class StatsigEventDeliveryTest {
	private static final StatsigPayload.StatsigUser USER = new StatsigPayload.StatsigUser(
			"u1", null, null, null, null, null, "1.0", null, null, null, null);

	/** Records the size of each published batch; refuses the batch numbered refuse (from 1). */
	private static class Recording extends StatsigEventDelivery<DefaultEvent> {
		final List<List<StatsigPayload.StatsigEvent>> published = new ArrayList<>();
		final int refuse;

		Recording(int refuse) {
			super(USER);
			this.refuse = refuse;
		}

		@Override
		protected boolean publish(List<StatsigPayload.StatsigEvent> events) {
			if (published.size() + 1 == refuse) return false;
			published.add(events);
			return true;
		}
	}

	private static LocalEventServer server;

	/** Set before StatsigClient is first used, since it reads the address once. */
	@BeforeClass
	public static void startServer() throws IOException {
		server = new LocalEventServer(0);
		System.setProperty("AR_ANALYTICS_URL", server.url());
	}

	@AfterClass
	public static void stopServer() {
		server.close();
	}

	private static Deque<DefaultEvent> events(int n) {
		Deque<DefaultEvent> d = new ArrayDeque<>();
		for (int i = 0; i < n; i++) d.add(new DefaultEvent("e" + i, i));
		return d;
	}

	@Test
	public void deliversInBatchesOfTen() {
		Recording delivery = new Recording(0);
		Deque<DefaultEvent> queue = events(25);

		assertEquals(25, delivery.deliverAll(queue::poll));
		assertEquals(3, delivery.published.size());
		assertEquals(10, delivery.published.get(0).size());
		assertEquals(5, delivery.published.get(2).size());

		StatsigPayload.StatsigEvent last = delivery.published.get(2).get(4);
		assertEquals("e24", last.getEventName());
		assertEquals(Map.of("duration", "24"), last.getMetadata());
		assertEquals("u1", last.getUser().getUserID());
	}

	@Test
	public void refusedBatchStopsDelivery() {
		Recording delivery = new Recording(2);
		Deque<DefaultEvent> queue = events(25);

		assertEquals(10, delivery.deliverAll(queue::poll));
		// The refused batch was already taken from the supplier.
		assertEquals(5, queue.size());
	}

	@Test
	public void refusedPostFailsThePublish() throws Exception {
		StatsigPayload payload = new StatsigPayload(List.of(new StatsigPayload.StatsigEvent(new DefaultEvent("x", 1), USER)));
		new StatsigClient("k").publish(payload);
		assertEquals(1, server.getBatches().size());

		server.setRefusing(true);
		assertThrows(IOException.class, () -> new StatsigClient("k").publish(payload));
	}

	@Test
	public void noKeyMeansNothingIsSent() {
		assertNull(StatsigClient.class.getResource("/statsig.properties"));
		assertFalse(new StatsigEventDelivery<DefaultEvent>(USER).deliver(new DefaultEvent("x", 1)));
	}
}
