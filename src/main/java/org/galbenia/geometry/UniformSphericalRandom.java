/*
 * Returns a random unit vector spread evenly over the sphere, with one shared instance from
 * getInstance.
 */
package org.galbenia.geometry;

import io.galbenia.relation.Evaluable;

import org.galbenia.algebra.Vector;
import org.galbenia.algebra.VectorFeatures;

public class UniformSphericalRandom implements Evaluable<Vector>, VectorFeatures {
	private static final UniformSphericalRandom local = new UniformSphericalRandom();

	@Override
	public Vector evaluate(Object[] args) {
		double r[] = new double[3];

		// A uniform cosine in [-1, 1) gives equal area per band, so the points do not bunch at the
		// poles.
		double cosTheta = 2 * Math.random() - 1;
		double sinTheta = Math.sqrt(1 - cosTheta * cosTheta);

		double phi = 2 * Math.PI * Math.random();

		r[0] = sinTheta * Math.cos(phi);
		r[1] = sinTheta * Math.sin(phi);
		r[2] = cosTheta;

		return new Vector(r);
	}

	public static UniformSphericalRandom getInstance() { return local; }
}
