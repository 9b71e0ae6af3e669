/*
 * Keeps the failures of a stream's operations, in the order they were recorded, so that they can
 * be reported after the operations themselves have settled. Safe to use from any thread.
 */
package org.galbenia.hardware.ctx;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The failures recorded for a stream's operations.
 */
public class FailureRecord {
	/** The failures in the order they were recorded; guarded by this object's monitor. */
	private final List<Throwable> failures = new ArrayList<>();

	/** Records {@code failure}. */
	public synchronized void record(Throwable failure) {
		failures.add(Objects.requireNonNull(failure, "failure"));
	}

	/** @return a copy of the failures recorded so far, oldest first. */
	public synchronized List<Throwable> getFailures() {
		return new ArrayList<>(failures);
	}
}
