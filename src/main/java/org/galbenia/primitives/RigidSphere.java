/*
 * A rigid body in the shape of a sphere.
 */
package org.galbenia.primitives;

import org.galbenia.algebra.Vector;

/**
 * A sphere that moves as one solid body. A new one has radius 1 and its centre at the origin.
 */
public class RigidSphere {
	private final Vector center = new Vector(0.0, 0.0, 0.0);
	private final double radius = 1.0;

	/**
	 * A sphere of radius 1 centred at the origin.
	 */
	public RigidSphere() { }

	/** The centre of the sphere. */
	public Vector getCenter() { return center; }

	/** The radius of the sphere. */
	public double getRadius() { return radius; }
}
