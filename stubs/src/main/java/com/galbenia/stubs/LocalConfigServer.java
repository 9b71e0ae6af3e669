/*
 * Stand-in for the remote configuration server (the web host that serves the versioned config
 * JSON named by RingsJavaFX.CONFIG_URL, its refUrl hop and the asset groups' listing). This
 * loopback HTTP server serves the JSON files of one local folder: GET /<name> answers with the
 * file <folder>/<name> (404 when absent). Run it with
 *     java com.galbenia.stubs.LocalConfigServer <folder> [port]
 * and point the config setting at http://127.0.0.1:<port>/<file>.json.
 */
package com.galbenia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * A loopback server of configuration files.
 */
public class LocalConfigServer implements AutoCloseable {
	private final Path folder;
	private final HttpServer server;

	/**
	 * Starts serving the folder on the given loopback port (0 picks a free one).
	 */
	public LocalConfigServer(Path folder, int port) throws IOException {
		this.folder = folder.toAbsolutePath().normalize();
		this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		this.server.createContext("/", this::handle);
		this.server.start();
	}

	/** The address of a file of the folder, as the program would be given it. */
	public String url(String name) {
		return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/" + name;
	}

	private void handle(HttpExchange exchange) throws IOException {
		try (exchange) {
			Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
			if (!"GET".equals(exchange.getRequestMethod()) || !file.startsWith(folder) || !Files.isRegularFile(file)) {
				exchange.sendResponseHeaders(404, -1);
				return;
			}

			byte[] body = Files.readAllBytes(file);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
	}

	@Override
	public void close() {
		server.stop(0);
	}

	/** Serves args[0] on port args[1] (default 8360) until stopped. */
	public static void main(String[] args) throws IOException {
		if (args.length < 1) {
			System.err.println("Usage: java com.galbenia.stubs.LocalConfigServer <folder> [port]");
			System.exit(1);
		}

		LocalConfigServer s = new LocalConfigServer(Paths.get(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8360);
		System.out.println("Serving " + args[0] + " at " + s.url(""));
	}
}
