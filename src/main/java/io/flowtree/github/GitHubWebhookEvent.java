/*
 * Wraps one webhook delivery as its event type plus parsed payload, and derives the pull request,
 * the branch details and a Slack notification line from them. parse rejects any body that is not a
 * JSON object. The accessors read through path, so absent fields give empty text or null instead
 * of exceptions. notification looks up a renderer by type and action and applies it only when a
 * pull request is present.
 */
package io.flowtree.github;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Map;
import java.util.function.Function;

/**
 * A GitHub webhook delivery: the event type from the {@code X-GitHub-Event}
 * header together with its parsed JSON payload.
 *
 * <p>The event type is kept separate from the payload because the payload alone
 * does not carry it.</p>
 *
 * @param eventType the {@code X-GitHub-Event} header value (e.g. {@code pull_request}, {@code ping})
 * @param payload   the parsed JSON payload
 */
public record GitHubWebhookEvent(String eventType, JsonNode payload) {

	/** The request header carrying the event type. */
	public static final String EVENT_HEADER = "X-GitHub-Event";

	/** The request header carrying the delivery id. */
	public static final String DELIVERY_HEADER = "X-GitHub-Delivery";

	/** The event type GitHub sends when a webhook is created. */
	public static final String PING = "ping";

	private static final ObjectMapper MAPPER = new ObjectMapper();

	/**
	 * The Slack-ready notification line for each subscribed action, as a function
	 * of this event, keyed by {@code eventType.action}. Kept as data rather than a
	 * switch so {@link #notification()} does not grow with every subscribed
	 * action. Requires a pull request; the caller checks.
	 */
	private static final Map<String, Function<GitHubWebhookEvent, String>> NOTIFICATIONS = Map.of(
			"pull_request.closed", GitHubWebhookEvent::closedMessage,
			"pull_request.converted_to_draft",
			e -> e.pullRequest().slackLink() + " converted to draft by " + e.senderLogin(),
			"pull_request.ready_for_review",
			e -> e.pullRequest().slackLink() + " marked ready for review by " + e.senderLogin()
	);

	/**
	 * Parses a webhook delivery body.
	 *
	 * @param eventType the {@code X-GitHub-Event} header value
	 * @param body      the request body bytes
	 * @return the parsed event
	 * @throws IOException if the body is not a valid JSON object
	 */
	public static GitHubWebhookEvent parse(String eventType, byte[] body) throws IOException {
		JsonNode payload = MAPPER.readTree(body);
		// A JSON array, a scalar or an absent value are all refused, so every accessor below can
		// treat payload as an object.
		if (payload == null || !payload.isObject()) {
			throw new IOException("webhook body is not a JSON object");
		}
		return new GitHubWebhookEvent(eventType, payload);
	}

	/**
	 * {@return the payload's {@code action}, or empty}
	 */
	public String action() {
		// path never returns null, so a payload without an action gives an empty string, which
		// matches no notification key.
		return payload.path("action").asText("");
	}

	/**
	 * {@return the event's {@code pull_request} object, or {@code null} when the
	 * payload carries none}
	 */
	public PullRequest pullRequest() {
		JsonNode pr = payload.path("pull_request");
		// A new PullRequest view is built on every call; a pull_request field that is JSON null or
		// not an object yields null.
		return pr.isObject() ? new PullRequest(pr) : null;
	}

	/**
	 * {@return the head branch the event concerns, or {@code null}}
	 */
	public String headBranch() {
		PullRequest pr = pullRequest();
		return pr == null ? null : pr.headBranch();
	}

	/**
	 * {@return the pull request's head repository URL, or {@code null}}
	 */
	public String headRepoUrl() {
		PullRequest pr = pullRequest();
		return pr == null ? null : pr.headRepoUrl();
	}

	/**
	 * The Slack-ready line for this event's subscribed action. Null when the
	 * event is not a subscribed action, or the payload carries no pull request.
	 *
	 * @return the rendered notification message
	 */
	public String notification() {
		// The key joins type and action. For example, a pull_request delivery with action closed
		// looks up "pull_request.closed" and renders closedMessage, while a ping or an
		// unsubscribed action finds nothing.
		Function<GitHubWebhookEvent, String> render = NOTIFICATIONS.get(eventType + "." + action());
		// This pull-request check is what lets every renderer call pullRequest() without its own
		// null test.
		return render != null && pullRequest() != null ? render.apply(this) : null;
	}

	/**
	 * The message for {@code closed}: merged names the branch and the merging
	 * user; closed unmerged says so plainly.
	 *
	 * @return the rendered message
	 */
	private String closedMessage() {
		PullRequest pr = pullRequest();
		if (pr.isMerged()) {
			// Falls back to the sender when merged_by carries no login.
			String by = pr.mergedBy() != null ? pr.mergedBy() : senderLogin();
			return pr.slackLink() + " merged into " + pr.baseBranchCode() + " by " + by;
		}
		return pr.slackLink() + " closed without merging by " + senderLogin();
	}

	/**
	 * {@return the login of the user who triggered the event, or {@code someone}}
	 */
	private String senderLogin() {
		// Without a sender login the message names "someone" instead of printing null.
		return payload.path("sender").path("login").asText("someone");
	}
}
