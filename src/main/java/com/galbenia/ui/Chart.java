/*
 * Wraps a numeric LineChart and keeps running x and y extents across the series added to it. Call
 * add for each series and then adjustAxes, which turns off auto-ranging and fixes the bounds with
 * 5% padding and about ten ticks per axis. clear resets the extents along with the data.
 */
package com.galbenia.ui;

import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;

public class Chart {
	private NumberAxis xAxis;
	private NumberAxis yAxis;
	private LineChart<Number, Number> chart;
	/**
	 * The maxima start at 0, so an axis upper bound never falls below 0 plus padding; the minima
	 * start at Double.MAX_VALUE so the first series sets them.
	 */
	private double maxX = 0.0;
	private double maxY = 0.0;
	private double minX = Double.MAX_VALUE;
	private double minY = Double.MAX_VALUE;

	public Chart(String title, String xAxisLabel, String yAxisLabel) {
		xAxis = new NumberAxis();
		yAxis = new NumberAxis();

		xAxis.setLabel(xAxisLabel);
		yAxis.setLabel(yAxisLabel);

		chart = new LineChart<>(xAxis, yAxis);
		chart.setTitle(title);
	}

	public NumberAxis getXAxis() { return xAxis; }

	public NumberAxis getYAxis() { return yAxis; }

	public LineChart<Number, Number> getChart() { return chart; }

	public void add(DistributionMetricSeries series) {
		maxX = Math.max(maxX, series.getMaxX());
		maxY = Math.max(maxY, series.getMaxY());
		minX = Math.min(minX, series.getMinX());
		minY = Math.min(minY, series.getMinY());
		chart.getData().add(series.getSeries());
	}

	public void adjustAxes() {
		// For x values from 100 to 300 the padding is 10, giving an axis from 90 to 310 with a
		// tick unit of 20.
		double xPadding = (maxX - minX) * 0.05;
		double yPadding = (maxY - minY) * 0.05;
		((NumberAxis) chart.getXAxis()).setAutoRanging(false);
		((NumberAxis) chart.getYAxis()).setAutoRanging(false);
		((NumberAxis) chart.getXAxis()).setLowerBound(minX - xPadding);
		((NumberAxis) chart.getXAxis()).setUpperBound(maxX + xPadding);
		((NumberAxis) chart.getYAxis()).setLowerBound(minY - yPadding);
		((NumberAxis) chart.getYAxis()).setUpperBound(maxY + yPadding);
		// Without auto-ranging the axes keep their default tick unit of 5, so ticks follow the span.
		((NumberAxis) chart.getXAxis()).setTickUnit((maxX - minX) / 10);
		((NumberAxis) chart.getYAxis()).setTickUnit((maxY - minY) / 10);
	}

	public void clear() {
		// These values match the field initializers, so the next add starts fresh.
		maxX = 0.0;
		maxY = 0.0;
		minX = Double.MAX_VALUE;
		minY = Double.MAX_VALUE;
		chart.getData().clear();
	}
}
