/*
 * A distribution of durations: measure runs a piece of work, records how long it took under a
 * key, and hands back the work's result. Durations are taken in nanoseconds and kept in seconds.
 */
package org.galbenia.io;

import java.util.function.Supplier;

/**
 * A {@link DistributionMetric} of durations, in seconds.
 */
public class TimingMetric extends DistributionMetric {
	/** Nanoseconds to seconds. */
	private static final double NANOS_TO_SECONDS = 1e-9;

	/**
	 * Creates an empty timing metric.
	 *
	 * @param name the name shown in summaries
	 */
	public TimingMetric(String name) {
		super(name, NANOS_TO_SECONDS);
	}

	/**
	 * Runs the work and records its duration under the key. The duration is recorded also when
	 * the work throws.
	 *
	 * @param key  what is being timed
	 * @param work the work
	 * @param <T>  the type of the work's result
	 * @return what the work returned
	 */
	public <T> T measure(String key, Supplier<T> work) {
		long start = System.nanoTime();
		try {
			return work.get();
		} finally {
			addEntry(key, System.nanoTime() - start);
		}
	}
}
