/*
 * Jobs of the flowtree controller, each driven by real HTTP requests against the started
 * controller and its loopback stand-ins.
 */
package io.flowtree.api;

import com.fasterxml.jackson.databind.JsonNode;

import io.flowtree.PrivateLinkDetector;
import io.flowtree.controller.RemediationBudgetGuard;
import io.flowtree.stubs.SmsStandIn;

import java.time.Duration;
import java.time.Instant;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** One short test per job. */
public class ControllerJobsTest {
	/**
	 * One fixture serves every test in the class, so each test uses its own workstream and job
	 * ids. A test that turns off the shared accept-automated-jobs switch turns it back on at its
	 * end.
	 */
	private static ControllerFixture fx;

	@BeforeClass
	public static void start() throws Exception {
		fx = new ControllerFixture();
		fx.github.setBranch("acme/widgets", "master", "c1");
		fx.github.setBranch("acme/widgets", "feature/close", "c1", "c2");
		// Registration order matters: the runner listing test reads index 0 as cuda-1 and index 1
		// as cl-1. The boolean marks cuda-1 busy and cl-1 not, and plain-1 is offline with no gpu
		// label.
		fx.github.addRunner("galbenia", "cuda-1", "online", true, "self-hosted", "linux", "ar-ci-cuda", "gpu");
		fx.github.addRunner("galbenia", "cl-1", "online", false, "self-hosted", "linux", "ar-ci-cl", "gpu");
		fx.github.addRunner("galbenia", "plain-1", "offline", false, "self-hosted", "linux", "ar-ci");
	}

	@AfterClass
	public static void stop() {
		fx.close();
	}

	@Test
	public void acceptAutomatedJobsGetShowsItAndPostSetsIt() throws Exception {
		// The switch starts on with a fresh data folder.
		assertEquals("{\"acceptAutomatedJobs\":true}", fx.send("GET", "/api/config/accept-automated-jobs", null).body());
		// The POST reply echoes the value just stored.
		assertEquals("{\"ok\":true,\"acceptAutomatedJobs\":false}",
				fx.send("POST", "/api/config/accept-automated-jobs", "{\"accept\":false}").body());
		assertEquals("{\"acceptAutomatedJobs\":false}", fx.send("GET", "/api/config/accept-automated-jobs", null).body());
		// While off, an automated submission is refused and a direct one is not.
		assertFalse(fx.json("POST", "/api/workstreams/ws-x/jobs/auto-1", "{\"status\":\"SUBMITTED\",\"triggerReason\":\"remediation\"}").path("ok").asBoolean());
		// A submission with no triggerReason counts as direct and still goes through.
		assertTrue(fx.json("POST", "/api/workstreams/ws-x/jobs/man-1", "{\"status\":\"SUBMITTED\"}").path("ok").asBoolean());
		// Turns the switch back on so later tests that submit automated work are not refused.
		fx.send("POST", "/api/config/accept-automated-jobs", "{\"accept\":true}");
	}

	@Test
	public void runnersAreListedAndSelectPicksTheFirstIdleRunnerOfThePreferredFleets() throws Exception {
		JsonNode list = fx.json("GET", "/api/runners", null);
		assertTrue(list.path("listed").asBoolean());
		assertEquals(3, list.path("runners").size());
		// Runners come back in registration order, so this is cuda-1, which is busy.
		assertFalse(list.path("runners").get(0).path("idle").asBoolean());
		assertTrue(list.path("runners").get(1).path("idle").asBoolean());

		// cuda-1 is busy, so the preferred ar-ci-cuda fleet has nothing idle; ar-ci-cl does.
		JsonNode pick = fx.json("GET", "/api/runners/select?required=gpu", null);
		// Both gpu runners match, but the only ar-ci-cuda runner is busy. Selection therefore
		// moves on to ar-ci-cl, whose runner is idle. plain-1 lacks the gpu label and is never a
		// candidate.
		assertEquals("ar-ci-cl", pick.path("fleet").asText());
		// runs_on is the picked runner's full label list, in the order it was registered.
		assertEquals("[\"self-hosted\",\"linux\",\"ar-ci-cl\",\"gpu\"]", pick.path("runs_on").toString());
		assertFalse(pick.path("hosted").asBoolean());

		JsonNode hosted = fx.json("GET", "/api/runners/select?required=arm64", null);
		// No runner carries arm64, so the answer falls back to a single hosted label.
		assertEquals("[\"ubuntu-latest\"]", hosted.path("runs_on").toString());
		assertTrue(hosted.path("hosted").asBoolean());
		// Without a required parameter the request is refused.
		assertEquals(400, fx.send("GET", "/api/runners/select", null).statusCode());
	}

