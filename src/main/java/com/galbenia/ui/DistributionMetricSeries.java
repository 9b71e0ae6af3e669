/*
 * Turns a DistributionMetric's interval-to-average map into an XYChart series of (interval,
 * average) points. While building it, the constructor records the x and y extents that Chart uses
 * to size its axes.
 */
package com.galbenia.ui;

import java.util.HashMap;
import java.util.Map;

import javafx.scene.chart.XYChart;

import org.galbenia.io.DistributionMetric;

public class DistributionMetricSeries {
	private final Map<Long, Double> intervalAverages;
	private XYChart.Series series;
	private long minX = Long.MAX_VALUE;
	private long maxX = Long.MIN_VALUE;
	private double minY = Double.MAX_VALUE;
	/**
	 * Double.MIN_VALUE is the smallest positive double, not the most negative one.
	 */
	private double maxY = Double.MIN_VALUE;

	protected DistributionMetricSeries(String name, DistributionMetric timing) {
		// A null metric is treated as an empty map.
		intervalAverages = timing == null ? new HashMap<>() : timing.getIntervalAverages();

		series = new XYChart.Series();
		series.setName(name);

		// Without data, fixed 0..10 ranges give the chart a nonzero span.
		if (intervalAverages.isEmpty()) {
			minX = 0;
			maxX = 10;
			minY = 0;
			maxY = 10;
		} else {
			for (Map.Entry<Long, Double> entry : intervalAverages.entrySet()) {
				long interval = entry.getKey();
				double avgDuration = entry.getValue();

				// Zero averages are neither plotted nor counted in the extents; if every entry is
				// zero, the extents keep their sentinel start values.
				if (avgDuration == 0.0) {
					continue;
				}

				if (interval < minX) {
					minX = interval;
				}

				if (interval > maxX) {
					maxX = interval;
				}

				if (avgDuration < minY) {
					minY = avgDuration;
				}

				if (avgDuration > maxY) {
					maxY = avgDuration;
				}

				// Points are added in the map's iteration order.
				series.getData().add(new XYChart.Data(interval, avgDuration));
			}
		}
	}

	public Map<Long, Double> getIntervalAverages() { return intervalAverages; }

	public XYChart.Series getSeries() { return series; }

	public long getMinX() { return minX; }

	public long getMaxX() { return maxX; }

	public double getMinY() { return minY; }

	public double getMaxY() { return maxY; }

	public static DistributionMetricSeries of(String name, DistributionMetric timing) {
		return new DistributionMetricSeries(name, timing);
	}
}
