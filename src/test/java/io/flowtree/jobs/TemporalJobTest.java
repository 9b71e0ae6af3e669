/*
 * Tests the temporal job: it ticks every temporal of its list, in order, round after round, until
 * it is stopped, and a failing temporal ends it with the failure.
 */
package io.flowtree.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.galbenia.time.TemporalList;
import org.junit.Test;

/**
 * Tests {@link TemporalJob}.
 */
public class TemporalJobTest {
	@Test
	public void runsItsTemporalsInOrderUntilStopped() throws Exception {
		List<String> ticks = new ArrayList<>();
		TemporalList temporals = new TemporalList();
		TemporalJob[] job = new TemporalJob[1];
		temporals.add(() -> ticks.add("a"));
		temporals.add(() -> {
			ticks.add("b");
			if (ticks.size() == 6) job[0].stop();
		});
		job[0] = new TemporalJob(temporals);

		Thread t = new Thread(job[0]);
		t.start();
		t.join(10000);

		assertEquals(List.of("a", "b", "a", "b", "a", "b"), ticks);
		assertTrue(job[0].getCompletableFuture().isDone());
	}

	@Test
	public void aFailingTemporalEndsTheJobWithItsFailure() {
		IllegalStateException failure = new IllegalStateException("broken");
		TemporalList temporals = new TemporalList();
		temporals.add(() -> { throw failure; });
		TemporalJob job = new TemporalJob(temporals);

		try {
			job.run();
			fail();
		} catch (IllegalStateException e) {
			assertSame(failure, e);
		}

		try {
			job.getCompletableFuture().get();
			fail();
		} catch (ExecutionException | InterruptedException e) {
			assertSame(failure, e.getCause());
		}
	}
}
