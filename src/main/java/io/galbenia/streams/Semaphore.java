/*
 * The completion of work that runs elsewhere: a caller may block until it settles, register work
 * to run once it settles, combine it with another completion, or relabel it with the operation
 * that asked for it. A completion settles once, either successfully or with a failure.
 */
package io.galbenia.streams;

import io.galbenia.profile.OperationMetadata;

/**
 * A completion that settles once, successfully or with a failure.
 */
public interface Semaphore {
    /**
     * Blocks until this completion has settled.
     *
     * @throws java.util.concurrent.CompletionException wrapping the failure, when it settled with one
     */
    void waitFor();

    /**
     * Runs {@code r} once this completion has settled: at once, on the calling thread, when it
     * already has; otherwise on the thread that settles it.
     */
    void onSettled(Runnable r);

    /**
     * @return a completion that settles once both this one and {@code other} have; it fails with
     *         the first failure of either
     */
    default Semaphore merge(Semaphore other) {
        return LatchSemaphore.after(this, other);
    }

    /**
     * @return this completion attributed to {@code requester}; a completion that records no
     *         requester returns itself
     */
    default Semaphore withRequester(OperationMetadata requester) {
        return this;
    }
}
