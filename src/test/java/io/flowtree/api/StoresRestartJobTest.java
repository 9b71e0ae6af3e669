/*
 * Job: the controller's stores keep queued jobs, remediation state, SMS opt-outs and workstream
 * metadata (plan instructions and Slack channel) across a restart of the controller on the same
 * data folder, and a queued job that asked for a pull request gets it when it runs after the restart.
 */
package io.flowtree.api;

import com.fasterxml.jackson.databind.JsonNode;

import io.flowtree.jobs.CodingAgentJobFactory;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** State written before a restart is there after it. */
public class StoresRestartJobTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void storesSurviveARestart() throws Exception {
		Path workstreams = Files.createTempFile("workstreams", ".json");
		workstreams.toFile().deleteOnExit();
		Files.writeString(workstreams, "[{\"workstreamId\":\"ws-r\",\"repoUrl\":\"" + ControllerFixture.REPO
				+ "\",\"defaultBranch\":\"feature/restart\"}]");
		System.setProperty("FLOWTREE_WORKSTREAMS_FILE", workstreams.toString());
		try (ControllerFixture fx = new ControllerFixture()) {
			String channel = fx.json("GET", "/api/workstreams", null).findValue("channelId").asText();
			// No node is configured, so the submitted job stays queued.
			String jobId = fx.json("POST", "/api/workstreams/ws-r/submit",
					"{\"prompt\":\"write \\\"fix :: the build; 100% = done\\\" to fix.txt\",\"autoCreatePr\":true}").path("jobId").asText();
			fx.send("POST", "/api/workstreams/ws-r/plan", "{\"planInstructions\":\"small steps\"}");
			fx.sms.deliverInbound(fx.url("/api/sms/inbound"), "+15550100001", "STOP");
			assertTrue(fx.json("POST", "/api/workstreams/ws-r/remediation", "{\"commit\":\"k0\"}").path("dispatch").asBoolean());
			fx.send("POST", "/api/workstreams/ws-r/remediation/dispatched", "{\"jobId\":\"rem-1\"}");

			fx.stopController();
			fx.start();

			// The queued job is decoded and queued again.
			CodingAgentJobFactory recovered = (CodingAgentJobFactory) fx.controller.getServer().getQueuedTasks().get(0);
			assertEquals(jobId, recovered.getTaskId());
			assertEquals("write \"fix :: the build; 100% = done\" to fix.txt", recovered.getPrompts().get(0));
			// The workstream keeps its channel, and notices reach it.
			assertEquals(channel, fx.json("GET", "/api/workstreams", null).findValue("channelId").asText());
			assertTrue(fx.json("POST", "/api/workstreams/ws-r/notice", "{\"text\":\"back\"}").path("ok").asBoolean());
			assertEquals("back", fx.slack.messages(channel).get(0).text());
			// The remediation job registered before the restart is still credited to its workstream.
			JsonNode credited = fx.json("POST", "/api/workstreams/ws-r/remediation/completed",
					"{\"jobId\":\"rem-1\",\"commit\":\"k1\",\"passed\":true}");
			assertEquals(1, credited.path("passCount").asInt());
			// The opt-out still holds.
			assertEquals("[\"ops\"]", fx.json("POST", "/api/alerts", "{\"message\":\"x\",\"caller\":\"c\"}").path("optedOut").toString());
			// Registering the workstream again restores its plan instructions and channel.
			JsonNode again = fx.json("POST", "/api/workstreams", "{\"workstreamId\":\"ws-r\",\"repoUrl\":\""
					+ ControllerFixture.REPO + "\",\"defaultBranch\":\"feature/restart\"}").path("workstream");
			assertEquals("small steps", again.path("planInstructions").asText());
			assertEquals(channel, again.path("channelId").asText());

			// Started again as its own process with a node, the queued job runs, pushes its branch and
			// gets the pull request it asked for.
			Process process = fx.startProcess(tmp, Map.of("FLOWTREE_WORKSTREAMS_FILE", workstreams.toString()));
			try {
				for (int i = 0; i < 1200 && fx.github.pulls("acme/widgets").isEmpty(); i++) Thread.sleep(100);
				assertEquals("feature/restart", fx.github.pulls("acme/widgets").get(0).path("head").path("ref").asText());
			} finally {
				process.destroy();
				process.waitFor();
			}
		} finally {
			System.clearProperty("FLOWTREE_WORKSTREAMS_FILE");
		}
	}
}
