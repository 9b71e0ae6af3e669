/*
 * Records numeric samples and gives the average of all samples falling in each ten-minute block
 * of time, which the performance charts plot. A scale turns recorded values into the unit shown (for example bytes to megabytes).
 */
package org.galbenia.io;

import java.util.Map;
import java.util.TreeMap;

/**
 * A named distribution of values.
 *
 * <p>Each value is multiplied by the metric's scale when it is recorded. The metric keeps, for
 * every interval of {@link #INTERVAL_MILLIS} since this class was loaded, the sum and number of
 * all values recorded during it. Intervals are counted from one shared origin, so the intervals of different metrics
 * line up.</p>
 */
public class DistributionMetric {
	/** The length of one interval in {@link #getIntervalAverages()}: ten minutes. */
	public static final long INTERVAL_MILLIS = 10L * 60L * 1000L;

	/** The moment from which intervals are counted. */
	private static final long ORIGIN = System.currentTimeMillis();

	private final String name;
	private final double scale;

	private final Map<Long, Double> intervalTotals = new TreeMap<>();
	private final Map<Long, Long> intervalCounts = new TreeMap<>();

	/**
	 * Creates an empty metric.
	 *
	 * @param name  the name of the metric
	 * @param scale the factor each recorded value is multiplied by
	 */
	public DistributionMetric(String name, double scale) {
		this.name = name;
		this.scale = scale;
	}

	/**
	 * Records a value under this metric's own name.
	 *
	 * @param value the value, before scaling
	 */
	public void addEntry(Number value) {
		addEntry(name, value);
	}

	/**
	 * Records a value under a key, in the interval of the current time.
	 *
	 * @param key   what the value belongs to
	 * @param value the value, before scaling
	 */
	public synchronized void addEntry(String key, Number value) {
		double scaled = value.doubleValue() * scale;

		long interval = (System.currentTimeMillis() - ORIGIN) / INTERVAL_MILLIS;
		intervalTotals.merge(interval, scaled, Double::sum);
		intervalCounts.merge(interval, 1L, Long::sum);
	}

	/**
	 * The average scaled value of each interval in which anything was recorded, keyed by the
	 * interval's number (0 for the first {@link #INTERVAL_MILLIS} after the origin, and so on).
	 *
	 * @return a copy in interval order
	 */
	public synchronized Map<Long, Double> getIntervalAverages() {
		Map<Long, Double> averages = new TreeMap<>();
		intervalTotals.forEach((interval, total) ->
				averages.put(interval, total / intervalCounts.get(interval)));
		return averages;
	}
}
