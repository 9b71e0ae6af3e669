/*
 * Abstract grid pane that is a base for detail views of a GenomeInfo type; subclasses implement
 * setInfo and use these formatters. The Factor overload of percent applies the factor to a
 * one-element collection holding 1.0.
 */
package com.galbenia.ui.optimize;

import com.galbenia.audio.GenomeInfo;

import io.galbenia.relation.Factor;
import io.galbenia.relation.Producer;

import javafx.scene.layout.GridPane;

import org.galbenia.CodeFeatures;
import org.galbenia.collect.PackedCollection;

public abstract class ChannelDetailsPane<T extends GenomeInfo> extends GridPane
												implements CodeFeatures {
	protected String percent(Factor<PackedCollection> f) {
		return percent(f.getResultant(c(new double[] { 1.0 })));
	}

	protected String percent(Producer<PackedCollection> p) {
		return percent(p.get().evaluate());
	}

	protected String percent(PackedCollection s) {
		return percent(s.toDouble());
	}

	protected String percent(double v) {
		// The int cast truncates toward zero, so 0.257 gives "25%".
		return String.valueOf((int) (100 * v)) + "%";
	}

	protected String fraction(double v[]) {
		return fraction(v[0], v[1]);
	}

	protected String fraction(double n, double d) {
		return n + "/" + d;
	}

	public abstract void setInfo(T info);
}