	@Test
	public void blockedReportIsReturnedOnce() throws Exception {
		String path = "/api/workstreams/ws-b/jobs/job-9/blocked";
		// The detail holds escaped quotes, to check that they survive the round trip unchanged.
		assertEquals("{\"ok\":true}", fx.send("POST", path, "{\"category\":\"missing_resource\",\"detail\":\"no \\\"GPU\\\"\"}").body());
		assertEquals("{\"blocked\":true,\"category\":\"missing_resource\",\"detail\":\"no \\\"GPU\\\"\"}", fx.send("GET", path, null).body());
		// The report is consumed by the first read, so a second GET finds nothing blocked.
		assertEquals("{\"blocked\":false}", fx.send("GET", path, null).body());
		// A category outside the accepted set is refused with 400.
		assertEquals(400, fx.send("POST", path, "{\"category\":\"bored\"}").statusCode());
	}

	@Test
	public void alertFitsOneGsm7SegmentAndReachesTheSmsService() throws Exception {
		// Each repetition has 25 characters, including curly quotes and a dash that are not plain
		// ASCII, so 20 repetitions give 500 characters. That is far beyond one 160-septet segment,
		// so the controller must both convert and truncate the text.
		String longText = "Build \u201Cnightly\u201D failed \u2014 ".repeat(20);
		JsonNode reply = fx.json("POST", "/api/alerts", "{\"message\":\"" + longText + "\",\"caller\":\"job-1\"}");
		// delivered lists recipient names from the recipients file that the fixture wrote.
		assertEquals("[\"ops\"]", reply.path("delivered").toString());
		assertTrue(reply.path("septets").asInt() <= 160);
		SmsStandIn.Sms sms = fx.sms.sent().get(fx.sms.sent().size() - 1);
		assertEquals("+15550100001", sms.to());
		assertEquals(1, sms.segments());
		// The curly quotes become plain quotes and the dash becomes a hyphen after the sender
		// prefix.
		assertTrue(sms.body().startsWith("Brightfield Labs: Build \"nightly\" failed - "));
		// The truncated text ends in "..." and is followed by the opt-out footer, which is kept
		// even when the text is cut.
		assertTrue(sms.body().endsWith("... Reply STOP to unsubscribe, HELP for assistance."));
		// A request without a message is refused.
		assertEquals(400, fx.send("POST", "/api/alerts", "{\"caller\":\"job-1\"}").statusCode());
	}

	@Test
	public void inboundKeywordsAreClassifiedAnsweredAndKeptInTheOptOutStore() throws Exception {
		String inbound = fx.url("/api/sms/inbound");
		// The number is written with spaces and punctuation, and the keyword is padded and lower
		// case. Both still match the stored recipient and the STOP keyword, so numbers and
		// keywords are normalised before comparison.
		assertTrue(fx.sms.deliverInbound(inbound, "+1 (555) 010-0001", " stop ").startsWith("Brightfield Labs: You have been unsubscribed"));
		JsonNode skipped = fx.json("POST", "/api/alerts", "{\"message\":\"disk full\",\"caller\":\"job-2\"}");
		// While the recipient is opted out, the alert skips them and reports them under optedOut
		// instead of delivered.
		assertEquals("[\"ops\"]", skipped.path("optedOut").toString());
		assertTrue(fx.sms.deliverInbound(inbound, "+15550100001", "HELP").startsWith("Brightfield Labs: Automated work updates"));
		// A mixed-case START resubscribes, so the next alert reaches the recipient again. The test
		// also ends with the recipient subscribed, which the alert test needs.
		assertTrue(fx.sms.deliverInbound(inbound, "+15550100001", "Start").startsWith("Brightfield Labs: You are resubscribed"));
		assertEquals("[\"ops\"]", fx.json("POST", "/api/alerts", "{\"message\":\"disk ok\",\"caller\":\"job-2\"}").path("delivered").toString());
		// Text that is not a keyword gets no reply at all.
		assertNull(fx.sms.deliverInbound(inbound, "+15550100001", "thanks"));
	}

