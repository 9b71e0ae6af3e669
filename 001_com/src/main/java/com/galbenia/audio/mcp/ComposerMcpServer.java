package com.galbenia.audio.mcp;

import com.galbenia.config.FeatureProperties;
import com.galbenia.config.PersistentProperties;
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
import java.util.function.BooleanSupplier;

import org.galbenia.io.ConsoleFeatures;

/**
 * Exposes patterns composed as text on a streamable HTTP Model Context Protocol
 * endpoint, rendering them to audio with the instruments and samples Rings
 * already has.
 *
 * <p>When enabled by {@link #startIfEnabled()} the server listens on the
 * loopback interface and handles MCP messages addressed to
 * {@value #ENDPOINT}, four tools being offered:</p>
 * <ul>
 *   <li>{@code list_instruments} - the instruments available</li>
 *   <li>{@code list_samples} - the library samples</li>
 *   <li>{@code describe_pattern_format} - the text format accepted by requests</li>
 *   <li>{@code render_pattern} - renders a pattern composed as text to audio</li>
 * </ul>
 *
 * @see ComposerTool
 */
public class ComposerMcpServer implements HttpHandler, ConsoleFeatures {
	/**
	 * The port the server listens on when none is configured.
	 */
	public static final int DEFAULT_PORT = 8357;

	/**
	 * The path the tools are served from.
	 */
	public static final String ENDPOINT = "/mcp";

	/**
	 * The name reported in the server info sent with {@code initialize}.
	 */
	public static final String SERVER_NAME = "rings-composer";

	/**
	 * The protocol version used when the client does not name a supported one.
	 */
	public static final String PROTOCOL_VERSION = "2025-06-18";

	/**
	 * The protocol versions this server can negotiate, most preferred first.
	 */
	public static final List<String> SUPPORTED_VERSIONS =
			List.of(PROTOCOL_VERSION, "2025-03-26", "2024-11-05");

	/**
	 * The largest request body accepted, in bytes.
	 */
	private static final int MAX_BODY = 4 * 1024 * 1024;

	/**
	 * Both the bracketed and the bare IPv6 form are listed. Hosts are lowercased before the
	 * lookup.
	 */
	private static final Set<String> LOOPBACK_HOSTS =
			Set.of("localhost", "127.0.0.1", "[::1]", "::1");

	private static final String INSTRUCTIONS =
			"Rings renders patterns written in its pattern text format to audio, using its sample " +
			"library for every note's sound. Call describe_pattern_format to learn the format, " +
			"list_instruments or list_samples to find sounds, then render_pattern. Errors name " +
			"what is wrong with a request so it can be corrected.";

	private final ComposerTools tools;
	private final String version;
	private final ObjectMapper mapper;

	private HttpServer http;
	private ExecutorService executor;

	/**
	 * @param tools the tools offered to clients
	 * @param version the application version reported in the server info
	 */
	public ComposerMcpServer(ComposerTools tools, String version) {
		this.tools = tools;
		this.version = version;
		this.mapper = new ObjectMapper();
	}

