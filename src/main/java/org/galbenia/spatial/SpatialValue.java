/*
 * One value placed in a spatial layout: a position, a magnitude, a temperature in [0, 1] that
 * picks its colour on the blue-to-red ramp, and flags for how it is drawn. The viewer shows a dot
 * value as a small sphere coloured by temperature, and any other value as a cell coloured by its
 * index (the alternate shade when alt is set). A value may carry the object it stands for.
 */
package org.galbenia.spatial;

import org.galbenia.algebra.Vector;

/**
 * A positioned value with a magnitude and a colour temperature.
 *
 * @param <T> the type of the referent, the object this value was made from
 */
public class SpatialValue<T> extends SpatialElement {
	private double value;
	private double temperature;
	private boolean dot;
	private boolean alt;
	private int index = -1;
	private T referent;

	/**
	 * A cell value with temperature 0.
	 */
	public SpatialValue(Vector position, double value) {
		this(position, value, 0.0, false);
	}

	/**
	 * A value with a temperature.
	 *
	 * @param dot whether it is drawn as a dot rather than a cell
	 */
	public SpatialValue(Vector position, double value, double temperature, boolean dot) {
		this(position, value, temperature, dot, false);
	}

	/**
	 * A value with a temperature, drawn as a dot or a cell, in the main or alternate shade.
	 */
	public SpatialValue(Vector position, double value, double temperature, boolean dot, boolean alt) {
		super(position);
		this.value = value;
		this.temperature = temperature;
		this.dot = dot;
		this.alt = alt;
	}

	/** The magnitude. */
	public double getValue() { return value; }

	/** Sets the magnitude. */
	public void setValue(double value) { this.value = value; }

	/** The colour temperature in [0, 1]. */
	public double getTemperature() { return temperature; }

	/** Sets the colour temperature. */
	public void setTemperature(double temperature) { this.temperature = temperature; }

	/** Whether the value is drawn as a dot. */
	public boolean isDot() { return dot; }

	/** Whether the alternate shade of the index colour is used. */
	public boolean isAlt() { return alt; }

	/** Selects the alternate shade. */
	public void setAlt(boolean alt) { this.alt = alt; }

	/** The colour index, or -1 when the value has none. */
	public int getIndex() { return index; }

	/** Sets the colour index. */
	public void setIndex(int index) { this.index = index; }

	/** The object this value stands for, or null. */
	public T getReferent() { return referent; }

	/** Sets the object this value stands for. */
	public void setReferent(T referent) { this.referent = referent; }
}