	@Test
	public void windowStatisticsCountOutcomesCostAndTokens() throws Exception {
		// Starting 30 minutes back keeps every event, the latest 11 minutes after t, inside the 1h
		// window.
		Instant t = Instant.now().minus(Duration.ofMinutes(30));
		String ws = "/api/workstreams/ws-stats/jobs/";
		fx.send("POST", ws + "s1", "{\"status\":\"SUBMITTED\",\"time\":\"" + t + "\"}");
		// s1 starts on node n1 60 s after t and succeeds at 660 s, giving 600 s = 600,000 ms of
		// agent wall clock, all of it on n1.
		fx.send("POST", ws + "s1", "{\"status\":\"STARTED\",\"node\":\"n1\",\"time\":\"" + t.plusSeconds(60) + "\"}");
		fx.send("POST", ws + "s1", "{\"status\":\"SUCCESS\",\"costUsd\":1.5,\"numTurns\":4,\"runner\":\"claude\",\"model\":\"m1\","
				+ "\"inputTokens\":100,\"outputTokens\":20,\"cacheReadTokens\":5,\"cacheWriteTokens\":1,\"time\":\"" + t.plusSeconds(660) + "\"}");
		fx.send("POST", ws + "s2", "{\"status\":\"SUBMITTED\",\"time\":\"" + t + "\"}");
		// s2 fails without ever starting, so it adds to cost, turns and outcomes but not to wall
		// clock or node time.
		fx.send("POST", ws + "s2", "{\"status\":\"FAILED\",\"costUsd\":0.5,\"numTurns\":1,\"time\":\"" + t.plusSeconds(120) + "\"}");
		JsonNode stats = fx.json("GET", "/api/stats?window=1h&workstream=ws-stats", null);
		assertEquals(2, stats.path("outcomes").path("finished").asInt());
		assertEquals(1, stats.path("outcomes").path("success").asInt());
		assertEquals(1, stats.path("outcomes").path("failed").asInt());
		assertEquals(1, stats.path("outcomes").path("started").asInt());
		// 1.5 + 0.5 = 2.0 dollars, and 4 + 1 = 5 turns.
		assertEquals(2.0, stats.path("totalCostUsd").asDouble(), 1e-9);
		assertEquals(5, stats.path("totalTurns").asInt());
		assertEquals(600_000, stats.path("agentWallClockMs").asLong());
		assertEquals(600_000, stats.path("busyMsByNode").path("n1").asLong());
		assertEquals(1.5, stats.path("costByRunner").path("claude").asDouble(), 1e-9);
		// Only s1 reported token counts, so coverage is 1 of the 2 finished jobs.
		assertEquals("partial:1/2", stats.path("tokens").path("coverage").asText());
		assertEquals(100, stats.path("tokens").path("input").asLong());
		// The request with window=2h is refused with 400.
		assertEquals(400, fx.send("GET", "/api/stats?window=2h", null).statusCode());
	}