	/**
	 * Handles a single MCP message, returning the response to send or null for
	 * a notification, which has no response.
	 *
	 * @param message the parsed message
	 */
	public JsonRpcResponse handle(JsonNode message) {
		if (message == null || !message.isObject()) {
			return JsonRpcResponse.error(-32600, "Expected a JSON-RPC message object");
		}

		JsonRpcRequest request = new JsonRpcRequest(message);
		// Checked before getProblem, so replies to requests never sent are dropped silently.
		if (request.isResponse()) {
			// A response from the client to a server initiated request, of
			// which this server makes none
			return null;
		}

		String problem = request.getProblem();
		if (problem != null) {
			return request.fail(-32600, problem);
		}

		// A notification never gets a response, even for an unknown method.
		if (request.isNotification()) {
			return null;
		}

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
	 * Parses and handles a JSON-RPC message.
	 *
	 * @return the response to send, or null for a notification
	 */
	public String handle(String body) {
		JsonNode message;
		try {
			message = mapper.readTree(body);
		} catch (JsonProcessingException e) {
			// There is no id to echo, because the message could not be read.
			return JsonRpcResponse.error(-32700,
					"The message is not valid JSON: " + e.getOriginalMessage()).toString();
		}

		JsonRpcResponse response;
		// A batch gets one error as a whole; its members are not handled.
		if (message != null && message.isArray()) {
			response = JsonRpcResponse.error(-32600,
					"JSON-RPC batches are not supported; send one message per request");
		} else {
			response = handle(message);
		}

		return response == null ? null : response.toString();
	}

	private ObjectNode initialize(JsonNode params) {
		// A missing version falls back to the default. An unsupported version is answered with the
		// preferred one, not refused.
		String requested = params.path("protocolVersion").asText(PROTOCOL_VERSION);

		ObjectNode result = mapper.createObjectNode();
		result.put("protocolVersion",
				SUPPORTED_VERSIONS.contains(requested) ? requested : PROTOCOL_VERSION);

		// The tool set is fixed when ComposerTools is built, so it never changes.
		result.putObject("capabilities").putObject("tools").put("listChanged", false);

		ObjectNode info = result.putObject("serverInfo");
		info.put("name", SERVER_NAME);
		info.put("version", version);

		result.put("instructions", INSTRUCTIONS);
		return result;
	}

	private JsonRpcResponse callTool(JsonRpcRequest request) {
		JsonNode params = request.getParams();
		// A missing or JSON null name yields null.
		String name = params.path("name").asText(null);
		if (name == null) {
			return request.fail(-32602, "tools/call needs the name of a tool");
		} else if (!tools.hasTool(name)) {
			return request.fail(-32602, "Unknown tool: " + name);
		}

		// The arguments may be null when the client sends none.
		return request.respond(tools.call(name, params.get("arguments")));
	}

	/**
	 * Starts the server when enabled by application preferences, and reports
	 * whether it is now running.
	 */
	public boolean startIfEnabled() {
		// Anything other than "true", ignoring case, leaves the server off, including an unset
		// property.
		boolean enabled = Boolean.parseBoolean(PersistentProperties.getProperty(
				FeatureProperties.AR_MCP_SERVER_ENABLED));
		if (!enabled) return false;

		int port = configuredPort();

		try {
			start(port);
			return true;
		} catch (IOException | IllegalArgumentException e) {
			warn("Unable to start the MCP composer server on port " + port, e);
			return false;
		}
	}

	private int configuredPort() {
		String configured = PersistentProperties.getProperty(FeatureProperties.AR_MCP_SERVER_PORT);
		if (configured == null || configured.isBlank()) {
			return DEFAULT_PORT;
		}

		try {
			// The range is not checked here; start reports a bad port.
			return Integer.parseInt(configured.trim());
		} catch (NumberFormatException e) {
			warn("Invalid " + FeatureProperties.AR_MCP_SERVER_PORT + " '" + configured +
					"'; using port " + DEFAULT_PORT);
			return DEFAULT_PORT;
		}
	}

	/**
	 * A listener suitable for stopping the server when the application shuts
	 * down.
	 */
	public BooleanSupplier getQuitListener() {
		return () -> {
			stop();
			return true;
		};
	}

	/**
	 * Starts listening for MCP messages on the loopback interface.
	 *
	 * @param port the port to listen on
	 * @return the address the server is listening on
	 * @throws IllegalStateException if the server is already running
	 */
	public synchronized InetSocketAddress start(int port) throws IOException {
		if (http != null) {
			throw new IllegalStateException("The MCP server is already running");
		}

		// Bound to loopback only. A backlog of 0 uses the system default.
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);

		// One thread, so requests and renders run one at a time. It is a daemon, so it does not
		// keep the JVM alive.
		executor = Executors.newSingleThreadExecutor(r -> {
			Thread t = new Thread(r, "Rings MCP Server");
			t.setDaemon(true);
			return t;
		});

		http.setExecutor(executor);
		http.createContext(ENDPOINT, this);
		http.start();

		// Gives the actual port when 0 was requested.
		InetSocketAddress address = http.getAddress();
		log("MCP server listening at http://" + address.getHostString() + ":" + address.getPort() + ENDPOINT);
		return address;
	}

	/**
	 * Stops the server.
	 */
	public synchronized void stop() {
		if (http == null) return;

		// No wait for open exchanges. shutdownNow interrupts any render in progress.
		http.stop(0);
		executor.shutdownNow();
		http = null;
		executor = null;
		log("MCP server stopped");
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try (exchange) {
			// The origin check runs first, so a foreign origin gets 403 whatever the method.
			if (!isPermitted(exchange)) {
				respond(exchange, 403, null);
				return;
			} else if (!"POST".equals(exchange.getRequestMethod())) {
				exchange.getResponseHeaders().set("Allow", "POST");
				respond(exchange, 405, null);
				return;
			}

			byte[] body;
			try (InputStream in = exchange.getRequestBody()) {
				// Reads one byte past the limit to detect an oversized body without reading all of
				// it.
				body = in.readNBytes(MAX_BODY + 1);
			}

			if (body.length > MAX_BODY) {
				respond(exchange, 413, null);
				return;
			}

			String response = handle(new String(body, StandardCharsets.UTF_8));
			if (response == null) {
				// Notifications and client responses get 202 with no body.
				respond(exchange, 202, null);
			} else {
				exchange.getResponseHeaders().set("Content-Type", "application/json");
				respond(exchange, 200, response.getBytes(StandardCharsets.UTF_8));
			}
		} catch (RuntimeException e) {
			warn("MCP request failed", e);
		}
	}

	private void respond(HttpExchange exchange, int status, byte[] body) throws IOException {
		// A length of -1 means no body follows.
		exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
		if (body != null) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
	}

	/**
	 * Refuses requests whose Origin is not a loopback host; requests without
	 * an Origin are allowed.
	 */
	private boolean isPermitted(HttpExchange exchange) {
		String origin = exchange.getRequestHeaders().getFirst("Origin");
		if (origin == null) return true;

		try {
			String host = URI.create(origin.trim()).getHost();
			// An origin without a host, or one that does not parse, is refused.
			return host != null && LOOPBACK_HOSTS.contains(host.toLowerCase(Locale.ROOT));
		} catch (IllegalArgumentException e) {
			return false;
		}
	}
}
