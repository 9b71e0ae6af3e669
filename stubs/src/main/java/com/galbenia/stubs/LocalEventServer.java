/*
 * Stand-in for the remote analytics server (the event address a remote configuration names in
 * eventUrl, to which DefaultHttpEventDelivery posts batches of events as JSON arrays). This
 * loopback HTTP server accepts POSTs on any path, records each request body as one batch and
 * answers 200 (or 503 while refusing is switched on). Run it with
 *     java com.galbenia.stubs.LocalEventServer [port]
 * and it prints each batch it receives.
 */
package com.galbenia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A loopback server recording posted event batches.
 */
public class LocalEventServer implements AutoCloseable {
	private final HttpServer server;
	private final List<String> batches = new ArrayList<>();
	private volatile boolean refusing;
	private volatile boolean print;

	/**
	 * Starts listening on the given loopback port (0 picks a free one).
	 */
	public LocalEventServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** The address to post events to. */
	public String url() {
		return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/events";
	}

	/** The bodies received so far, one per request, in order. */
	public synchronized List<String> getBatches() {
		return new ArrayList<>(batches);
	}

	/** While on, every post is answered 503 and not recorded. */
	public void setRefusing(boolean refusing) {
		this.refusing = refusing;
	}

	private void handle(HttpExchange exchange) throws IOException {
		try (exchange) {
			if (!"POST".equals(exchange.getRequestMethod())) {
				exchange.sendResponseHeaders(405, -1);
				return;
			}

			String body;
			try (InputStream in = exchange.getRequestBody()) {
				body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}

			if (refusing) {
				exchange.sendResponseHeaders(503, -1);
				return;
			}

			synchronized (this) {
				batches.add(body);
			}

			if (print) System.out.println(body);
			exchange.sendResponseHeaders(200, -1);
		}
	}

	@Override
	public void close() {
		server.stop(0);
	}

	/** Listens on port args[0] (default 8361) and prints each batch. */
	public static void main(String[] args) throws IOException {
		LocalEventServer s = new LocalEventServer(args.length > 0 ? Integer.parseInt(args[0]) : 8361);
		s.print = true;
		System.out.println("Recording events posted to " + s.url());
	}
}
