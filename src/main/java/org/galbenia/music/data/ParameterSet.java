/*
 * Three numbers that select a variation: filters, envelopes and other parameterized parts of a
 * pattern compute their settings from a parameter set through ParameterFunctions, so one set of
 * functions gives a family of related settings.
 */
package org.galbenia.music.data;

import java.util.Objects;
import java.util.Random;

/**
 * A point (x, y, z) that parameter functions are evaluated at.
 */
public class ParameterSet {
	private double x, y, z;

	/** The origin. */
	public ParameterSet() { }

	/**
	 * @param x the first coordinate
	 * @param y the second coordinate
	 * @param z the third coordinate
	 */
	public ParameterSet(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	/** A set with each coordinate drawn uniformly from [0, 1). */
	public static ParameterSet random(Random random) {
		return new ParameterSet(random.nextDouble(), random.nextDouble(), random.nextDouble());
	}

	/** The first coordinate. */
	public double getX() { return x; }
	/** Sets the first coordinate. */
	public void setX(double x) { this.x = x; }
	/** The second coordinate. */
	public double getY() { return y; }
	/** Sets the second coordinate. */
	public void setY(double y) { this.y = y; }
	/** The third coordinate. */
	public double getZ() { return z; }
	/** Sets the third coordinate. */
	public void setZ(double z) { this.z = z; }

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ParameterSet)) return false;
		ParameterSet p = (ParameterSet) o;
		return Double.compare(p.x, x) == 0 && Double.compare(p.y, y) == 0 && Double.compare(p.z, z) == 0;
	}

	@Override
	public int hashCode() { return Objects.hash(x, y, z); }

	@Override
	public String toString() { return "(" + x + ", " + y + ", " + z + ")"; }
}
