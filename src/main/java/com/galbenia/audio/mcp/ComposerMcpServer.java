/*
 * Serves MCP as JSON-RPC over HTTP on the loopback interface. An exchange first passes the origin,
 * method and size checks in `handle(HttpExchange)`. Then `handle(String)` parses the JSON and
 * refuses batches. Finally `handle(JsonNode)` validates the message and dispatches `initialize`,
 * `ping`, `tools/list` or `tools/call`, with tool work delegated to `ComposerTools`. `start` and
 * `stop` are synchronized and share the `http` and `executor` fields, which are either both set or
 * both null. A single daemon thread handles requests one at a time.
 */
package com.galbenia.audio.mcp;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.galbenia.io.ConsoleFeatures;

/**
 * The MCP composer server: pattern rendering as a Model Context Protocol service.
 *
 * <p>Spoken as JSON-RPC 2.0 over HTTP: every exchange is a POST to
 * {@value #ENDPOINT} answered with one JSON message, with no batches.</p>
 *
 * <p>The protocol is {@link #handle(JsonNode)}: message in, response or
 * {@code null} out. The HTTP layer around it only moves bytes.</p>
 */
public class ComposerMcpServer implements HttpHandler, ConsoleFeatures {

	/** The default port the server listens on. */
	public static final int DEFAULT_PORT = 8357;

	/** The path the MCP endpoint answers on. */
	public static final String ENDPOINT = "/mcp";

	/** The name this server introduces itself as. */
	public static final String SERVER_NAME = "rings-composer";

	/** The protocol revision spoken. */
	public static final String PROTOCOL_VERSION = "2025-06-18";

	/** The protocol revisions accepted, newest first. */
	public static final List<String> SUPPORTED_VERSIONS =
			List.of(PROTOCOL_VERSION, "2025-03-26", "2024-11-05");

	/**
	 * The request body limit is 4 MiB; bodies are read up to one byte past this to detect
	 * oversize.
	 */
	private static final int MAX_BODY = 4 * 1024 * 1024;
	/**
	 * Hosts are compared in lowercase; the bracketed `[::1]` form is listed because `URI.getHost`
	 * keeps the brackets of IPv6 literals.
	 */
	private static final Set<String> LOOPBACK_HOSTS =
			Set.of("localhost", "127.0.0.1", "[::1]", "::1");

	private static final String INSTRUCTIONS =
			"Rings renders patterns written in its pattern text format to audio, using its sample library for every note's sound. Call describe_pattern_format to learn the format, list_instruments or list_samples to find sounds, then render_pattern. Errors name what is wrong with a request so it can be corrected.";

	private final ComposerTools tools;
	private final String version;
	private final ObjectMapper mapper;
	/**
	 * Null while stopped; `start` sets it and `executor` together, and `stop` clears both.
	 */
	private HttpServer http;
	private ExecutorService executor;

	/**
	 * @param tools   the tools offered
	 * @param version the version reported to clients
	 */
	public ComposerMcpServer(ComposerTools tools, String version) {
		this.tools = tools;
		this.version = version;
		this.mapper = new ObjectMapper();
	}

	/**
	 * Handles one parsed JSON-RPC message.
	 *
	 * @return the response to send, or {@code null} when the message is a
	 *         notification or a response (neither is answered)
	 */
	public JsonRpcResponse handle(JsonNode message) {
		// With no message object there is no request id to echo, so the error is built without
		// one.
		if (message == null || !message.isObject()) {
			return JsonRpcResponse.error(-32600,
					"Expected a JSON-RPC message object");
		}

		JsonRpcRequest request = new JsonRpcRequest(message);

		// Responses sent by the client are dropped before validation, so they never produce a
		// reply.
		if (request.isResponse()) {
			return null;
		}

		// Validity is checked before the notification test, so a malformed notification still
		// draws a -32600 reply.
		String problem = request.getProblem();
		if (problem != null) {
			return request.fail(-32600, problem);
		}

		if (request.isNotification()) {
			return null;
		}

		// Unknown method names fall to -32601; `tools/call` reports its own parameter errors.
		// A runtime failure while handling is answered with -32603 so the client still gets a
		// reply.
		try {
			return switch (request.getMethod()) {
				case "initialize" -> request.respond(initialize(request.getParams()));
				case "ping" -> request.respond(mapper.createObjectNode());
				case "tools/list" -> {
					ObjectNode result = mapper.createObjectNode();
					result.set("tools", tools.listTools());
					yield request.respond(result);
				}
				case "tools/call" -> callTool(request);
				default -> request.fail(-32601,
						"Method not found: " + request.getMethod());
			};
		} catch (RuntimeException e) {
			warn("MCP request failed", e);
			return request.fail(-32603, "Internal error: " + e.getMessage());
		}
	}

	/**
	 * Handles one raw HTTP body.
	 *
	 * @return the response body to send, or {@code null} when nothing should be
	 *         sent back
	 */
	public String handle(String body) {
		JsonNode message;

		try {
			// Only syntax errors become -32700; a null or non-object result is left to the message
			// handler, which answers -32600.
			message = mapper.readTree(body);
		} catch (JsonProcessingException e) {
			return JsonRpcResponse.error(-32700,
					"The message is not valid JSON: " + e.getOriginalMessage()).toString();
		}

		// A top-level array is refused as a whole rather than answered element by element.
		JsonRpcResponse response = message != null && message.isArray()
				? JsonRpcResponse.error(-32600,
						"JSON-RPC batches are not supported; send one message per request")
				: handle(message);

		// A null response means nothing is sent; the HTTP layer then replies 202 with no body.
		return response == null ? null : response.toString();
	}

