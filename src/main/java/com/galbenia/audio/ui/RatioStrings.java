/*
 * Maps numeric ratios to display strings and back, keeping an observable list of the strings for
 * choice controls. The constructor seeds power-of-two fractions and zero, add and
 * addPowerConstants extend the set, and range queries filter each string by the ratio it maps back
 * to.
 */
package com.galbenia.audio.ui;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class RatioStrings {
	private Map<Double, String> text;
	private Map<Double, Integer> denominators;
	private Map<String, Double> ratio;
	private ObservableList<String> values;

	public RatioStrings(int size) {
		text = new HashMap<>();
		denominators = new HashMap<>();
		ratio = new HashMap<>();
		values = FXCollections.observableArrayList();

		// For size 3 this adds "1", "1/2" and "1/4" with ratios 1.0, 0.5 and 0.25. Only these
		// fractions get denominators.
		IntStream.range(0, size).forEach(i -> {
			int power = (int) Math.pow(2, i);
			double r = 1d / power;
			String str = power == 1 ? "1" : "1/" + power;
			text.put(r, str);
			denominators.put(r, power);
			ratio.put(str, r);
			values.add(str);
		});

		text.put(0.0, "0");
		ratio.put("0", 0.0);
		values.add("0");
	}

	public void addPowerConstants(int n) {
		IntStream.range(0, n)
				.map(i -> (int) Math.pow(2, i))
				.forEach(this::add);
		sortValues();
	}

	public void add(int c) { add(c, String.valueOf(c)); }

	public void add(double r, String text) {
		// An existing ratio keeps its first text, so add(1) after construction does nothing
		// because 1.0 is already present.
		if (this.text.containsKey(r)) return;
		this.text.put(r, text);
		this.ratio.put(text, r);
		this.values.add(text);
	}

	public String getText(double ratio) { return text.get(ratio); }

	public Integer getDenominator(double ratio) { return denominators.get(ratio); }

	public String getDenominatorText(double ratio) { return String.valueOf(denominators.get(ratio)); }

	public double getRatio(String text) { return ratio.get(text); }

	public ObservableList<String> textValues() { return values; }

	public List<String> textValues(double max) {
		return values.stream()
				.filter(s -> getRatio(s) <= max)
				.collect(Collectors.toList());
	}

	public List<String> textValues(double min, double max) {
		return values.stream()
				.filter(s -> getRatio(s) >= min && getRatio(s) <= max)
				.collect(Collectors.toList());
	}

	public void sortValues() {
		// Largest ratio first, for example 4, 2, 1, 1/2, 0.
		values.sort(Comparator.comparing(this::getRatio).reversed());
	}

	/**
	 * Doubles min while it is below r and the doubled value stays within max. ceil(0.3, 0.125, 1)
	 * goes 0.125 to 0.25 to 0.5 and returns 0.5.
	 */
	public static double ceil(double r, double min, double max) {
		double t = min;
		while (t < r && t * 2 <= max) t *= 2;
		return t;
	}
}
