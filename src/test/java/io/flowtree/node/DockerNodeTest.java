/*
 * A Docker node runs a coding-agent job through the container stand-in (the real CLI launcher,
 * with the stand-in in place of the docker executable): the worker runs in the "container",
 * clones the origin, runs the agent stand-in, pushes, and the node returns the result. A task
 * killed while its container runs has the container removed, and so does a container that prints
 * nothing, once the node's silence guard runs out.
 */
package io.flowtree.node;

import io.flowtree.jobs.CodingAgentJob;
import io.flowtree.jobs.CodingAgentJobOutput;
import io.flowtree.jobs.JobsTestSupport;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.galbenia.io.JobOutput;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class DockerNodeTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File origin;
	private File state;
	/** When set, the image's command is replaced by one that prints nothing for a minute. */
	private boolean silentImage;

	/** Builds the image directory, the docker and claude stand-in scripts, and the node. */
	private DockerNode node() throws Exception {
		origin = JobsTestSupport.originWithCommit(tmp.getRoot());
		File images = tmp.newFolder("images");
		state = tmp.newFolder("state");
		JobsTestSupport.workerImage(new File(images, "flowtree-worker"));
		Path claude = JobsTestSupport.standInScript(tmp.getRoot(), "claude",
				"io.flowtree.jobs.standin.ClaudeStandIn", Map.of());
		Path docker = JobsTestSupport.standInScript(tmp.getRoot(), "docker", "io.flowtree.jobs.standin.DockerStandIn",
				Map.of("DOCKER_STANDIN_IMAGES", images.getPath(), "DOCKER_STANDIN_STATE", state.getPath(),
						"AR_CLAUDE_COMMAND", claude.toString()));

		DockerCliContainerLauncher launcher = new DockerCliContainerLauncher() {
			@Override
			List<String> runCommand(ContainerRequest request) {
				List<String> command = super.runCommand(request);
				command.set(0, docker.toString());
				if (silentImage) {
					int image = command.indexOf(request.image());
					command.set(image - 1, "sleep");
					command.subList(image + 1, command.size()).clear();
					command.add("60");
				}
				return command;
			}

			@Override
			List<String> killCommand(String containerName) {
				List<String> command = super.killCommand(containerName);
				command.set(0, docker.toString());
				return command;
			}
		};
		Properties p = new Properties();
		p.setProperty("nodes.0.kind", "docker");
		p.setProperty("nodes.0.image", "flowtree-worker");
		NodeConfig config = NodeConfig.parse(p).get(0);
		return new DockerNode(new NodeGroup("test"), 1, 0, config, launcher,
				Map.of("TRANSCRIPT_DIR_HOST", tmp.newFolder("transcripts").getPath()));
	}

	private CodingAgentJob job(String prompt, List<JobOutput> outputs) {
		CodingAgentJob job = new CodingAgentJob("task-9", prompt);
		job.setRepoUrl(origin.getAbsolutePath());
		job.setTargetBranch("feature");
		job.setGitUserName("Agent");
		job.setGitUserEmail("agent@example.com");
		job.setOutputConsumer(outputs::add);
		return job;
	}

	@Test
	public void runsTheJobInAContainerAndReturnsItsResult() throws Exception {
		DockerNode node = node();
		List<JobOutput> outputs = new ArrayList<>();
		CodingAgentJob job = job("append \"from the container\" to notes.txt", outputs);

		node.launch(job);

		assertTrue(job.getCompletableFuture().isDone());
		assertEquals(1, outputs.size());
		CodingAgentJobOutput output = (CodingAgentJobOutput) outputs.get(0);
		assertTrue(output.isSuccess());
		assertEquals(job.getJobId(), output.getJobId());
		assertEquals(JobsTestSupport.git(origin, "rev-parse", "feature"), output.getCommitHash());
		assertEquals("from the container", JobsTestSupport.git(origin, "show", "feature:notes.txt"));
		assertEquals(0, state.list().length);
	}

	@Test
	public void aKilledTaskHasItsContainerRemoved() throws Exception {
		DockerNode node = node();
		List<JobOutput> outputs = new ArrayList<>();
		CodingAgentJob job = job("sleep 60\nwrite \"late\" to late.txt", outputs);

		Thread launch = new Thread(() -> {
			try {
				node.launch(job);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		long start = System.currentTimeMillis();
		launch.start();
		waitForContainer();
		node.sendKill("task-9", 0);
		launch.join(30_000);

		assertFalse(launch.isAlive());
		assertTrue(System.currentTimeMillis() - start < 30_000);
		assertTrue(job.getCompletableFuture().isDone());
		assertTrue(outputs.isEmpty());
		assertEquals(0, state.list().length);
		assertFalse(JobsTestSupport.git(origin, "branch", "--list", "feature").contains("feature"));
	}

	@Test
	public void aSilentContainerIsKilledAfterTheSilenceGuard() throws Exception {
		silentImage = true;
		DockerNode node = node();
		// The guard is five minutes, fixed in the node; the test shortens it to one second.
		Field guard = DockerNode.class.getDeclaredField("outerSilenceGuardMillis");
		guard.setAccessible(true);
		guard.setLong(node, 1000);
		List<JobOutput> outputs = new ArrayList<>();
		CodingAgentJob job = job("write \"never\" to never.txt", outputs);

		long start = System.currentTimeMillis();
		try {
			node.launch(job);
			fail("A silent container was not stopped");
		} catch (IOException expected) {
			assertTrue(expected.getMessage(), expected.getMessage().endsWith("emitted no output for 1000ms and was killed"));
		}

		assertTrue(System.currentTimeMillis() - start < 30_000);
		assertTrue(job.getCompletableFuture().isDone());
		assertTrue(outputs.isEmpty());
		assertEquals(0, state.list().length);
	}

	private void waitForContainer() throws InterruptedException, IOException {
		for (int i = 0; i < 300 && state.list().length == 0; i++) Thread.sleep(100);
		assertEquals(1, state.list().length);
	}
}
