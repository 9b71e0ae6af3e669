/*
 * The factory turns each prompt into one coding-agent job, and its settings survive the encoded
 * wire forms (the factory's and the job's).
 */
package io.flowtree.jobs;

import io.flowtree.job.Job;
import io.flowtree.job.JobFactory;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Checks how a factory hands out one job per prompt, and that its settings survive both encoded
 * forms.
 */
public class CodingAgentJobFactoryTest {
	@Test
	public void eachPromptBecomesOneJob() {
		// A factory built from two prompts yields exactly two jobs, in prompt order.
		CodingAgentJobFactory factory = new CodingAgentJobFactory("fix the parser", "add a test");
		CodingAgentJob first = (CodingAgentJob) factory.nextJob();
		// Completeness is jobs handed out over prompts: 1 of 2 gives 0.5, and 2 of 2 gives 1.0.
		assertEquals(0.5, factory.getCompleteness(), 0);
		CodingAgentJob second = (CodingAgentJob) factory.nextJob();
		// Once every prompt has become a job, nextJob returns null.
		assertNull(factory.nextJob());
		assertEquals("fix the parser", first.getPrompt());
		assertEquals("add a test", second.getPrompt());
		// Jobs from one factory share its task id but each gets its own job id.
		assertEquals(factory.getTaskId(), second.getTaskId());
		assertTrue(!first.getJobId().equals(second.getJobId()));
		assertEquals(1.0, factory.getCompleteness(), 0);
	}

	@Test
	public void settingsSurviveTheWire() {
		// The prompt holds semicolons, an equals sign and a non-ASCII letter, so it checks that
		// the encoded forms escape characters like those in wire separators.
		CodingAgentJobFactory factory = new CodingAgentJobFactory("prompt with ;; and = and \u00e9");
		factory.setTargetBranch("feature/x");
		factory.setMaxTurns(7);
		factory.setEnforceChanges(true);
		factory.setMaxEnforceChangesRetries(3);
		factory.setInactivityTimeoutSeconds(120);
		factory.setRequiredLabel("os", "linux");

		// First round trip: the factory is encoded and decoded.
		JobFactory decoded = JobFactory.decode(factory.encode());
		assertEquals(factory.getTaskId(), decoded.getTaskId());
		assertEquals(120, (int) ((CodingAgentJobFactory) decoded).getInactivityTimeoutSeconds());

		// Second round trip: a job taken from the decoded factory goes through the job's own wire
		// form, so each setting must survive both encodings.
		CodingAgentJob job = (CodingAgentJob) Job.decode(decoded.nextJob().toWire());
		assertEquals("prompt with ;; and = and \u00e9", job.getPrompt());
		assertEquals(factory.getTaskId(), job.getTaskId());
		assertEquals("feature/x", job.getTargetBranch());
		assertEquals(7, job.getMaxTurns());
		assertTrue(job.enforceChanges().isEnabled());
		assertEquals(3, job.enforceChanges().getMaxRetries());
		// The timeout, set in seconds on the factory, reaches the job's restart governor as a
		// Duration.
		assertEquals(Duration.ofSeconds(120), job.restartGovernor().getInactivityTimeout());
		assertEquals(Map.of("os", "linux"), job.getRequiredLabels());
	}

	@Test
	public void wireThatNamesNoJobDecodesToNull() {
		// A wire form naming an unknown class decodes to null.
		assertNull(Job.decode("no.such.JobClass::a:=b"));
		// A class that exists but is not a job also decodes to null.
		assertNull(Job.decode("java.lang.String"));
		// Empty input decodes to a null factory.
		assertNull(JobFactory.decode(""));
	}
}
