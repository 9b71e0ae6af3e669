/*
 * A completion settled by counting down: it settles successfully once its count reaches zero, or
 * at once with a failure. Waiters block on the monitor until it settles; work registered with
 * onSettled runs on the thread that settles it, or at once when it has already settled. after
 * builds one that settles when all of several other completions have.
 */
package io.galbenia.streams;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletionException;

/**
 * A {@link Semaphore} settled by {@link #countDown()} reaching zero or by {@link #fail(Throwable)}.
 * The first settlement is final: later count-downs and failures are ignored.
 */
public class LatchSemaphore implements Semaphore {
    /** Count-downs still needed; guarded by this object's monitor. */
    private int count;

    /** Whether this completion has settled; guarded by this object's monitor. */
    private boolean settled;

    /** The failure it settled with, or null. */
    private Throwable failure;

    /** Work waiting for the settlement; null once settled. */
    private List<Runnable> listeners = new ArrayList<>();

    /**
     * @param count  How many {@link #countDown()} calls settle this completion; zero makes it
     *               settled from the start.
     */
    public LatchSemaphore(int count) {
        if (count < 0) throw new IllegalArgumentException("count must not be negative");
        this.count = count;
        if (count == 0) {
            settled = true;
            listeners = null;
        }
    }

    /**
     * @return a completion that settles once every one of {@code parts} has settled, failing with
     *         the first failure among them
     */
    public static LatchSemaphore after(Semaphore... parts) {
        LatchSemaphore all = new LatchSemaphore(parts.length);
        for (Semaphore part : parts) {
            part.onSettled(() -> {
                // The part has settled, so waitFor returns at once or throws its failure.
                try {
                    part.waitFor();
                    all.countDown();
                } catch (CompletionException e) {
                    all.fail(e.getCause() == null ? e : e.getCause());
                } catch (RuntimeException e) {
                    all.fail(e);
                }
            });
        }
        return all;
    }

    /** Counts down once; the count reaching zero settles this completion successfully. */
    public void countDown() {
        List<Runnable> run;
        synchronized (this) {
            if (settled || --count > 0) return;
            run = settle();
        }
        runAll(run);
    }

    /** Settles this completion with {@code failure}, unless it has already settled. */
    public void fail(Throwable failure) {
        Objects.requireNonNull(failure, "failure");
        List<Runnable> run;
        synchronized (this) {
            if (settled) return;
            this.failure = failure;
            run = settle();
        }
        runAll(run);
    }

    /** @return whether this completion has settled, successfully or with a failure. */
    public synchronized boolean isSettled() {
        return settled;
    }

    /**
     * Blocks until settled. Interruption does not end the wait; the interrupt status is restored
     * once the completion has settled.
     *
     * @throws CompletionException wrapping the failure, when it settled with one
     */
    @Override
    public void waitFor() {
        boolean interrupted = false;
        Throwable failed;
        synchronized (this) {
            while (!settled) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
            failed = failure;
        }

        if (interrupted) Thread.currentThread().interrupt();
        if (failed != null) throw new CompletionException(failed);
    }

    @Override
    public void onSettled(Runnable r) {
        Objects.requireNonNull(r, "r");
        synchronized (this) {
            if (!settled) {
                listeners.add(r);
                return;
            }
        }
        r.run();
    }

    /** Marks settled and wakes waiters; called under the monitor. @return the listeners to run. */
    private List<Runnable> settle() {
        settled = true;
        notifyAll();
        List<Runnable> run = listeners;
        listeners = null;
        return run;
    }

    /** Runs every listener, outside the monitor, even when one throws; the first throw is rethrown. */
    private static void runAll(List<Runnable> run) {
        RuntimeException first = null;
        for (Runnable r : run) {
            try {
                r.run();
            } catch (RuntimeException e) {
                if (first == null) first = e; else first.addSuppressed(e);
            }
        }
        if (first != null) throw first;
    }
}
