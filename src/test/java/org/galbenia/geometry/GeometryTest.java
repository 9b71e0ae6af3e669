/*
 * Checks the implicit surfaces of the geometry package: a height field's signed vertical distance,
 * normal and Lipschitz bound, a sphere's normal by central differences, and uniform random unit
 * vectors.
 */
package org.galbenia.geometry;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import io.galbenia.relation.Evaluable;

import org.galbenia.Ops;
import org.galbenia.algebra.Vector;
import org.galbenia.collect.PackedCollection;
import org.junit.Test;

public class GeometryTest {
	private static final double EPS = 1e-9;

	/** A 3 x 3 grid whose height equals the node's X index: a ramp of slope 1 in X. */
	private static HeightField ramp() {
		PackedCollection heights = new PackedCollection(3, 3);
		heights.setMem(0, 0, 0, 0, 1, 1, 1, 2, 2, 2);
		return new HeightField(Ops.o().cp(heights), 0, 0, 1, 1);
	}

	private static double[] eval(org.galbenia.collect.CollectionProducer<?> p) {
		return p.evaluate().toArray();
	}

	@Test
	public void heightFieldDistanceNormalAndBound() {
		HeightField field = ramp();

		// Above x = 0.5 the interpolated height is 0.5, so y = 2 is 1.5 above the surface.
		assertEquals(1.5, eval(field.getValueAt(Ops.o().c(0.5, 2, 0.5)))[0], EPS);
		// Outside the grid the height is the clamped edge height 2.
		assertEquals(0.0, eval(field.getValueAt(Ops.o().c(5, 2, 0.5)))[0], EPS);

		double r = Math.sqrt(0.5);
		assertArrayEquals(new double[] { -r, r, 0 }, eval(field.getNormalAt(Ops.o().c(0.5, 2, 0.5))), EPS);
		// Outside the grid span the slope is zero, so the normal points straight up.
		assertArrayEquals(new double[] { 0, 1, 0 }, eval(field.getNormalAt(Ops.o().c(5, 2, 0.5))), EPS);

		// Largest X slope 1, Z slope 0: sqrt(1 + 0 + 1).
		assertEquals(Math.sqrt(2), eval(field.lipschitzBound())[0], EPS);
	}

	@Test
	public void heightFieldRejectsBadGrids() {
		assertThrows(IllegalArgumentException.class,
				() -> new HeightField(Ops.o().cp(new PackedCollection(1, 3)), 0, 0, 1, 1));
		assertThrows(IllegalArgumentException.class,
				() -> new HeightField(Ops.o().cp(new PackedCollection(3, 3)), 0, 0, Double.NaN, 1));
	}

	@Test
	public void sphereNormalIsRadial() {
		SignedDistanceFunction sphere = p -> Ops.o().sum(Ops.o().sq(p)).sqrt().subtract(1.0);

		assertArrayEquals(new double[] { 1, 0, 0 }, eval(sphere.getNormalAt(Ops.o().c(2, 0, 0))), 1e-6);
		double r = Math.sqrt(0.5);
		assertArrayEquals(new double[] { 0, r, -r }, eval(sphere.getNormalAt(Ops.o().c(0, 3, -3))), 1e-6);
		assertEquals(1.0, eval(sphere.lipschitzBound())[0], EPS);
	}

	@Test
	public void uniformSphericalRandomGivesUnitVectorsOverTheSphere() {
		double[] mean = new double[3];
		int n = 2000;
		Evaluable<Vector> random = UniformSphericalRandom.getInstance();
		for (int i = 0; i < n; i++) {
			Vector v = random.evaluate();
			assertEquals(1.0, Math.sqrt(v.getX() * v.getX() + v.getY() * v.getY() + v.getZ() * v.getZ()), EPS);
			mean[0] += v.getX() / n;
			mean[1] += v.getY() / n;
			mean[2] += v.getZ() / n;
		}

		// Points spread evenly over the sphere average out near the centre.
		for (double m : mean) assertTrue("mean " + m, Math.abs(m) < 0.1);
	}
}
