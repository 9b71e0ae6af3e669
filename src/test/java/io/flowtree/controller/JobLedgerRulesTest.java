/*
 * Rules the job ledger and window statistics rest on: staleness of running jobs, where an
 * unfinished interval ends, job kinds, and cancelling only jobs still in flight.
 */
package io.flowtree.controller;

import java.time.Duration;
import java.time.Instant;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Each test checks a rule of the job ledger or its window statistics by asserting on fixed inputs
 * and results.
 */
public class JobLedgerRulesTest {
	/**
	 * Every time in these tests is an offset from this one fixed instant, so each expected instant
	 * can be checked by hand.
	 */
	private static final Instant T = Instant.parse("2026-01-01T10:00:00Z");

	@Test
	public void runningJobIsStaleOnlyAfterItsLastSignOfLifeIsOlderThanTheThreshold() {
		// The arguments are start, last sign of life, threshold and now.
		Duration ten = Duration.ofMinutes(10);
		// With no sign of life, staleness is measured from the start, and exactly ten minutes of
		// silence is not yet stale.
		assertFalse(ActiveJob.isStale(T, null, ten, T.plus(ten)));
		// One second past the threshold turns the same job stale.
		assertTrue(ActiveJob.isStale(T, null, ten, T.plus(ten).plusSeconds(1)));
		// A sign of life at +5 minutes restarts the clock: at +14 the job has been silent for 9
		// minutes, under the threshold, even though 14 minutes have passed since it started.
		assertFalse(ActiveJob.isStale(T, T.plus(Duration.ofMinutes(5)), ten, T.plus(Duration.ofMinutes(14))));
		// A null threshold still yields staleness after 11 silent minutes.
		assertTrue(ActiveJob.isStale(T, null, null, T.plus(Duration.ofMinutes(11))));
		// A job with no start time is never stale.
		assertFalse(ActiveJob.isStale(null, null, ten, T));
	}

	@Test
	public void intervalEndsAtCompletionAtLastSignOfLifeWhenSilentElseNow() {
		Duration ten = Duration.ofMinutes(10);
		Instant now = T.plus(Duration.ofHours(1));
		// A completed job (status SUCCESS, completion at +60s) ends at its completion, whatever
		// now and the threshold are.
		assertEquals(T.plusSeconds(60), new JobInterval("j", null, "SUCCESS", T, T.plusSeconds(60), null, 0).end(now, ten));
		// An unfinished job whose last sign of life (+300s) is 55 minutes before now, beyond the
		// ten-minute threshold, ends at that sign of life.
		assertEquals(T.plusSeconds(300), new JobInterval("j", null, "STARTED", T, null, T.plusSeconds(300), 0).end(now, ten));
		// An unfinished job heard from 30 seconds ago is within the threshold, so its interval
		// runs up to now.
		assertEquals(now, new JobInterval("j", null, "STARTED", T, null, now.minusSeconds(30), 0).end(now, ten));
	}

	@Test
	public void kindsFollowPhaseThenTrigger() {
		// classify takes two labels and returns a kind; these four pairs fix the expected kind for
		// each label the tests name.
		assertEquals(JobKind.REVIEW, JobKind.classify("remediation", "auto-review"));
		assertEquals(JobKind.REMEDIATION, JobKind.classify("resolve-feedback", null));
		assertEquals(JobKind.PRIMARY, JobKind.classify(null, "implement"));
		assertEquals(JobKind.AUTOMATED, JobKind.classify("retrospective", null));
	}

	@Test
	public void onlyJobsStillInFlightAreCancelled() {
		// An in-memory HSQLDB database with its own name, so no state leaks from other tests.
		JobStatsStore store = new JobStatsStore("jdbc:hsqldb:mem:ledger-rules");
		// Job a is only submitted, b is submitted and then started, and c in another workstream
		// runs to completion.
		store.recordSubmitted("a", "ws", null, null, "d", null, null, T);
		store.recordSubmitted("b", "ws", null, null, null, null, null, T);
		store.recordStarted("b", "n1", T.plusSeconds(5));
		store.recordSubmitted("c", "other", null, null, null, null, null, T);
		store.recordCompleted("c", "SUCCESS", 1, 1, T.plusSeconds(9));
		// Submitting a known job id again is refused with false.
		assertFalse(store.recordSubmitted("a", "ws", null, null, null, null, null, T.plusSeconds(1)));
		// Only a is pending in ws, because b has started.
		assertEquals(1, store.getPendingJobs("ws").size());
		// A null workstream lists active jobs across all workstreams; b is the only started,
		// unfinished job.
		assertEquals("b", store.getActiveJobs(null).get(0).jobId());
		// Both the pending job and the running job count as in flight and are cancelled.
		assertTrue(store.cancelIfInFlight("a", T.plusSeconds(10), "pr merged"));
		assertTrue(store.cancelIfInFlight("b", T.plusSeconds(10), "pr merged"));
		// A finished job is not cancelled, and its SUCCESS status stays as it was.
		assertFalse(store.cancelIfInFlight("c", T.plusSeconds(10), "pr merged"));
		assertEquals("SUCCESS", store.getStatus("c"));
		// After both cancels, no job is pending in any workstream.
		assertTrue(store.getPendingJobs(null).isEmpty());
		// An id the store has never seen gives null rather than an exception.
		assertNull(store.getSubmittedAt("missing"));
		// Closes the store's database connection.
		store.close();
	}
}
