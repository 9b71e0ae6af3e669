/*
 * Sends events to an HTTP address as JSON: each batch is one POST whose body is a JSON array of
 * the events. The address comes from the remote configuration (ConfigInfo.getEventUrl).
 */
package org.galbenia.event;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.galbenia.io.ConsoleFeatures;

/**
 * Posts events to one address in batches of at most {@link #BATCH_SIZE}.
 *
 * @param <T> the event type; it must be serialisable by Jackson
 */
public class DefaultHttpEventDelivery<T> implements EventDelivery<T>, ConsoleFeatures {
	/** The most events sent in one request. */
	public static final int BATCH_SIZE = 20;

	private final String url;
	private final HttpClient client;
	private final ObjectMapper mapper;

	/**
	 * Creates a delivery posting to the given address.
	 */
	public DefaultHttpEventDelivery(String url) {
		this.url = url;
		this.client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
		this.mapper = new ObjectMapper();
	}

	@Override
	public boolean deliver(T event) {
		return event != null && post(List.of(event));
	}

	/**
	 * Sends the supplied events in batches of at most {@link #BATCH_SIZE}, stopping at the first
	 * batch that is refused.
	 */
	@Override
	public int deliverAll(Supplier<T> events) {
		int total = 0;

		while (true) {
			List<T> batch = new ArrayList<>();
			while (batch.size() < BATCH_SIZE) {
				T event = events.get();
				if (event == null) break;
				batch.add(event);
			}

			if (batch.isEmpty() || !post(batch)) return total;
			total += batch.size();
			if (batch.size() < BATCH_SIZE) return total;
		}
	}

	/**
	 * Posts one batch; true when the server answers with a 2xx status.
	 */
	protected boolean post(List<T> batch) {
		try {
			HttpRequest request = HttpRequest.newBuilder(URI.create(url))
					.timeout(Duration.ofSeconds(30))
					.header("Content-Type", "application/json")
					.POST(HttpRequest.BodyPublishers.ofString(mapper.writeValueAsString(batch)))
					.build();
			HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
			if (response.statusCode() / 100 != 2) {
				warn("Event delivery to " + url + " refused (" + response.statusCode() + ")");
				return false;
			}

			return true;
		} catch (IOException | IllegalArgumentException e) {
			warn("Event delivery to " + url + " failed (" + e.getMessage() + ")");
			return false;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		}
	}
}
