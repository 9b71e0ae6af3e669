/*
 * Checks analytics delivery to the local stand-in of the analytics server: events recorded
 * through FXFeatures reach the server in batches of at most 20 as JSON, and events the server
 * refuses are kept and delivered on a later round.
 */
package org.galbenia.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galbenia.stubs.LocalEventServer;
import com.galbenia.ui.FXFeatures;

import java.util.List;
import java.util.function.Consumer;

import org.junit.BeforeClass;
import org.junit.Test;

public class EventDeliveryQueueTest {
	@BeforeClass
	public static void shortInterval() {
		// Set before any queue is created, so delivery rounds come often enough for the waits
		// below.
		System.setProperty(EventDeliveryQueue.INTERVAL_SETTING, "100");
	}

	private static List<String> awaitBatches(LocalEventServer server, int count) throws InterruptedException {
		// Polls at most 100 times, 50 ms apart. It returns whatever has arrived even if short, so
		// a missing batch fails an assertion rather than hanging.
		for (int i = 0; i < 100 && server.getBatches().size() < count; i++) Thread.sleep(50);
		return server.getBatches();
	}

	@Test
	public void recordedEventsArriveInBatches() throws Exception {
		try (LocalEventServer server = new LocalEventServer(0)) {
			EventDeliveryQueue<DefaultEvent> queue = new EventDeliveryQueue<>(new DefaultHttpEventDelivery<>(server.url()));
			Consumer<DefaultEvent> listener = queue::addEvent;
			// The listener list is static and shared, so the listener is removed in finally to
			// keep these events from later code.
			FXFeatures.eventListeners.add(listener);

			try {
				FXFeatures app = new FXFeatures() { };
				for (int i = 0; i < 25; i++) {
					DefaultEvent e = new DefaultEvent("render_" + i, 10L * i);
					e.getTags().put("index", String.valueOf(i));
					app.recordEvent(e);
				}
				// All 25 events are queued before delivery starts, so they split into a batch of
				// 20 and one of 5.
				queue.start();

				List<String> batches = awaitBatches(server, 2);
				assertEquals(2, batches.size());

				JsonNode first = new ObjectMapper().readTree(batches.get(0));
				JsonNode second = new ObjectMapper().readTree(batches.get(1));
				assertEquals(20, first.size());
				assertEquals(5, second.size());
				assertEquals("render_0", first.get(0).get("name").asText());
				assertEquals(0, first.get(0).get("duration").asLong());
				assertEquals("24", second.get(4).get("tags").get("index").asText());
				// Event i has duration 10 * i, so the 25th event (i = 24) carries 240 and the tag
				// "24".
				assertEquals(240, second.get(4).get("duration").asLong());
			} finally {
				FXFeatures.eventListeners.remove(listener);
			}
		}
	}

	@Test
	public void refusedEventsAreKeptForLater() throws Exception {
		try (LocalEventServer server = new LocalEventServer(0)) {
			server.setRefusing(true);
			EventDeliveryQueue<DefaultEvent> queue = new EventDeliveryQueue<>(new DefaultHttpEventDelivery<>(server.url()));
			queue.addEvent(new DefaultEvent("a", 1));
			queue.addEvent(new DefaultEvent("b", 2));
			queue.start();

			// Several delivery rounds pass while the server refuses, and nothing is recorded.
			Thread.sleep(400);
			assertTrue(server.getBatches().isEmpty());

			queue.addEvent(new DefaultEvent("c", 3));
			server.setRefusing(false);

			// The one accepted batch carries the refused events a and b first, then c, which was
			// added later.
			JsonNode batch = new ObjectMapper().readTree(awaitBatches(server, 1).get(0));
			assertEquals(3, batch.size());
			assertEquals("a", batch.get(0).get("name").asText());
			assertEquals("c", batch.get(2).get("name").asText());
		}
	}

	@Test
	public void errorEventNamesExceptionAndMessage() {
		DefaultErrorEvent e = DefaultErrorEvent.forException(new IllegalStateException("bad state"));
		assertEquals("error", e.getName());
		assertEquals("java.lang.IllegalStateException", e.getTags().get("exception"));
		assertEquals("bad state", e.toMetadata().get("message"));
		// Metadata values are strings, so the zero duration appears as "0".
		assertEquals("0", e.toMetadata().get("duration"));
	}
}