	private ObjectNode initialize(JsonNode params) {
		// A missing version defaults to our own; for example, a request for 2025-03-26 is agreed
		// as asked, while an unlisted version is answered with `PROTOCOL_VERSION`.
		String requested = params.path("protocolVersion").asText(PROTOCOL_VERSION);
		String agreed = SUPPORTED_VERSIONS.contains(requested) ? requested : PROTOCOL_VERSION;

		ObjectNode result = mapper.createObjectNode();
		result.put("protocolVersion", agreed);
		// The tool set never changes while running, so `listChanged` is reported as false.
		result.putObject("capabilities").putObject("tools").put("listChanged", false);

		ObjectNode info = result.putObject("serverInfo");
		info.put("name", SERVER_NAME);
		info.put("version", version);

		result.put("instructions", INSTRUCTIONS);
		return result;
	}

	private JsonRpcResponse callTool(JsonRpcRequest request) {
		JsonNode params = request.getParams();
		// A missing `name` field gives null here, which is reported as a parameter error below.
		String name = params.path("name").asText(null);

		if (name == null) {
			return request.fail(-32602,
					"tools/call needs the name of a tool");
		}

		// Checking here turns an unknown name into a -32602 reply instead of the
		// IllegalArgumentException that `ComposerTools.call` would throw.
		if (!tools.hasTool(name)) {
			return request.fail(-32602, "Unknown tool: " + name);
		}

		// When `arguments` is absent, `get` yields null and the tool receives null.
		return request.respond(tools.call(name, params.get("arguments")));
	}

	/**
	 * Starts serving, bound to the loopback address.
	 *
	 * @return the address the server is listening on
	 */
	public synchronized InetSocketAddress start(int port) throws IOException {
		// Only one server per instance; the caller must `stop` before starting again.
		if (http != null) throw new IllegalStateException("The MCP server is already running");

		// The server binds only to the loopback address; a backlog of 0 leaves the queue length to
		// the system default.
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		// A single daemon thread serializes every request, and being a daemon it does not keep the
		// JVM alive on its own.
		executor = Executors.newSingleThreadExecutor(r -> {
			Thread t = new Thread(r, "Rings MCP Server");
			t.setDaemon(true);
			return t;
		});

		http.setExecutor(executor);
		http.createContext(ENDPOINT, this);
		http.start();

		InetSocketAddress address = http.getAddress();
		log("MCP server listening at http://" + address.getHostString() + ":" + address.getPort() + ENDPOINT);
		return address;
	}

	/** Stops serving; safe to call when already stopped. */
	public synchronized void stop() {
		if (http == null) return;
		// A delay of 0 stops at once without waiting for exchanges in progress; `shutdownNow` then
		// interrupts the worker thread.
		http.stop(0);
		executor.shutdownNow();
		http = null;
		executor = null;
		log("MCP server stopped");
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		// The try-with-resources closes the exchange on every path, including early refusals and
		// failures.
		try (HttpExchange session = exchange) {
			// The origin is checked first, so a refused origin gets 403 whatever the method or
			// body.
			if (!isPermitted(exchange)) {
				respond(exchange, 403, null);
				return;
			}

			if (!"POST".equals(exchange.getRequestMethod())) {
				exchange.getResponseHeaders().set("Allow", "POST");
				respond(exchange, 405, null);
				return;
			}

			byte[] body;

			// One byte past the limit shows whether the body was too large
			try (InputStream in = exchange.getRequestBody()) {
				body = in.readNBytes(MAX_BODY + 1);
			}

			// For example, a body of exactly 4 MiB is accepted, while one byte more reads 4 MiB +
			// 1 and gets 413.
			if (body.length > MAX_BODY) {
				respond(exchange, 413, null);
				return;
			}

			String response = handle(new String(body, StandardCharsets.UTF_8));

			// Notifications and client responses get 202 Accepted with no body.
			if (response == null) {
				respond(exchange, 202, null);
			} else {
				exchange.getResponseHeaders().set("Content-Type", "application/json");
				respond(exchange, 200, response.getBytes(StandardCharsets.UTF_8));
			}
		} catch (RuntimeException e) {
			// Runtime failures are only logged; an `IOException` propagates to the HTTP server.
			warn("MCP request failed", e);
		}
	}

	private void respond(HttpExchange exchange, int status, byte[] body) throws IOException {
		// A length of -1 tells `HttpExchange` that no body follows.
		exchange.sendResponseHeaders(status, body == null ? -1 : body.length);

		if (body != null) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
	}

	/**
	 * DNS rebinding protection: without it, a page in a browser could point a
	 * hostname at 127.0.0.1 and drive this server as though it were a local
	 * client. A request carrying an Origin is therefore refused unless that
	 * origin is the machine itself; requests without one are accepted.
	 */
	private boolean isPermitted(HttpExchange exchange) {
		String origin = exchange.getRequestHeaders().getFirst("Origin");
		if (origin == null) return true;

		try {
			String host = URI.create(origin.trim()).getHost();
			return host != null && LOOPBACK_HOSTS.contains(host.toLowerCase(Locale.ROOT));
		} catch (IllegalArgumentException e) {
			return false;
		}
	}
}
