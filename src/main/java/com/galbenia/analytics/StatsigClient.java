/*
 * Sends analytics events to Statsig as a single JSON POST per publish call, with the endpoint
 * taken from the AR_ANALYTICS_URL property or a built-in default. The API key is passed in or read
 * from the "key" entry of the statsig.properties classpath resource.
 */
package com.galbenia.analytics;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Instant;
import java.util.Objects;
import java.util.Properties;

import org.galbenia.io.ConsoleFeatures;
import org.galbenia.io.SystemUtils;

public class StatsigClient implements ConsoleFeatures {
	private static final String API_URL = SystemUtils.getProperty("AR_ANALYTICS_URL", "https://events.statsigapi.net/v1/log_event");
	private final HttpClient httpClient;
	private final ObjectMapper objectMapper;
	private String sdkKey;

	public StatsigClient() throws IOException {
		this(loadKey());
	}

	public StatsigClient(String key) {
		// A null key is rejected at construction, so a properties file without a "key" entry fails
		// here.
		this.sdkKey = Objects.requireNonNull(key);
		this.httpClient = HttpClient.newHttpClient();
		this.objectMapper = new ObjectMapper();
	}

	public void publish(StatsigPayload payload) throws IOException, InterruptedException {
		log("Publishing " + payload.getEvents().size() + " events");

		// Serialize payload
		String jsonPayload = objectMapper.writeValueAsString(payload);

		// Build HTTP Request
		String clientTime = Instant.now().toString();
		// The client time header is the current instant as ISO-8601 text, as Instant.toString
		// produces.
		HttpRequest request = HttpRequest.newBuilder()
				.uri(URI.create(API_URL))
				.header("statsig-api-key", sdkKey)
				.header("Content-Type", "application/json")
				.header("STATSIG-CLIENT-TIME", clientTime)
				.POST(HttpRequest.BodyPublishers.ofString(jsonPayload))
				.build();

		// Send request
		HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());

		// The status code is logged, and a status outside 2xx fails the publish
		log("Sent " + payload.getEvents().size() + " events" + " (" + response.statusCode() + ")");
		// A non-2xx status reaches callers as an IOException, the same type as a network failure,
		// after the status has been logged.
		if (response.statusCode() < 200 || response.statusCode() >= 300) {
			throw new IOException("Statsig responded with status " + response.statusCode());
		}
	}

	/**
	 * Reads the resource again on every call; nothing is cached.
	 */
	protected static String loadKey() throws IOException {
		Properties properties = new Properties();
		try (InputStream in = StatsigClient.class.getResourceAsStream("/statsig.properties")) {
			properties.load(in);
		}
		return properties.getProperty("key");
	}
}
