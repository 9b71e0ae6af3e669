/*
 * A function from a ParameterSet to a value in [0, 1): the weighted sum of the set's coordinates
 * plus a constant, wrapped into the unit interval. Envelopes use these to pick attack, decay,
 * sustain and release settings from a parameter set.
 */
package org.galbenia.music.data;

import java.util.Objects;
import java.util.Random;

/**
 * {@code frac(x * p.x + y * p.y + z * p.z + c)} for a parameter set {@code p}.
 */
public class ParameterFunction {
	private final double x, y, z, c;

	/**
	 * @param x weight of the first coordinate
	 * @param y weight of the second coordinate
	 * @param z weight of the third coordinate
	 * @param c the constant
	 */
	public ParameterFunction(double x, double y, double z, double c) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.c = c;
	}

	/** A function with weights and constant drawn uniformly from [0, 1). */
	public static ParameterFunction random(Random random) {
		return new ParameterFunction(random.nextDouble(), random.nextDouble(), random.nextDouble(), random.nextDouble());
	}

	/** A function with weights and constant drawn uniformly from [0, 1) by a new generator. */
	public static ParameterFunction random() {
		return random(new Random());
	}

	/**
	 * The value at a parameter set, in [0, 1).
	 *
	 * @param params the parameter set; null counts as the origin
	 */
	public double apply(ParameterSet params) {
		double v = c;
		if (params != null) v += x * params.getX() + y * params.getY() + z * params.getZ();
		v = v - Math.floor(v);
		return v >= 1.0 ? 0.0 : v;
	}

	/** Weight of the first coordinate. */
	public double getX() { return x; }
	/** Weight of the second coordinate. */
	public double getY() { return y; }
	/** Weight of the third coordinate. */
	public double getZ() { return z; }
	/** The constant. */
	public double getC() { return c; }

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ParameterFunction)) return false;
		ParameterFunction f = (ParameterFunction) o;
		return Double.compare(f.x, x) == 0 && Double.compare(f.y, y) == 0
				&& Double.compare(f.z, z) == 0 && Double.compare(f.c, c) == 0;
	}

	@Override
	public int hashCode() { return Objects.hash(x, y, z, c); }
}
