/*
 * Checks that ElasticExecutor runs every task it is given, adds workers while queued tasks
 * starve behind busy ones, and lets its workers go once they have stayed idle.
 */
package io.galbenia.streams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.Test;

/**
 * Drives ElasticExecutor through load, drain and restart. Tasks block on a shared latch so queued
 * tasks wait behind busy workers, and the test polls getThreadCount until the pool grows. After
 * the tasks are released it expects all of them to run and the pool to drop to zero threads, and a
 * later task must still run. A second test checks that a task which throws does not leave its
 * worker counted.
 */
public class ElasticExecutorTest {

    @Test(timeout = 20000)
    public void runsEveryTaskGrowsUnderLoadAndShrinksWhenIdle() throws Exception {
        // The name is followed by a duration of five milliseconds in nanoseconds and 200, the same
        // positions the second test fills with five milliseconds and 5000.
        ElasticExecutor executor = new ElasticExecutor("elastic-test",
                TimeUnit.MILLISECONDS.toNanos(5), 200);
        CountDownLatch release = new CountDownLatch(1);
        // Counts down once per task, so await returns only after all 40 have finished.
        CountDownLatch done = new CountDownLatch(40);
        AtomicInteger ran = new AtomicInteger();

        // Every task blocks until released, so later tasks starve and workers are added.
        for (int i = 0; i < 40; i++) {
            executor.execute(() -> {
                try {
                    release.await();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that await cleared.
                    Thread.currentThread().interrupt();
                }
                ran.incrementAndGet();
                done.countDown();
            });
        }

        // waitUntil gives up silently after five seconds, so the assertion on the next line is
        // what fails the test.
        waitUntil(() -> executor.getThreadCount() >= 3);
        assertTrue("pool grew to " + executor.getThreadCount(), executor.getThreadCount() >= 3);

        release.countDown();
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(40, ran.get());

        // Every task has finished, so the only way the count reaches zero is idle workers leaving.
        waitUntil(() -> executor.getThreadCount() == 0);
        assertEquals(0, executor.getThreadCount());

        // A task after the pool emptied starts a fresh worker.
        CountDownLatch again = new CountDownLatch(1);
        // A task submitted to the drained pool must still run, so a new worker has to start.
        executor.execute(again::countDown);
        assertTrue(again.await(5, TimeUnit.SECONDS));
    }

    @Test(timeout = 10000)
    public void aThrowingTaskReleasesItsWorker() throws Exception {
        // Workers are daemon threads, so they do not keep the JVM alive, and their
        // uncaught-exception handler does nothing, so the thrown exception is not printed.
        ElasticExecutor executor = new ElasticExecutor("elastic-throw", r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            t.setUncaughtExceptionHandler((th, e) -> { });
            return t;
        }, TimeUnit.MILLISECONDS.toNanos(5), 5000);

        executor.execute(() -> { throw new IllegalStateException("task failed"); });
        // The worker that ran the throwing task must leave the count.
        waitUntil(() -> executor.getThreadCount() == 0);
        assertEquals(0, executor.getThreadCount());

        CountDownLatch after = new CountDownLatch(1);
        executor.execute(after::countDown);
        assertTrue(after.await(5, TimeUnit.SECONDS));
    }

    /**
     * Polls every 10 ms for up to five seconds and returns whether or not the condition held;
     * callers assert afterwards.
     */
    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long until = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < until) {
            Thread.sleep(10);
        }
    }
}
