/*
 * Runs tasks on a pool that grows when queued work waits too long and shrinks when workers stay
 * idle. All mutable state is guarded by this object's monitor. execute enqueues a timestamped
 * task, then wakes an idle worker or starts the first one. A single scheduled checker looks at the
 * age of the oldest task and adds a worker when that task has starved and none is idle or
 * starting. Workers loop over take, and each exits on its own after keepAliveMillis with nothing
 * to do.
 */
package io.galbenia.streams;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * {@link #execute(Runnable)} queues the task and wakes an idle thread, or starts a new thread
 * when none are running.
 * 
 * Tasks are finished by already running threads that become idle.
 * 
 * If a queued task is not picked up within {@code starvationNanos}, a check thread starts a new worker
 * thread. Worker threads that stay idle for {@code keepAliveMillis} exit.
 */
public final class ElasticExecutor implements Executor {
    private final ThreadFactory threadFactory;
    private final long starvationNanos, keepAliveMillis;

    private final Deque<Queued> queue = new ArrayDeque<>();
    /**
     * idle counts workers blocked in wait; threads counts live workers, including those still
     * starting; starting counts workers that have not yet made their first take.
     */
    private int idle, threads, starting;
    /**
     * Keeps at most one starvation check pending at a time.
     */
    private boolean checkScheduled;
    private final ScheduledThreadPoolExecutor checks;

    public ElasticExecutor(String threadName, long starvationNanos, long keepAliveMillis) {
        this(threadName, r -> {
            Thread t = new Thread(r, threadName);
            t.setDaemon(false);
            return t;
        }, starvationNanos, keepAliveMillis);
    }

    public ElasticExecutor(String threadName, ThreadFactory threadFactory,
                           long starvationNanos, long keepAliveMillis) {
        this.threadFactory = threadFactory;
        this.starvationNanos = starvationNanos;
        this.keepAliveMillis = keepAliveMillis;

        AtomicInteger count = new AtomicInteger();
        // A single daemon thread that may time out, so the checker never keeps the JVM alive on
        // its own.
        checks = new ScheduledThreadPoolExecutor(1, r -> {
            Thread t = new Thread(r, threadName + " starvation check " + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
        checks.setKeepAliveTime(keepAliveMillis, TimeUnit.MILLISECONDS);
        checks.allowCoreThreadTimeOut(true);
    }

    public long getStarvationNanos() { return starvationNanos; }

    public synchronized int getThreadCount() { return threads; }

    @Override
    public synchronized void execute(Runnable task) {
        queue.addLast(new Queued(task, System.nanoTime()));
        // A no-op when a check is already pending.
        scheduleCheck(starvationNanos);

        if (idle > 0) {
            // A new thread is started only when none exist; otherwise busy workers reach the task
            // later, or the starvation check adds a worker.
            notify();
        } else if (threads == 0) {
            startThread();
        }
    }

    // it's the responsibility of the caller to lock on this before calling
    private void scheduleCheck(long delayNanos) {
        if (checkScheduled) return;

        checkScheduled = true;
        // A negative remaining delay is clamped to zero, so the check runs at once.
        checks.schedule(this::checkStarvation, Math.max(delayNanos, 0), TimeUnit.NANOSECONDS);
    }

    private synchronized void checkStarvation() {
        checkScheduled = false;
        if (queue.isEmpty()) return;

        // Only the head of the queue matters: with starvationNanos at 5 ms and a head queued 2 ms
        // ago, the next check runs 3 ms later.
        long waited = System.nanoTime() - queue.peekFirst().getQueuedAt();
        if (waited >= starvationNanos) {
            scheduleCheck(starvationNanos);

            if (idle == 0 && starting == 0) { // the currently starting threads will get the newest task
                startThread();
            }
        } else {
            scheduleCheck(starvationNanos - waited);
        }
    }

    private void startThread() {
        // The counters are raised before start so that checks made meanwhile count the coming
        // thread. They are rolled back if the factory or start throws. Callers hold the monitor.
        threads++;
        starting++;

        try {
            threadFactory.newThread(this::work).start();
        } catch (RuntimeException | Error e) {
            threads--;
            starting--;
            throw e;
        }
    }

    private void work() {
        boolean ended = false;

        try {
            for (Runnable task = take(true); task != null; task = take(false)) {
                task.run();
            }

            ended = true;
        } finally {
            // A task that throws ends the loop early, so the count drops here; on a normal exit,
            // take has already dropped it.
            if (!ended) {
                synchronized (this) { threads--; }
            }
        }
    }

    private synchronized Runnable take(boolean first) {
        if (first) starting--;

        // The deadline is fixed once per take, so early or spurious wakeups never extend the idle
        // period.
        long deadline = System.currentTimeMillis() + keepAliveMillis;

        while (queue.isEmpty()) {
            long remaining = deadline - System.currentTimeMillis();
            if (remaining <= 0) {
                // The count drops under the lock before the thread ends, so a later execute that
                // sees zero threads starts a fresh one.
                threads--;
                return null;
            }

            // Counted only while waiting, so execute's notify reaches a thread that is actually
            // waiting.
            idle++;

            try {
                wait(remaining); // may wake up early or spuriously
            } catch (InterruptedException e) {
                // pretend it was just another spurious wakeup
            } finally {
                idle--;
            }
        }

        return queue.removeFirst().getTask();
    }

    private static final class Queued {
        private final Runnable task;
        private final long queuedAt;

        private Queued(Runnable task, long queuedAt) {
            this.task = task;
            this.queuedAt = queuedAt;
        }

        private Runnable getTask() { return task; }

        private long getQueuedAt() { return queuedAt; }
    }
}
