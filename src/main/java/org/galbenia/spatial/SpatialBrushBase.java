/*
 * What the spatial brushes share: a radius, a density, a source of random offsets, and the rule
 * for how much one point of a stroke deposits: the pressure, so that a drawn point shows and two
 * that meet count as a drawing.
 */
package org.galbenia.spatial;

import java.util.Random;

import org.galbenia.algebra.Vector;

/**
 * A brush with a radius and a density.
 */
public abstract class SpatialBrushBase implements SpatialBrush {
	/** The source of random offsets. */
	protected final Random random = new Random();

	private double radius = 5.0;
	private double density = 10.0;

	@Override
	public double getRadius() { return radius; }

	@Override
	public void setRadius(double radius) { this.radius = radius; }

	@Override
	public double getDensity() { return density; }

	@Override
	public void setDensity(double density) { this.density = density; }

	/** The number of points of one stroke: the density rounded, at least one. */
	protected int pointCount() {
		return Math.max(1, (int) Math.round(density));
	}

	/** The amount one point of a stroke deposits before any falloff: the pressure. */
	protected double amount(double pressure, double duration) {
		return pressure;
	}

	/** A point drawn uniformly from the ball of the given radius around a centre. */
	protected Vector pointInBall(Vector centre, double radius) {
		while (true) {
			double x = 2 * random.nextDouble() - 1;
			double y = 2 * random.nextDouble() - 1;
			double z = 2 * random.nextDouble() - 1;
			if (x * x + y * y + z * z <= 1.0) {
				return new Vector(centre.getX() + x * radius, centre.getY() + y * radius,
						centre.getZ() + z * radius);
			}
		}
	}
}
