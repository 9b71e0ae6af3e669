/*
 * Stands in for the task tracker on loopback: POST /v1/claim links a new task to a workstream,
 * GET /v1/close-out lists the workstreams with open claimed tasks, and POST /v1/close-out closes
 * a workstream's tasks with the reported outcome (merged or closed) and returns their ids. An
 * optional bearer token is checked.
 */
package io.flowtree.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Loopback tracker.
 */
public class TrackerStandIn extends StandInServer {
	/** One task. */
	public record Task(String id, String project, String release, String workstreamId, String outcome) { }

	private final String token;
	private final Map<String, Task> tasks = new LinkedHashMap<>();

	/**
	 * @param port  the port, or 0 for any
	 * @param token the bearer token requests must carry, or null for none
	 */
	public TrackerStandIn(int port, String token) throws IOException {
		super(port);
		this.token = token;
	}

	/** @return every task, in claim order */
	public synchronized List<Task> tasks() {
		return new ArrayList<>(tasks.values());
	}

	/** Claims a task for a workstream directly. */
	public synchronized String claim(String project, String release, String workstreamId) {
		String id = "T-" + (tasks.size() + 1);
		tasks.put(id, new Task(id, project, release, workstreamId, null));
		return id;
	}

	@Override
	protected synchronized void handle(HttpExchange exchange, String method, String path, byte[] body) throws IOException {
		if (token != null && !("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
			send(exchange, 401, "{\"error\":\"unauthorized\"}");
			return;
		}
		JsonNode request = json(body);
		if (path.equals("/v1/claim") && method.equals("POST")) {
			String ws = request.path("workstream_id").asText("");
			if (ws.isEmpty()) {
				send(exchange, 400, "{\"error\":\"workstream_id is required\"}");
				return;
			}
			String id = claim(request.path("project").asText(""), request.path("release").asText(""), ws);
			send(exchange, 200, MAPPER.createObjectNode().put("task_id", id));
		} else if (path.equals("/v1/close-out") && method.equals("GET")) {
			Set<String> awaiting = new LinkedHashSet<>();
			for (Task t : tasks.values()) if (t.outcome() == null) awaiting.add(t.workstreamId());
			ObjectNode reply = MAPPER.createObjectNode();
			ArrayNode ids = reply.putArray("workstream_ids");
			awaiting.forEach(ids::add);
			send(exchange, 200, reply);
		} else if (path.equals("/v1/close-out") && method.equals("POST")) {
			String ws = request.path("workstream_id").asText("");
			String outcome = request.path("outcome").asText("");
			if (!outcome.equals("merged") && !outcome.equals("closed")) {
				send(exchange, 400, "{\"error\":\"outcome must be merged or closed\"}");
				return;
			}
			ObjectNode reply = MAPPER.createObjectNode();
			ArrayNode ids = reply.putArray("task_ids");
			for (Task t : new ArrayList<>(tasks.values())) {
				if (t.workstreamId().equals(ws) && t.outcome() == null) {
					tasks.put(t.id(), new Task(t.id(), t.project(), t.release(), ws, outcome));
					ids.add(t.id());
				}
			}
			send(exchange, 200, reply);
		} else {
			send(exchange, 404, "{\"error\":\"not found\"}");
		}
	}

	/**
	 * Runs the stand-in until the process ends.
	 *
	 * @param args port (default 7784) and optionally the bearer token
	 */
	public static void main(String[] args) throws Exception {
		TrackerStandIn tracker = new TrackerStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 7784,
				args.length > 1 ? args[1] : null);
		System.out.println("Tracker stand-in at " + tracker.baseUrl());
		Thread.currentThread().join();
	}
}
