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
import java.nio.file.Path;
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
			// GitHub's repositories are bare repositories in a folder, which git reaches in place of github.com.
			File acme = tmp.newFolder("git", "acme");
			File origin = new File(acme, "widgets.git");
			assertTrue(JobsTestSupport.originWithCommit(acme).renameTo(origin));
			fx.github.setBranch("acme/widgets", "master", JobsTestSupport.git(origin, "rev-parse", "master"));
			fx.github.setGitFolder(acme.getParentFile().toPath());
			JobsTestSupport.workerImage(tmp.newFolder("images", "flowtree-worker"));
			Path bin = Path.of("stubs/bin").toAbsolutePath();
			Process controller = fx.startProcess(Map.ofEntries(
					Map.entry("PATH", bin + File.pathSeparator + System.getenv("PATH")),
					Map.entry("AR_CLAUDE_COMMAND", bin.resolve("claude").toString()),
					Map.entry("DOCKER_STANDIN_IMAGES", tmp.getRoot() + "/images"),
					Map.entry("DOCKER_STANDIN_STATE", tmp.newFolder("state").getPath()),
					Map.entry("TRANSCRIPT_DIR_HOST", tmp.newFolder("transcripts").getPath()),
					Map.entry("GIT_CONFIG_COUNT", "3"),
					Map.entry("GIT_CONFIG_KEY_0", "url." + acme.getParent() + "/.insteadOf"),
					Map.entry("GIT_CONFIG_VALUE_0", "https://github.com/"),
					Map.entry("GIT_CONFIG_KEY_1", "user.name"), Map.entry("GIT_CONFIG_VALUE_1", "Agent"),
					Map.entry("GIT_CONFIG_KEY_2", "user.email"), Map.entry("GIT_CONFIG_VALUE_2", "agent@example.com")),
					Map.of("nodes.0.kind", "docker", "nodes.0.image", "flowtree-worker"));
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
