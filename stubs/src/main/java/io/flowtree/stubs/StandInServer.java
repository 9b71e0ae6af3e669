/*
 * Stand-in support: a small loopback HTTP server (the JDK's built-in one) with the helpers the
 * flowtree stand-ins for GitHub, Slack, the SMS provider and the tracker share. It stands in for
 * no outside program itself.
 */
package io.flowtree.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A loopback HTTP server whose requests all go to {@link #handle}.
 */
public abstract class StandInServer implements AutoCloseable {
	/** JSON reader and writer of the stand-ins. */
	protected static final ObjectMapper MAPPER = new ObjectMapper();

	private final HttpServer server;

	/**
	 * Starts listening on loopback.
	 *
	 * @param port the port, or 0 for any free port
	 * @throws IOException when the port cannot be bound
	 */
	protected StandInServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			try {
				handle(exchange, exchange.getRequestMethod(), exchange.getRequestURI().getRawPath(),
						exchange.getRequestBody().readAllBytes());
			} catch (RuntimeException e) {
				send(exchange, 500, "{\"error\":\"" + e + "\"}");
			} finally {
				exchange.close();
			}
		});
		server.start();
	}

	/** @return the base URL, {@code http://localhost:<port>} */
	public String baseUrl() {
		return "http://localhost:" + server.getAddress().getPort();
	}

	/** Answers one request. */
	protected abstract void handle(HttpExchange exchange, String method, String path, byte[] body) throws IOException;

	/** Sends a JSON answer. */
	protected static void send(HttpExchange exchange, int status, String json) throws IOException {
		byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, status == 204 ? -1 : bytes.length);
		if (status != 204) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		}
	}

	/** Sends a JSON tree. */
	protected static void send(HttpExchange exchange, int status, JsonNode json) throws IOException {
		send(exchange, status, MAPPER.writeValueAsString(json));
	}

	/** Parses a form or query string. */
	protected static Map<String, String> form(String text) {
		Map<String, String> values = new LinkedHashMap<>();
		if (text == null || text.isEmpty()) return values;
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
			values.put(key, value);
		}
		return values;
	}

	/** The request's query parameters. */
	protected static Map<String, String> query(HttpExchange exchange) {
		return form(exchange.getRequestURI().getRawQuery());
	}

	/** Reads a JSON body; an empty object when the body is empty. */
	protected static JsonNode json(byte[] body) throws IOException {
		return body.length == 0 ? MAPPER.createObjectNode() : MAPPER.readTree(body);
	}

	/** Stops the server. */
	@Override
	public void close() {
		server.stop(0);
	}
}
