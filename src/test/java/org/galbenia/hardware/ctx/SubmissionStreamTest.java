/*
 * Checks the bookkeeping of SubmissionStream through a small stream that gathers submissions into
 * an open batch: a trickle of submissions is committed as one batch once it has gone quiet, and
 * the rules behind it hold: admission and closing, the hold bound, the idle commit threshold, the
 * quiet commit's waiting and postponing, the stream-thread check, ownership of completions, and
 * completion polling.
 */
package org.galbenia.hardware.ctx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import io.galbenia.streams.LatchSemaphore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SubmissionStreamTest {
	/**
	 * Copies of the static settings, which every stream shares and which several tests change.
	 */
	private int minIdleCommit, quietCommitMicros, completionSpinMicros;

	@Before
	public void saveSettings() {
		minIdleCommit = SubmissionStream.minIdleCommit;
		quietCommitMicros = SubmissionStream.quietCommitMicros;
		completionSpinMicros = SubmissionStream.completionSpinMicros;
		// A quiet window of 20,000 µs is 20 ms. An idle commit needs at least 64 open submissions.
		SubmissionStream.minIdleCommit = 64;
		SubmissionStream.quietCommitMicros = 20_000;
		SubmissionStream.completionSpinMicros = 1000;
	}

	@After
	public void restoreSettings() {
		SubmissionStream.minIdleCommit = minIdleCommit;
		SubmissionStream.quietCommitMicros = quietCommitMicros;
		SubmissionStream.completionSpinMicros = completionSpinMicros;
	}

	@Test(timeout = 10000)
	public void aTrickleOfSubmissionsIsCommittedAsOneBatchOnceQuiet() throws Exception {
		BatchStream s = new BatchStream(8);
		s.submit();
		s.submit();
		s.submit();

		// The device is never marked idle here, so only the quiet timer can commit. Ordinals start
		// at 1.
		waitUntil(() -> s.committed.size() == 1);
		assertEquals(List.of(List.of(1L, 2L, 3L)), s.committed);
		assertEquals(3, s.lastOrdinal());
		assertEquals(1, s.getQuietCommitCount());
		assertEquals(0, s.getIdleCommitCount());
	}

	@Test
	public void closingRefusesLaterAdmissionsAndOnlyTheFirstCloseReportsIt() {
		BatchStream s = new BatchStream(8);
		// A false condition leaves the stream open. close() reports true only for the call that
		// actually closed it.
		assertFalse(s.closeIf(() -> false));
		assertFalse(s.isClosed());
		assertTrue(s.close());
		assertFalse(s.close());

		try {
			s.submit();
			fail("a closed stream admitted work");
		} catch (IllegalStateException e) {
			// admit hands the refusal to the second lambda of submit, which rethrows it. The
			// supplier never runs, so no ordinal is drawn and lastOrdinal stays 0.
			assertEquals("The batch stream has been destroyed", e.getMessage());
		}
		assertEquals(0, s.lastOrdinal());

		BatchStream idle = new BatchStream(8);
		assertTrue(idle.closeIf(() -> true));
		// On an already closed stream, closeIf returns true whatever the condition says.
		assertTrue("already closed", idle.closeIf(() -> false));
	}

	@Test(timeout = 10000)
	public void holdsAreBoundedAndAWaitingProducerKeepsItsInterrupt() throws Exception {
		try {
			new BatchStream(0);
			fail("a bound of zero was accepted");
		} catch (IllegalArgumentException expected) { }

		BatchStream s = new BatchStream(2);
		try {
			// Releasing with no hold taken throws and leaves the count at 0.
			s.release();
			fail("released a hold never taken");
		} catch (IllegalStateException expected) { }
		assertEquals(0, s.getHeldCount());

		s.hold();
		s.hold();
		assertFalse(s.hasHoldCapacity());

		boolean[] interruptedAfter = new boolean[1];
		Thread producer = new Thread(() -> {
			s.awaitHoldCapacityUninterruptibly();
			interruptedAfter[0] = Thread.currentThread().isInterrupted();
		});
		producer.start();
		// Waiting for the WAITING state makes the interrupt land during the wait itself.
		waitUntil(() -> producer.getState() == Thread.State.WAITING);
		producer.interrupt();
		Thread.sleep(50);
		// An uninterruptible wait ignores the interrupt but keeps the flag, which is checked after
		// the wait returns.
		assertTrue("the interrupt ended the wait", producer.isAlive());

		s.release();
		producer.join();
		assertTrue(interruptedAfter[0]);
		// Two holds minus one release leaves 1, so waiting for capacity did not take a hold
		// itself.
		assertEquals(1, s.getHeldCount());
	}

	@Test
	public void anIdleDeviceTakesTheBatchEarlyOnlyFromTheThreshold() {
		BatchStream s = new BatchStream(8);
		s.deviceIdle = true;
		// Adds 63 ordinals directly to the open batch, bypassing submit.
		for (int i = 0; i < 63; i++) s.open.add((long) i);

		// An early commit needs all three of: pending at least minIdleCommit, an idle device, and
		// minIdleCommit above 0. Here 63 is below 64, then the device is busy, then the threshold
		// is 0, so only the fourth call commits.
		assertFalse(s.closeEarlyIfIdle(63));
		s.deviceIdle = false;
		assertFalse(s.closeEarlyIfIdle(64));
		s.deviceIdle = true;
		SubmissionStream.minIdleCommit = 0;
		assertFalse(s.closeEarlyIfIdle(64));
		SubmissionStream.minIdleCommit = 64;
		assertTrue(s.closeEarlyIfIdle(64));
		assertEquals(1, s.getIdleCommitCount());

		// Nothing is left open, so closing the batch fails and the count stays.
		assertFalse(s.closeEarlyIfIdle(64));
		assertEquals(1, s.getIdleCommitCount());
	}

	@Test(timeout = 20000)
	public void theQuietCommitWaitsOutLaterSubmissionsAndPostponesWhileBlocked() throws Exception {
		// 20,000 µs converts to 20,000,000 ns.
		long quietNanos = TimeUnit.MICROSECONDS.toNanos(SubmissionStream.quietCommitMicros);
		BatchStream s = new BatchStream(64);
		// Gaps of 5 ms are shorter than the 20 ms window, so each submission can postpone the
		// quiet commit.
		for (int i = 0; i < 10; i++) {
			s.submit();
			Thread.sleep(5);
		}
		waitUntil(() -> s.open.isEmpty());

		// However the submissions were spread, no batch went before it had been quiet.
		for (int b = 0; b < s.committed.size(); b++) {
			List<Long> batch = s.committed.get(b);
			long lastSubmitted = s.submittedAt.get(batch.get(batch.size() - 1));
			assertTrue(s.committedAt.get(b) - lastSubmitted >= quietNanos);
		}

		int before = s.committed.size();
		s.committable = false;
		s.submit();
		// 5 * 20,000,000 / 1,000,000 = 100 ms, five quiet windows, with commits blocked
		// throughout.
		Thread.sleep(5 * quietNanos / 1_000_000);
		assertEquals("committed while blocked", before, s.committed.size());
		s.committable = true;
		waitUntil(() -> s.committed.size() == before + 1);

		// A batch taken early leaves the timer to find nothing; the next submission starts it again.
		SubmissionStream.minIdleCommit = 2;
		s.deviceIdle = true;
		s.submit();
		s.submit();
		s.deviceIdle = false;
		long quietCount = s.getQuietCommitCount();
		Thread.sleep(3 * quietNanos / 1_000_000);
		assertEquals(quietCount, s.getQuietCommitCount());
		s.submit();
		waitUntil(() -> s.getQuietCommitCount() == quietCount + 1);
		// The third submission restarts the timer and is committed alone as a quiet commit.
		assertEquals(List.of(s.lastOrdinal()), s.committed.get(s.committed.size() - 1));
		assertEquals(1, s.getIdleCommitCount());
	}

	@Test(timeout = 10000)
	public void onlyTheStreamThreadIsRefusedAndOnlyOwnCompletionsAreOrdered() throws Exception {
		BatchStream s = new BatchStream(8);
		// The calling thread passes the check. On the worker thread it throws with the message
		// given to the constructor.
		s.requireOffStreamThread();
		Future<?> onStream = s.worker.submit(s::requireOffStreamThread);
		try {
			onStream.get();
			fail("the stream thread was not refused");
		} catch (java.util.concurrent.ExecutionException e) {
			assertEquals("on the stream thread", e.getCause().getMessage());
		}

		Done mine = s.submit();
		Done theirs = new BatchStream(8).submit();
		// Only completions made by this stream are ordered and owned. A foreign stream's
		// completion, or a LatchSemaphore, is not.
		assertTrue(s.ordersAfter(mine));
		assertSame(mine, s.own(mine));
		assertFalse(s.ordersAfter(theirs));
		assertNull(s.own(theirs));
		assertFalse(s.ordersAfter(new LatchSemaphore(1)));
	}

	@Test
	public void pollingSpinsOnlyWhenEnabledAndTheDeviceCanBePolled() {
		// A spin time of 0 turns polling off even for a pollable device that has already reached
		// the ordinal.
		SubmissionStream.completionSpinMicros = 0;
		BatchStream noSpin = new BatchStream(8);
		noSpin.pollable = true;
		noSpin.reached = 5;
		assertFalse(noSpin.isPollingForCompletion());
		assertFalse(noSpin.pollForCompletion(1));

		SubmissionStream.completionSpinMicros = 1000;
		BatchStream s = new BatchStream(8);
		s.reached = 5;
		assertFalse(s.pollForCompletion(1));
		// An unpollable device returns false without ever calling hasReached.
		assertEquals("polled an unpollable device", 0, s.polls.get());

		s.pollable = true;
		assertTrue(s.pollForCompletion(5));
		// Ordinal 6 is beyond reached = 5, so the 1000 µs spin ends unsatisfied.
		assertFalse(s.pollForCompletion(6));
	}

	/**
	 * Has no bound of its own; the test timeouts stop a condition that never holds.
	 */
	private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		while (!condition.getAsBoolean()) Thread.sleep(2);
	}

	/** A completion that is settled from the start. */
	static class Done extends StreamSemaphore<BatchStream> {
		/**
		 * Settled from the start: waitFor returns at once and onSettled runs its callback
		 * immediately.
		 */
		Done(BatchStream stream, long ordinal) { super(null, stream, ordinal); }

		@Override
		public void waitFor() { }

		@Override
		public void onSettled(Runnable r) { r.run(); }
	}

	/** Gathers submitted ordinals into an open batch; committing moves the batch to committed. */
	static class BatchStream extends SubmissionStream<Done> {
		final ExecutorService worker;
		volatile Thread thread;
		final List<Long> open = new CopyOnWriteArrayList<>();
		final List<List<Long>> committed = new CopyOnWriteArrayList<>();
		final Map<Long, Long> submittedAt = new ConcurrentHashMap<>();
		final List<Long> committedAt = new CopyOnWriteArrayList<>();
		final AtomicInteger polls = new AtomicInteger();
		volatile boolean deviceIdle, committable = true, pollable;
		volatile long reached;

		BatchStream(int maxHeld) {
			super("batch stream", Done.class, maxHeld, "on the stream thread");
			// The thread factory records the single worker thread so isStreamThread can compare
			// against it.
			worker = Executors.newSingleThreadExecutor(r -> {
				Thread t = new Thread(r, "batch stream");
				t.setDaemon(true);
				thread = t;
				return t;
			});
		}

		/**
		 * The time is taken before admission, so the recorded submit time is never later than the
		 * real one.
		 */
		Done submit() {
			long now = System.nanoTime();
			return admit(() -> {
				long ordinal = nextOrdinal();
				submittedAt.put(ordinal, now);
				int pending;
				// Locks the same monitor as closeOpenBatch, so a commit cannot fall between the
				// add and the size read.
				synchronized (this) {
					open.add(ordinal);
					pending = open.size();
				}
				// An early idle commit takes priority. Otherwise the quiet timer is armed or
				// postponed.
				if (!closeEarlyIfIdle(pending)) closeWhenQuiet();
				return new Done(this, ordinal);
			}, refused -> { throw refused; });
		}

		@Override
		protected boolean isStreamThread() { return Thread.currentThread() == thread; }

		@Override
		protected boolean runOnStreamThread(Runnable task) {
			worker.execute(task);
			return true;
		}

		@Override
		protected int getOpenBatchSize() { return open.size(); }

		@Override
		protected boolean canCommitOpenBatch() { return committable; }

		@Override
		protected boolean canCommitToIdleDevice() { return deviceIdle; }

		@Override
		protected synchronized boolean closeOpenBatch() {
			// Returning false on an empty batch lets a later early commit, or a timer finding
			// nothing, count no commit.
			if (open.isEmpty()) return false;
			// The time is recorded in the same order as committed, so index b of each list refers
			// to the same batch.
			committedAt.add(System.nanoTime());
			committed.add(new ArrayList<>(open));
			open.clear();
			return true;
		}

		@Override
		protected boolean canPollCompletion() { return pollable; }

		@Override
		protected boolean hasReached(long ordinal) {
			// Counts every poll, so the poll counter can show whether the device was polled at
			// all.
			polls.incrementAndGet();
			return ordinal <= reached;
		}
	}
}
