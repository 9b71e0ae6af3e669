/*
 * A point or direction in three dimensions, stored as a collection of three values.
 */
package org.galbenia.algebra;

import java.beans.ConstructorProperties;

import org.galbenia.collect.PackedCollection;

/**
 * Three values: x, y and z.
 */
public class Vector extends PackedCollection {
	/**
	 * The vector (x, y, z). The annotation lets java.beans.XMLEncoder write a vector as these
	 * three values.
	 */
	@ConstructorProperties({ "x", "y", "z" })
	public Vector(double x, double y, double z) {
		super(3);
		setMem(0, x, y, z);
	}

	/**
	 * The vector of the first three values of the given array.
	 */
	public Vector(double[] values) {
		this(values[0], values[1], values[2]);
	}

	/** The first component. */
	public double getX() { return toDouble(0); }

	/** The second component. */
	public double getY() { return toDouble(1); }

	/** The third component. */
	public double getZ() { return toDouble(2); }

	/** The sum of this vector and another, as a new vector. */
	public Vector add(Vector v) {
		return new Vector(getX() + v.getX(), getY() + v.getY(), getZ() + v.getZ());
	}

	/** This vector minus another, as a new vector. */
	public Vector subtract(Vector v) {
		return new Vector(getX() - v.getX(), getY() - v.getY(), getZ() - v.getZ());
	}

	/** This vector scaled by a factor, as a new vector. */
	public Vector multiply(double factor) {
		return new Vector(getX() * factor, getY() * factor, getZ() * factor);
	}

	/** The Euclidean length. */
	public double length() {
		return Math.sqrt(getX() * getX() + getY() * getY() + getZ() * getZ());
	}
}
