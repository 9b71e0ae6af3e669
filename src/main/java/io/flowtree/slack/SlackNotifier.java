/*
 * A Slack Web API client for one bot token: posts messages and creates and archives channels.
 * The API base URL is a setting, so a local stand-in can take Slack's place.
 */
package io.flowtree.slack;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.flowtree.JsonFieldExtractor;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import org.galbenia.io.ConsoleFeatures;
import org.galbenia.io.SystemUtils;

/**
 * Posts to Slack.
 *
 * <p>Settings: {@code FLOWTREE_SLACK_API_URL} (default {@code https://slack.com/api}) and
 * {@code FLOWTREE_SLACK_TOKEN}.</p>
 */
public class SlackNotifier implements ConsoleFeatures {
	private final String apiBaseUrl;
	private final String token;
	private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();

	/**
	 * @param apiBaseUrl the Web API base URL
	 * @param token      the bot token
	 */
	public SlackNotifier(String apiBaseUrl, String token) {
		this.apiBaseUrl = apiBaseUrl.replaceAll("/+$", "");
		this.token = token;
	}

	/**
	 * A notifier configured from the settings.
	 *
	 * @return the notifier, or null when no token is set
	 */
	public static SlackNotifier fromSettings() {
		String token = SystemUtils.getProperty("FLOWTREE_SLACK_TOKEN", null);
		if (token == null || token.isBlank()) return null;
		return new SlackNotifier(SystemUtils.getProperty("FLOWTREE_SLACK_API_URL", "https://slack.com/api"), token);
	}

	/**
	 * Posts a message to a channel.
	 *
	 * @param channelId the channel
	 * @param text      the message (Slack mrkdwn)
	 * @return the message timestamp Slack assigned, or null when the message was not delivered
	 */
	public String postMessage(String channelId, String text) {
		ObjectNode body = JsonFieldExtractor.MAPPER.createObjectNode();
		body.put("channel", channelId);
		body.put("text", text);
		JsonNode reply = call("chat.postMessage", body);
		return reply == null ? null : reply.path("ts").asText(null);
	}

	/**
	 * Creates a public channel.
	 *
	 * @param name the channel name
	 * @return the new channel's id, or null when it could not be created
	 */
	public String createChannel(String name) {
		ObjectNode body = JsonFieldExtractor.MAPPER.createObjectNode();
		body.put("name", name);
		JsonNode reply = call("conversations.create", body);
		return reply == null ? null : reply.path("channel").path("id").asText(null);
	}

	/**
	 * Archives a channel.
	 *
	 * @param channelId the channel
	 * @return null when archived, else the error Slack (or the transport) reported
	 */
	public String archiveChannel(String channelId) {
		ObjectNode body = JsonFieldExtractor.MAPPER.createObjectNode();
		body.put("channel", channelId);
		String[] error = new String[1];
		JsonNode reply = call("conversations.archive", body, error);
		return reply == null ? (error[0] == null ? "unknown error" : error[0]) : null;
	}

	private JsonNode call(String method, ObjectNode body) {
		return call(method, body, new String[1]);
	}

	/** Calls a Web API method; returns the reply when {@code ok} is true, else null with the error. */
	private JsonNode call(String method, ObjectNode body, String[] error) {
		try {
			HttpRequest request = HttpRequest.newBuilder(URI.create(apiBaseUrl + "/" + method))
					.timeout(Duration.ofSeconds(15))
					.header("Authorization", "Bearer " + token)
					.header("Content-Type", "application/json; charset=utf-8")
					.POST(HttpRequest.BodyPublishers.ofString(body.toString()))
					.build();
			HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString());
			JsonNode json = JsonFieldExtractor.MAPPER.readTree(response.body());
			if (response.statusCode() == 200 && json.path("ok").asBoolean(false)) return json;
			error[0] = json.path("error").asText("HTTP " + response.statusCode());
		} catch (IOException e) {
			error[0] = e.getMessage();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			error[0] = "interrupted";
		}
		warn("Slack " + method + " failed: " + error[0]);
		return null;
	}
}