	@Test
	public void lostJobIsEscalatedOncePerJob() throws Exception {
		// The workstream gives the escalation a Slack channel to post to.
		String channel = fx.workstream("ws-lost", "feature/lost");
		// Four hours is past the 240-minute limit quoted in the notice.
		Instant old = Instant.now().minus(Duration.ofHours(4));
		fx.send("POST", "/api/workstreams/ws-lost/jobs/lost-1", "{\"status\":\"SUBMITTED\",\"description\":\"port it\",\"time\":\"" + old + "\"}");
		// fresh-1 has no explicit time and must not be escalated.
		fx.send("POST", "/api/workstreams/ws-lost/jobs/fresh-1", "{\"status\":\"SUBMITTED\"}");
		// Records the SMS count, to show that the scan also sends an alert.
		int sms = fx.sms.sent().size();
		String first = fx.json("POST", "/api/jobs/lost/scan", null).path("escalated").toString();
		assertTrue(first.contains("\"lost-1\"") && !first.contains("fresh-1"));
		// A second scan escalates nothing, because each lost job is reported only once.
		assertEquals("[]", fx.json("POST", "/api/jobs/lost/scan", null).path("escalated").toString());
		String notice = fx.slack.messages(channel).get(fx.slack.messages(channel).size() - 1).text();
		assertTrue(notice.startsWith("Lost job: accepted by the controller but no worker started it in 240 minutes (jobId=lost-1 workstreamId=ws-lost description=port it)."));
		assertTrue(fx.sms.sent().size() > sms);
	}

	@Test
	public void terminalPullRequestsAreReportedToTheTracker() throws Exception {
		fx.workstream("ws-close", "feature/close");
		// feature/open gets its own extra commit, so both branches can have a pull request against
		// master.
		fx.github.setBranch("acme/widgets", "feature/open", "c1", "c3");
		fx.workstream("ws-open", "feature/open");
		// Claims one tracker task per workstream; the returned ids identify them later.
		String mergedTask = fx.tracker.claim("p", "r1", "ws-close");
		String openTask = fx.tracker.claim("p", "r1", "ws-open");
		// Pull requests are created through the controller's GitHub proxy. Only this test creates
		// any, so number 1, merged below, is the feature/close one.
		fx.send("POST", "/api/github/proxy/repos/acme/widgets/pulls", "{\"title\":\"t\",\"head\":\"feature/close\",\"base\":\"master\"}");
		fx.send("POST", "/api/github/proxy/repos/acme/widgets/pulls", "{\"title\":\"u\",\"head\":\"feature/open\",\"base\":\"master\"}");
		fx.github.merge("acme/widgets", 1);
		// close-out maps each workstream to the tasks it closed. ws-open's request is still open,
		// so ws-open is absent.
		JsonNode closed = fx.json("POST", "/api/tracker/close-out", null).path("closed");
		assertEquals("{\"ws-close\":[\"" + mergedTask + "\"]}", closed.toString());
		assertEquals("merged", fx.tracker.tasks().stream().filter(t -> t.id().equals(mergedTask)).findFirst().get().outcome());
		// The open request's task is left without an outcome.
		assertNull(fx.tracker.tasks().stream().filter(t -> t.id().equals(openTask)).findFirst().get().outcome());
	}

	@Test
	public void remediationBudgetDispatchesThenNotifiesOnceThenStaysSilent() throws Exception {
		String channel = fx.workstream("ws-rem", "feature/rem");
		String base = "/api/workstreams/ws-rem/remediation";
		// Each pass starts from the commit the previous pass produced, so the count is not reset.
		int budget = RemediationBudgetGuard.budgetFromEnv();
		// Each pass asks for approval on commit k(pass), records the dispatched job, then records
		// completion with commit k(pass+1). The next ask uses that commit.
		for (int pass = 0; pass < budget; pass++) {
			assertTrue(fx.json("POST", base, "{\"commit\":\"k" + pass + "\"}").path("dispatch").asBoolean());
			fx.send("POST", base + "/dispatched", "{\"jobId\":\"r" + pass + "\"}");
			fx.send("POST", base + "/completed", "{\"jobId\":\"r" + pass + "\",\"commit\":\"k" + (pass + 1) + "\",\"passed\":true}");
		}
		// k(budget) was produced by the last pass, so the count has reached the cap.
		JsonNode spent = fx.json("POST", base, "{\"commit\":\"k" + budget + "\"}");
		assertFalse(spent.path("dispatch").asBoolean());
		assertTrue(spent.path("reason").asText().startsWith("Per-PR remediation cap of " + budget + " passes reached"));
		// The first refusal posts one notice in the workstream channel.
		assertEquals(1, fx.slack.messages(channel).size());
		assertFalse(fx.json("POST", base, "{\"commit\":\"k" + budget + "\"}").path("dispatch").asBoolean());
		// A repeated refusal adds no further notice.
		assertEquals(1, fx.slack.messages(channel).size());
		// A commit no pass produced (a person pushed) resets the budget.
		assertTrue(fx.json("POST", base, "{\"commit\":\"human\"}").path("dispatch").asBoolean());
	}

