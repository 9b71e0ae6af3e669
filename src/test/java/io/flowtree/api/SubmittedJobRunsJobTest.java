/*
 * Job: the controller, started as its own process with a docker node in its settings, runs a
 * submitted job in that node (container and agent stand-ins), records its outcome, pushes its
 * branch, opens its pull request in the GitHub stand-in and clears its recovery record.
 */
package io.flowtree.api;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.flowtree.jobs.JobsTestSupport;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class SubmittedJobRunsJobTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void submittedJobRunsInADockerNodeAndOpensItsPullRequest() throws Exception {
		try (ControllerFixture fx = new ControllerFixture()) {
			Process controller = fx.startProcess(tmp, Map.of());
			File origin = new File(tmp.getRoot(), "git/acme/widgets.git");
			String jobId;
			try {
				fx.workstream("ws-run", "feature/run");
				jobId = fx.json("POST", "/api/workstreams/ws-run/submit",
						"{\"prompt\":\"write \\\"done\\\" to result.txt\",\"autoCreatePr\":true}").path("jobId").asText();
				for (int i = 0; i < 1200 && fx.github.pulls("acme/widgets").isEmpty(); i++) Thread.sleep(100);

				ObjectNode pr = fx.github.pulls("acme/widgets").get(0);
				assertEquals("feature/run", pr.path("head").path("ref").asText());
				assertEquals("master", pr.path("base").path("ref").asText());
				assertTrue(pr.path("body").asText().contains(JobsTestSupport.git(origin, "rev-parse", "feature/run")));
				assertEquals("done", JobsTestSupport.git(origin, "show", "feature/run:result.txt"));
				JsonNode stats = fx.json("GET", "/api/stats?window=1h&workstream=ws-run", null);
				assertEquals(1, stats.path("outcomes").path("success").asInt());
				assertTrue(stats.path("busyMsByNode").has("controller-0"));
			} finally {
				controller.destroy();
				controller.waitFor();
			}
			try (PendingJobRecovery recovery = new PendingJobRecovery(fx.dataDir.resolve(PendingJobRecovery.DATABASE_NAME).toString())) {
				assertEquals(0, recovery.recover(List.of(jobId), f -> fail("the finished job was kept for recovery")));
			}
		}
	}
}
