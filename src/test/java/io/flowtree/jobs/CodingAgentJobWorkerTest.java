/*
 * CodingAgentJobWorker runs a coding-agent job from its wire form in a working copy with the
 * agent stand-in: a heartbeat, then one result line, exit 0; a job that fails exits 70.
 */
package io.flowtree.jobs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The worker is driven through its execute entry point with in-memory streams, and these tests
 * check its exit code and output lines.
 */
public class CodingAgentJobWorkerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Feeds the job's wire form to the worker as its input, asserts the exit code, and returns the
	 * output split into lines for the callers to inspect.
	 */
	private List<String> execute(CodingAgentJob job, int expectedExit) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int exit = CodingAgentJobWorker.execute(
				new ByteArrayInputStream(job.toWire().getBytes(StandardCharsets.UTF_8)),
				new PrintStream(bytes, true, StandardCharsets.UTF_8));
		assertEquals(expectedExit, exit);
		return bytes.toString(StandardCharsets.UTF_8).lines().toList();
	}

	@Test
	public void runsTheJobAndPrintsOneResult() throws Exception {
		// A bare origin repository with one commit on master, which the job clones and pushes to.
		File origin = JobsTestSupport.originWithCommit(tmp.getRoot());
		JobsTestSupport.useClaudeStandIn(tmp.getRoot());
		CodingAgentJob job = new CodingAgentJob("task-1", "write \"hello\" to greeting.txt");
		job.setRepoUrl(origin.getAbsolutePath());
		job.setWorkingDirectory(new File(tmp.getRoot(), "work").getAbsolutePath());
		job.setTargetBranch("feature");
		job.setGitUserName("Agent");
		job.setGitUserEmail("agent@example.com");

		// A successful run must exit with EXIT_COMPLETED.
		List<String> lines = execute(job, CodingAgentJobWorker.EXIT_COMPLETED);

		// The heartbeat token must be the very first line.
		assertEquals(CodingAgentJobWorker.WORKER_HEARTBEAT_TOKEN, lines.get(0));
		// A result line is any line that parseLine accepts; exactly one must appear.
		List<String> results = lines.stream().filter(l -> ContainerWorkerResult.parseLine(l) != null).toList();
		assertEquals(1, results.size());
		// The result must also be the last line, so nothing is printed after it.
		assertEquals(results.get(0), lines.get(lines.size() - 1));
		CodingAgentJobOutput output = ContainerWorkerResult.parseLine(results.get(0)).toJobOutput("task-1");
		assertTrue(output.isSuccess());
		assertEquals("feature", output.getTargetBranch());
		// The reported commit is the head of the feature branch in origin, which shows the branch
		// was pushed.
		assertEquals(JobsTestSupport.git(origin, "rev-parse", "feature"), output.getCommitHash());
		assertEquals("hello", JobsTestSupport.git(origin, "show", "feature:greeting.txt"));
		assertEquals(1, output.getSessions());
	}

	@Test
	public void aFailingJobExits70WithoutAResult() throws Exception {
		JobsTestSupport.useClaudeStandIn(tmp.getRoot());
		CodingAgentJob job = new CodingAgentJob("task-2", "write \"x\" to x.txt");
		// The working directory is an empty folder and no repository URL is set, so the job cannot
		// run to completion.
		job.setWorkingDirectory(tmp.newFolder("not-a-repo").getAbsolutePath());

		List<String> lines = execute(job, CodingAgentJobWorker.EXIT_WORKER_FAILURE);

		// A failed job prints no result line at all.
		assertFalse(lines.stream().anyMatch(l -> ContainerWorkerResult.parseLine(l) != null));
		assertTrue(lines.get(lines.size() - 1).contains("did not run to completion"));
	}

	@Test
	public void undecodableInputExits70() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Input that is not a job's wire form also yields the failure exit rather than an
		// exception.
		int exit = CodingAgentJobWorker.execute(new ByteArrayInputStream("garbage".getBytes()),
				new PrintStream(bytes, true, StandardCharsets.UTF_8));
		assertEquals(CodingAgentJobWorker.EXIT_WORKER_FAILURE, exit);
		assertNotNull(bytes.toString());
	}
}