	@Test
	public void removedWorkstreamChannelIsArchivedAfterTheDelay() throws Exception {
		String channel = fx.workstream("ws-gone", "feature/gone");
		// The channel name is "w-" plus the branch's last segment. Only ws-gone exists yet, so the
		// filter finds a single match.
		assertEquals("w-gone", fx.json("GET", "/api/workstreams", null).findValues("channelName").stream()
				.map(JsonNode::asText).filter(n -> n.startsWith("w-gone")).findFirst().orElse(""));
		// A second workstream on a branch with the same last segment gets a suffixed channel.
		fx.workstream("ws-gone-2", "other/gone");
		// The second workstream's name clashes with the first, so it gets "-2".
		assertTrue(fx.slack.channelsByName().containsKey("w-gone-2"));
		assertEquals(200, fx.send("DELETE", "/api/workstreams/ws-gone", null).statusCode());
		// Deletion succeeds, but archiving waits for a delay, so the channel is still open right
		// after.
		assertFalse(fx.slack.isArchived(channel));
		// Polls every 200 ms for up to 8 s for the delayed archive.
		long deadline = System.currentTimeMillis() + 8000;
		while (!fx.slack.isArchived(channel) && System.currentTimeMillis() < deadline) Thread.sleep(200);
		assertTrue(fx.slack.isArchived(channel));
	}

	@Test
	public void privateLinkInANoticeIsRedactedAndLogged() throws Exception {
		String channel = fx.workstream("ws-link", "feature/link");
		fx.send("POST", "/api/workstreams/ws-link/notice", "{\"text\":\"see https://claude.ai/chat/abc-123 now\"}");
		// The notice is the first and only message in this new channel.
		String posted = fx.slack.messages(channel).get(0).text();
		assertEquals("see " + PrivateLinkDetector.REDACTION + " now", posted);
		// Incidents come from the log file whose path the fixture set. Only this test writes one,
		// so index 0 is this incident.
		JsonNode incident = fx.json("GET", "/api/incidents", null).path("incidents").get(0);
		assertEquals(channel, incident.path("target").asText());
		// matched names the pattern that caught the link, not the link itself.
		assertEquals("[\"claude_ai_session_or_app_url\"]", incident.path("matched").toString());
	}

	@Test
	public void toolsAreServedByName() throws Exception {
		// The fixture wrote hello.sh into the tools folder that the controller serves.
		assertEquals("echo hello\n", fx.send("GET", "/api/tools/hello.sh", null).body());
		assertEquals(404, fx.send("GET", "/api/tools/missing.sh", null).statusCode());
	}

	@Test
	public void podGitHubProxyForwardsWithTheControllerToken() throws Exception {
		// The proxy wraps GitHub's answer in an envelope, and the real status is read from its
		// status field.
		JsonNode envelope = fx.json("GET", "/api/github/proxy/repos/acme/widgets", null);
		assertEquals(200, envelope.path("status").asInt());
		assertEquals("master", envelope.path("body").path("default_branch").asText());
		// A GitHub 404 comes back inside the envelope, not as the proxy's own status.
		assertEquals(404, fx.json("GET", "/api/github/proxy/repos/acme/nothing", null).path("status").asInt());
		// An escaped character in the path reaches GitHub still escaped.
		assertEquals(404, fx.json("GET", "/api/github/proxy/repos/acme/widgets/contents/read%20me.md", null).path("status").asInt());
	}

