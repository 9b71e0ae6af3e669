/*
 * The enforce-changes rule starts corrective sessions while the agent has committed and staged
 * nothing, up to its retry limit.
 */
package io.flowtree.jobs;

import io.flowtree.jobs.agent.AgentCapabilities;
import io.flowtree.jobs.agent.AgentRunRequest;
import io.flowtree.jobs.agent.AgentRunResult;
import io.flowtree.jobs.agent.AgentRunner;
import io.flowtree.jobs.agent.AgentRunnerRegistry;
import io.flowtree.jobs.agent.PhaseConfig;
import io.flowtree.jobs.agent.PhaseConfigBundle;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.galbenia.io.ConsoleFeatures;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * A scripted agent stands in for the coding agent, so each test controls the session on which
 * changes appear and can count every session the rule starts.
 */
public class EnforceChangesRuleTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** An agent that only writes a file (without committing) on the session numbered workOn. */
	private static final class ScriptedAgent implements AgentRunner {
		/**
		 * Each run appends its prompt, so the list's size is the number of sessions started so
		 * far.
		 */
		final List<String> prompts = new ArrayList<>();
		final String name;
		/**
		 * The 1-based session number on which the agent writes done.txt.
		 */
		final int workOn;

		ScriptedAgent(String name, int workOn) {
			this.name = name;
			this.workOn = workOn;
		}

		@Override
		public String getName() { return name; }

		@Override
		public AgentCapabilities capabilities() {
			// All capability flags are off, with an empty set.
			return new AgentCapabilities(false, false, false, false, false, false, false, Set.of());
		}

		@Override
		public AgentRunResult run(AgentRunRequest request, ConsoleFeatures console) {
			prompts.add(request.prompt());
			// The prompt was just added, so the size is the current session's number; with workOn
			// 2, the file appears on the second session.
			if (prompts.size() == workOn) {
				try {
					// The file is only written, never staged or committed, so any commit must come
					// from the job itself.
					Files.writeString(new File(request.workingDirectory(), "done.txt").toPath(), "done\n");
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			}
			// Every session reports a clean end, cost 0.25 and 2 turns; the totals asserted later
			// are multiples of these.
			return new AgentRunResult(AgentRunResult.EndState.CLEAN, 0, "ok", 0.25, 2, "s", 10, "");
		}
	}

	/**
	 * Builds a job that runs in a fresh clone of a one-commit origin, with enforce-changes on and
	 * the given retry limit.
	 */
	private CodingAgentJob job(ScriptedAgent agent, int maxRetries) throws Exception {
		// Registers the agent by its name, which the phase config below names, so the job runs
		// this agent.
		AgentRunnerRegistry.register(agent);
		File origin = JobsTestSupport.originWithCommit(tmp.getRoot());
		File work = JobsTestSupport.clone(origin, new File(tmp.getRoot(), "work"));
		CodingAgentJobFactory factory = new CodingAgentJobFactory("make done.txt");
		factory.setWorkingDirectory(work.getAbsolutePath());
		factory.setEnforceChanges(true);
		factory.setMaxEnforceChangesRetries(maxRetries);
		factory.setPhaseConfigBundle(new PhaseConfigBundle(PhaseConfig.ofRunner(agent.getName()), Map.of()));
		// The factory's single prompt yields the one job under test.
		return (CodingAgentJob) factory.nextJob();
	}

	@Test
	public void retriesUpToTheLimitThenFails() throws Exception {
		// With workOn at Integer.MAX_VALUE, the agent never writes anything.
		ScriptedAgent idle = new ScriptedAgent("idle-agent", Integer.MAX_VALUE);
		CodingAgentJob job = job(idle, 2);
		job.run();
		// One initial session plus two corrective ones, because the limit is 2.
		assertEquals(3, idle.prompts.size());
		assertEquals("make done.txt", idle.prompts.get(0));
		// The corrective prompt differs from the original and names the rule.
		assertTrue(idle.prompts.get(1).contains("enforce-changes"));
		try {
			// The job's future fails; the ExecutionException wraps a cause whose message names the
			// rule.
			job.getCompletableFuture().get();
			fail("the job should fail");
		} catch (ExecutionException e) {
			assertTrue(e.getCause().getMessage().contains("enforce-changes"));
		}
	}

	@Test
	public void stopsRetryingOnceTheAgentLeavesChanges() throws Exception {
		// The agent writes done.txt on its second session.
		ScriptedAgent late = new ScriptedAgent("late-agent", 2);
		// A limit of 5 leaves room for more retries, so stopping at two sessions shows that
		// retries end once changes appear.
		CodingAgentJob job = job(late, 5);
		List<CodingAgentJobOutput> outputs = new ArrayList<>();
		job.setOutputConsumer(o -> outputs.add((CodingAgentJobOutput) o));
		job.run();
		job.getCompletableFuture().get();
		assertEquals(2, late.prompts.size());
		assertEquals(1, outputs.size());
		assertTrue(outputs.get(0).isSuccess());
		// Cost and turns add up over sessions: 2 × 0.25 = 0.5 and 2 × 2 = 4.
		assertEquals(0.5, outputs.get(0).getCostUsd(), 1e-9);
		assertEquals(4, outputs.get(0).getNumTurns());
		// The reported commit is the clone's HEAD, so the job committed the file the agent left
		// uncommitted.
		assertEquals(JobsTestSupport.git(new File(job.getWorkingDirectory()), "rev-parse", "HEAD"),
				outputs.get(0).getCommitHash());
	}
}
