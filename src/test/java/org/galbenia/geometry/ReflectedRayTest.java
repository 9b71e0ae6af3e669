/*
 * Checks that ReflectedRay packs a point and a direction into one six-value ray.
 */
package org.galbenia.geometry;

import static org.junit.Assert.assertArrayEquals;

import org.galbenia.Ops;
import org.junit.Test;

public class ReflectedRayTest {
	@Test
	public void packsPointThenDirection() {
		ReflectedRay ray = new ReflectedRay(Ops.o().c(1, 2, 3), Ops.o().c(4, 5, 6));
		assertArrayEquals(new double[] { 1, 2, 3, 4, 5, 6 }, ray.evaluate().toArray(), 0);
	}
}
