/*
 * Job: the GitHub webhook, driven over HTTP against the started controller.
 */
package io.flowtree.api;

import io.flowtree.github.GitHubWebhookSignature;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Signed deliveries post their Slack line; bad and repeated ones do not. */
public class GitHubWebhookJobTest {
	/**
	 * Shared by all tests, so each delivery uses its own delivery id.
	 */
	private static ControllerFixture fx;
	/**
	 * The channel of ws-hook, whose branch feature/widgets is the head ref in every payload pr
	 * builds.
	 */
	private static String channel;

	@BeforeClass
	public static void start() throws Exception {
		fx = new ControllerFixture();
		channel = fx.workstream("ws-hook", "feature/widgets");
	}

	@AfterClass
	public static void stop() {
		fx.close();
	}

	/**
	 * Builds a closed pull request on feature/widgets. The title's angle brackets test escaping.
	 * When merged, merged_at and merged_by are added, so the posted line names the merger instead
	 * of the sender.
	 */
	private static String pr(String action, boolean merged) {
		return "{\"action\":\"" + action + "\",\"sender\":{\"login\":\"ann\"},\"pull_request\":{\"number\":7,"
				+ "\"title\":\"Add <gears>\",\"html_url\":\"https://github.com/acme/widgets/pull/7\",\"merged\":" + merged
				+ ",\"state\":\"closed\",\"head\":{\"ref\":\"feature/widgets\",\"repo\":{\"clone_url\":\"https://github.com/acme/widgets.git\"}},"
				+ "\"base\":{\"ref\":\"master\"}" + (merged ? ",\"merged_at\":\"2026-01-02T03:04:05Z\",\"merged_by\":{\"login\":\"bob\"}" : "") + "}}";
	}

	/**
	 * Sends the body with GitHub's event, delivery id and signature headers. A repeated delivery
	 * id is what marks a duplicate.
	 */
	private static HttpResponse<String> deliver(String event, String id, String body, String signature) throws Exception {
		return fx.send("POST", "/api/github/webhook", body, "X-GitHub-Event", event, "X-GitHub-Delivery", id,
				"X-Hub-Signature-256", signature, "Content-Type", "application/json");
	}

	/**
	 * Signs the body bytes with the secret that the fixture set as the controller's webhook
	 * secret, so the signature verifies.
	 */
	private static String sign(String body) {
		return new GitHubWebhookSignature(ControllerFixture.SECRET).sign(body.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void signedPingAnswersPong() throws Exception {
		// The ping body is signed exactly as sent.
		HttpResponse<String> reply = deliver("ping", "p-1", "{\"zen\":\"hi\"}", sign("{\"zen\":\"hi\"}"));
		assertEquals(200, reply.statusCode());
		assertEquals("{\"ok\":true,\"outcome\":\"pong\"}", reply.body());
	}

	@Test
	public void pullRequestActionsPostTheirLineToTheWorkstreamChannel() throws Exception {
		// Slack link syntax wraps the pull request link, and the title's angle brackets appear
		// escaped as entities.
		String link = "<https://github.com/acme/widgets/pull/7|PR #7> (Add &lt;gears&gt;)";
		// Each row holds the action, the merged flag and the expected line. Only the merged close
		// names the merger; the others name the sender.
		String[][] cases = {
				{"closed", "true", link + " merged into `master` by bob"},
				{"closed", "false", link + " closed without merging by ann"},
				{"converted_to_draft", "false", link + " converted to draft by ann"},
				{"ready_for_review", "false", link + " marked ready for review by ann"}};
		for (int i = 0; i < cases.length; i++) {
			String body = pr(cases[i][0], Boolean.parseBoolean(cases[i][1]));
			// A distinct delivery id per case keeps the cases from being treated as duplicates.
			HttpResponse<String> reply = deliver("pull_request", "d-" + i, body, sign(body));
			assertEquals(cases[i][0], "{\"ok\":true,\"outcome\":\"posted\"}", reply.body());
			var messages = fx.slack.messages(channel);
			assertEquals(cases[i][2], messages.get(messages.size() - 1).text());
		}
	}

	@Test
	public void badSignatureIsRefusedWith401() throws Exception {
		String body = pr("closed", true);
		// The signature covers a body with one extra space, so verification fails. A malformed
		// signature fails too.
		HttpResponse<String> reply = deliver("pull_request", "bad-1", body, sign(body + " "));
		assertEquals(401, reply.statusCode());
		assertEquals(401, deliver("pull_request", "bad-2", body, "sha256=zz").statusCode());
	}

	@Test
	public void repeatedDeliveryIsADuplicateAndPostsOnce() throws Exception {
		String body = pr("ready_for_review", false);
		int before = fx.slack.messages(channel).size();
		assertTrue(deliver("pull_request", "rep-1", body, sign(body)).body().contains("posted"));
		// Reusing delivery id rep-1 yields duplicate and no second post.
		assertEquals("{\"ok\":true,\"outcome\":\"duplicate\"}", deliver("pull_request", "rep-1", body, sign(body)).body());
		assertEquals(before + 1, fx.slack.messages(channel).size());
	}

	@Test
	public void unmappedBranchIsIgnored() throws Exception {
		// No workstream uses feature/other, so the event is ignored.
		String body = pr("closed", true).replace("feature/widgets", "feature/other");
		assertEquals("{\"ok\":true,\"outcome\":\"ignored\"}", deliver("pull_request", "u-1", body, sign(body)).body());
	}
}