	@Test
	public void settledCiStartsOncePerHead() throws Exception {
		// The branch head is now c9.
		fx.github.setBranch("acme/widgets", "feature/ci", "c1", "c9");
		fx.json("POST", "/api/workstreams", "{\"workstreamId\":\"ws-ci\",\"repoUrl\":\"" + ControllerFixture.REPO
				+ "\",\"defaultBranch\":\"feature/ci\",\"settledCi\":\"workflow:ci.yml\"}");
		// The first request for a head starts the workflow run.
		assertEquals("STARTED", fx.json("POST", "/api/workstreams/ws-ci/ci", null).path("outcome").asText());
		// Asking again for the same head reports the run already started.
		assertEquals("ALREADY_STARTED", fx.json("POST", "/api/workstreams/ws-ci/ci", null).path("outcome").asText());
		// Adding c10 gives the branch a new head, so a fresh run starts.
		fx.github.setBranch("acme/widgets", "feature/ci", "c1", "c9", "c10");
		assertEquals("STARTED", fx.json("POST", "/api/workstreams/ws-ci/ci", null).path("outcome").asText());
		// ws-cd targets a deployment on the same branch. Its record is separate from ws-ci's, so
		// its first request still starts.
		fx.json("POST", "/api/workstreams", "{\"workstreamId\":\"ws-cd\",\"repoUrl\":\"" + ControllerFixture.REPO
				+ "\",\"defaultBranch\":\"feature/ci\",\"settledCi\":\"deployment:test\"}");
		assertEquals("STARTED", fx.json("POST", "/api/workstreams/ws-cd/ci", null).path("outcome").asText());
		assertEquals("ALREADY_STARTED", fx.json("POST", "/api/workstreams/ws-cd/ci", null).path("outcome").asText());
	}

	@Test
	public void terminalPullRequestEventCancelsOnlyJobsAcceptedBeforeIt() throws Exception {
		String channel = fx.workstream("ws-term", "feature/term");
		Instant event = Instant.now().minus(Duration.ofMinutes(10));
		String jobs = "/api/workstreams/ws-term/jobs/";
		// before-a and before-b are accepted 60 s and 30 s before the event, and before-b has
		// started. after is accepted 1 s after the event.
		fx.send("POST", jobs + "before-a", "{\"status\":\"SUBMITTED\",\"time\":\"" + event.minusSeconds(60) + "\"}");
		fx.send("POST", jobs + "before-b", "{\"status\":\"SUBMITTED\",\"time\":\"" + event.minusSeconds(30) + "\"}");
		fx.send("POST", jobs + "before-b", "{\"status\":\"STARTED\",\"node\":\"n\",\"time\":\"" + event.minusSeconds(20) + "\"}");
		fx.send("POST", jobs + "after", "{\"status\":\"SUBMITTED\",\"time\":\"" + event.plusSeconds(1) + "\"}");
		// The repository URL ends in .git yet still matches the workstream registered without it.
		JsonNode reply = fx.json("POST", "/api/github/pr-event", "{\"headBranch\":\"feature/term\",\"repoUrl\":\""
				+ ControllerFixture.REPO + ".git\",\"prNumber\":\"12\",\"merged\":true,\"eventTime\":\"" + event + "\"}");
		// Only jobs accepted before the event are cancelled, before-b first. The after job is
		// kept.
		assertEquals("{\"ok\":true,\"cancelled\":[\"before-b\",\"before-a\"],\"count\":2}", reply.toString());
		assertEquals("Cancelled job before-b: pull request #12 merged; cancelling in-flight work on branch feature/term",
				fx.slack.messages(channel).get(0).text());
		// An event with only a head branch is refused.
		assertFalse(fx.json("POST", "/api/github/pr-event", "{\"headBranch\":\"feature/term\"}").path("ok").asBoolean());
	}

