/*
 * Collects the durations of operations as they run: a timing listener records each into a metric
 * that the performance charts plot and into per-operation totals that the summary lists.
 */
package io.galbenia.profile;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.galbenia.hardware.HardwareOperator;
import org.galbenia.io.TimingMetric;

/**
 * A profile of operation durations.
 */
public class OperationProfile {
	private final TimingMetric metric = new TimingMetric("operations");
	private final Map<String, double[]> totals = new LinkedHashMap<>();

	/** The listener that records each operation's duration in this profile. */
	public HardwareOperator.TimingListener getTimingListener() {
		return (metadata, nanos) -> {
			metric.addEntry(metadata.getName(), nanos);
			synchronized (totals) {
				double[] t = totals.computeIfAbsent(metadata.getName(), k -> new double[2]);
				t[0] += nanos * 1e-9;
				t[1]++;
			}
		};
	}

	/** The durations recorded, in seconds. */
	public TimingMetric getMetric() { return metric; }

	/** One line per operation, longest total first: its total seconds and how often it ran. */
	public String summary() {
		List<Map.Entry<String, double[]>> entries;
		synchronized (totals) {
			entries = new ArrayList<>();
			totals.forEach((name, t) -> entries.add(Map.entry(name, t.clone())));
		}

		entries.sort((a, b) -> Double.compare(b.getValue()[0], a.getValue()[0]));
		StringBuilder out = new StringBuilder();
		for (Map.Entry<String, double[]> e : entries) {
			out.append(String.format("%s: %.6f s over %d runs%n", e.getKey(), e.getValue()[0], (long) e.getValue()[1]));
		}
		return out.toString();
	}
}
