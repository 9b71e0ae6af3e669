/*
 * Job: the controller's stores keep recoverable jobs, remediation state, SMS opt-outs and
 * workstream metadata across a restart of the controller on the same data folder.
 */
package io.flowtree.api;

import com.fasterxml.jackson.databind.JsonNode;

import io.flowtree.job.JobFactory;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** State written before a restart is there after it. */
public class StoresRestartJobTest {
	/** A factory carrying a prompt, as the recovery store encodes it. */
	public static class PromptFactory implements JobFactory {
		private final Map<String, String> properties = new LinkedHashMap<>();

		@Override
		public String getTaskId() { return properties.get("id"); }

		@Override
		public void set(String key, String value) { properties.put(key, value); }

		@Override
		public String get(String key) { return properties.get(key); }

		@Override
		public Map<String, String> getProperties() { return properties; }
	}

	@Test
	public void storesSurviveARestart() throws Exception {
		try (ControllerFixture fx = new ControllerFixture()) {
			PromptFactory factory = new PromptFactory();
			factory.set("id", "job-r");
			factory.set("prompt", "fix :: the build; 100% = done");
			fx.send("POST", "/api/workstreams/ws-r/jobs/job-r", "{\"status\":\"SUBMITTED\"}");
			fx.controller.getRecovery().persist("job-r", factory.encode());
			fx.workstream("ws-r", "feature/restart");
			fx.send("POST", "/api/workstreams/ws-r/plan", "{\"planInstructions\":\"small steps\"}");
			fx.sms.deliverInbound(fx.url("/api/sms/inbound"), "+15550100001", "STOP");
			assertTrue(fx.json("POST", "/api/workstreams/ws-r/remediation", "{\"commit\":\"k0\"}").path("dispatch").asBoolean());
			fx.send("POST", "/api/workstreams/ws-r/remediation/dispatched", "{\"jobId\":\"rem-1\"}");

			fx.stopController();
			fx.start();

			// The pending job's factory is decoded and queued again.
			JobFactory recovered = fx.controller.getServer().getQueuedTasks().get(0);
			assertEquals("job-r", recovered.getTaskId());
			assertEquals("fix :: the build; 100% = done", recovered.get("prompt"));
			// The remediation job registered before the restart is still credited to its workstream.
			JsonNode credited = fx.json("POST", "/api/workstreams/ws-r/remediation/completed",
					"{\"jobId\":\"rem-1\",\"commit\":\"k1\",\"passed\":true}");
			assertEquals(1, credited.path("passCount").asInt());
			// The opt-out still holds.
			assertEquals("[\"ops\"]", fx.json("POST", "/api/alerts", "{\"message\":\"x\",\"caller\":\"c\"}").path("optedOut").toString());
			// Re-registering the workstream restores its plan instructions.
			assertEquals("small steps", fx.json("POST", "/api/workstreams", "{\"workstreamId\":\"ws-r\",\"repoUrl\":\""
					+ ControllerFixture.REPO + "\",\"defaultBranch\":\"feature/restart\"}").path("workstream").path("planInstructions").asText());
		}
	}
}
