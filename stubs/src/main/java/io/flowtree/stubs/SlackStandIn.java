/*
 * Stands in for Slack's Web API (chat.postMessage, conversations.create, conversations.archive)
 * on loopback. It checks the bot token, creates channels with ids of its own, refuses posts to
 * unknown or archived channels the way Slack does, and keeps every posted message so a test or a
 * person can read what the controller said.
 */
package io.flowtree.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Loopback Slack Web API.
 */
public class SlackStandIn extends StandInServer {
	/** One posted message. */
	public record Message(String channel, String text, String ts) { }

	private final String token;
	private final Map<String, String> channels = new LinkedHashMap<>();
	private final Map<String, Boolean> archived = new LinkedHashMap<>();
	private final List<Message> messages = new ArrayList<>();
	private long clock = 1_000_000;

	/**
	 * @param port  the port, or 0 for any
	 * @param token the bot token requests must carry
	 */
	public SlackStandIn(int port, String token) throws IOException {
		super(port);
		this.token = token;
	}

	/** Adds an existing channel. */
	public synchronized void addChannel(String id, String name) {
		channels.put(id, name);
		archived.put(id, false);
	}

	/** @return the messages posted to a channel, oldest first */
	public synchronized List<Message> messages(String channel) {
		return messages.stream().filter(m -> m.channel().equals(channel)).toList();
	}

	/** @return whether the channel is archived */
	public synchronized boolean isArchived(String channel) {
		return Boolean.TRUE.equals(archived.get(channel));
	}

	/** @return channel ids by name */
	public synchronized Map<String, String> channelsByName() {
		Map<String, String> byName = new LinkedHashMap<>();
		channels.forEach((id, name) -> byName.put(name, id));
		return byName;
	}

	@Override
	protected synchronized void handle(HttpExchange exchange, String method, String path, byte[] body) throws IOException {
		ObjectNode reply = MAPPER.createObjectNode();
		if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
			send(exchange, 200, reply.put("ok", false).put("error", "invalid_auth"));
			return;
		}
		JsonNode request = json(body);
		String channel = request.path("channel").asText(null);
		switch (path) {
			case "/chat.postMessage" -> {
				if (channel == null || !channels.containsKey(channel)) {
					reply.put("ok", false).put("error", "channel_not_found");
				} else if (isArchived(channel)) {
					reply.put("ok", false).put("error", "is_archived");
				} else {
					String ts = (clock++) + ".000100";
					messages.add(new Message(channel, request.path("text").asText(""), ts));
					reply.put("ok", true).put("channel", channel).put("ts", ts);
				}
			}
			case "/conversations.create" -> {
				String name = request.path("name").asText("");
				if (name.isEmpty() || channels.containsValue(name)) {
					reply.put("ok", false).put("error", name.isEmpty() ? "invalid_name" : "name_taken");
				} else {
					String id = "C" + String.format("%08d", channels.size() + 1);
					addChannel(id, name);
					reply.put("ok", true).putObject("channel").put("id", id).put("name", name);
				}
			}
			case "/conversations.archive" -> {
				if (channel == null || !channels.containsKey(channel)) {
					reply.put("ok", false).put("error", "channel_not_found");
				} else if (isArchived(channel)) {
					reply.put("ok", false).put("error", "already_archived");
				} else {
					archived.put(channel, true);
					reply.put("ok", true);
				}
			}
			default -> reply.put("ok", false).put("error", "unknown_method");
		}
		send(exchange, 200, reply);
	}

	/**
	 * Runs the stand-in until the process ends.
	 *
	 * @param args port and token (defaults 7781 and {@code xoxb-standin})
	 */
	public static void main(String[] args) throws Exception {
		SlackStandIn slack = new SlackStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 7781,
				args.length > 1 ? args[1] : "xoxb-standin");
		System.out.println("Slack stand-in at " + slack.baseUrl());
		Thread.currentThread().join();
	}
}