	@Test
	public void pendingJobsListShowsDerivedState() throws Exception {
		// Submitted five hours ago and never started.
		fx.send("POST", "/api/workstreams/ws-p/jobs/p-old", "{\"status\":\"SUBMITTED\",\"time\":\"" + Instant.now().minus(Duration.ofHours(5)) + "\"}");
		// findParents collects every object that has a jobId field, wherever it sits in the list.
		List<JsonNode> jobs = fx.json("GET", "/api/jobs/pending", null).path("jobs").findParents("jobId");
		JsonNode old = jobs.stream().filter(j -> j.path("jobId").asText().equals("p-old")).findFirst().get();
		// Five hours exceeds the 240-minute limit, so the listed state is derived as LOST.
		assertEquals("LOST", old.path("state").asText());
	}

	@Test
	public void agentsAndPhaseConfigPreview() throws Exception {
		JsonNode agents = fx.json("GET", "/api/agents", null);
		assertEquals("claude", agents.path("defaultRunner").asText());
		// The default runner also appears in the list of runner names.
		assertTrue(agents.path("runners").findValuesAsText("name").contains("claude"));

		fx.workstream("ws-phase", "feature/phase");
		// An empty body asks for the default preview.
		JsonNode preview = fx.json("POST", "/api/workstreams/ws-phase/phase-config", "{}");
		assertTrue(preview.path("ok").asBoolean());
		assertEquals("ws-phase", preview.path("workstreamId").asText());
		// An unknown workstream gets 404 here.
		assertEquals(404, fx.send("POST", "/api/workstreams/nobody/phase-config", "{}").statusCode());
	}

	@Test
	public void jobSubmissionClampsLimitsDelaysAndRespectsTheSwitch() throws Exception {
		// The workstream caps each job at 10 turns.
		fx.json("POST", "/api/workstreams", "{\"workstreamId\":\"ws-submit\",\"repoUrl\":\"" + ControllerFixture.REPO
				+ "\",\"defaultBranch\":\"feature/submit\",\"maxTurns\":10}");
		String path = "/api/workstreams/ws-submit/submit";

		// 40 turns are clamped to the workstream's ceiling of 10; the delayed job waits.
		JsonNode reply = fx.json("POST", path, "{\"prompt\":\"fix it\",\"maxTurns\":40,\"delaySeconds\":600,\"autoCreatePr\":true}");
		assertTrue(reply.path("ok").asBoolean());
		assertTrue(reply.path("delayed").asBoolean());
		// The reply reports the turn ceiling that replaced the requested 40.
		assertEquals("10", reply.path("clampedLimits").path("maxTurns").asText());
		String jobId = reply.path("jobId").asText();
		// The delayed job waits in the pending list under the returned id.
		assertTrue(fx.json("GET", "/api/jobs/pending", null).path("jobs").findValuesAsText("jobId").contains(jobId));

		// A fractional turn count is refused.
		assertEquals(400, fx.send("POST", path, "{\"prompt\":\"x\",\"maxTurns\":1.5}").statusCode());
		// An unknown workstream is refused with 400 on submit.
		assertEquals(400, fx.send("POST", "/api/workstreams/nobody/submit", "{\"prompt\":\"x\"}").statusCode());

		fx.send("POST", "/api/config/accept-automated-jobs", "{\"accept\":false}");
		// A triggerReason marks the submission as automated, so it is refused while the switch is
		// off.
		assertFalse(fx.json("POST", path, "{\"prompt\":\"x\",\"triggerReason\":\"ci\"}").path("ok").asBoolean());
		assertTrue(fx.json("POST", path, "{\"prompt\":\"x\"}").path("ok").asBoolean());
		// Turns the switch back on for other tests.
		fx.send("POST", "/api/config/accept-automated-jobs", "{\"accept\":true}");
	}
}
