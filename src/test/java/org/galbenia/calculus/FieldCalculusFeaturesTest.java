/*
 * Checks the grid operators of FieldCalculusFeatures on small fields whose results are worked out
 * by hand: shifts under each boundary condition, differences, gradient, divergence, Laplacian,
 * relaxation sweeps and the Poisson residual.
 */
package org.galbenia.calculus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import io.galbenia.relation.Producer;

import org.galbenia.collect.CollectionProducer;
import org.galbenia.collect.PackedCollection;
import org.junit.Test;

public class FieldCalculusFeaturesTest implements FieldCalculusFeatures {
	private static final double EPS = 1e-12;

	private Producer<PackedCollection> field(int[] dims, double... values) {
		PackedCollection c = new PackedCollection(dims);
		c.setMem(0, values);
		return cp(c);
	}

	private Producer<PackedCollection> squares() {
		return field(new int[] { 5 }, 0, 1, 4, 9, 16);
	}

	private static double[] eval(CollectionProducer<?> p) {
		return p.evaluate().toArray();
	}

	@Test
	public void shiftUnderEachBoundary() {
		assertArrayEquals(new double[] { 4, 9, 16, 0, 1 }, eval(shift(squares(), 0, 2, GridBoundary.PERIODIC)), EPS);
		assertArrayEquals(new double[] { 4, 9, 16, 16, 9 }, eval(shift(squares(), 0, 2, GridBoundary.NEUMANN)), EPS);
		assertArrayEquals(new double[] { 4, 9, 16, -16, -9 }, eval(shift(squares(), 0, 2, GridBoundary.DIRICHLET)), EPS);
		assertArrayEquals(new double[] { 9, 16, 0, 1, 4 }, eval(shift(squares(), 0, -2, GridBoundary.PERIODIC)), EPS);
		assertArrayEquals(new double[] { 1, 0, 0, 1, 4 }, eval(shift(squares(), 0, -2, GridBoundary.NEUMANN)), EPS);
		assertArrayEquals(new double[] { -1, 0, 0, 1, 4 }, eval(shift(squares(), 0, -2, GridBoundary.DIRICHLET)), EPS);

		assertEquals(GridBoundary.DIRICHLET, GridBoundary.NEUMANN.derivative());
		assertEquals(GridBoundary.NEUMANN, GridBoundary.DIRICHLET.derivative());
		assertEquals(GridBoundary.PERIODIC, GridBoundary.PERIODIC.derivative());

		assertThrows(IllegalArgumentException.class, () -> shift(squares(), 0, 6, GridBoundary.PERIODIC));
		assertThrows(IllegalArgumentException.class, () -> shift(squares(), 1, 1, GridBoundary.PERIODIC));
	}

	@Test
	public void differencesAndLaplacian() {
		assertArrayEquals(new double[] { 1, 3, 5, 7, 0 },
				eval(forwardDifference(squares(), 0, 1, GridBoundary.NEUMANN)), EPS);
		assertArrayEquals(new double[] { 0.5, 2, 4, 6, 3.5 },
				eval(centralDifference(squares(), 0, 1, GridBoundary.NEUMANN)), EPS);
		// u[x-1] + u[x+1] - 2u[x], wrapping at both ends: the values sum to zero.
		assertArrayEquals(new double[] { 17, 2, 2, 2, -23 },
				eval(laplacian(squares(), GridBoundary.PERIODIC, 1)), EPS);
		// With spacing 2 every second difference is divided by 4.
		assertArrayEquals(new double[] { 0.25, 0.5, 0.5, 0.5, -39 / 4.0 },
				eval(laplacian(squares(), GridBoundary.DIRICHLET, 2)), EPS);

		assertThrows(IllegalArgumentException.class, () -> laplacian(squares(), GridBoundary.PERIODIC, 0));
		assertThrows(IllegalArgumentException.class, () -> laplacian(squares(), GridBoundary.PERIODIC, 1, 1));
	}

	@Test
	public void gradientAndDivergenceOnAPlane() {
		// u[i][j] = i + 2j on a 3 x 3 grid.
		Producer<PackedCollection> plane = field(new int[] { 3, 3 }, 0, 2, 4, 1, 3, 5, 2, 4, 6);
		CollectionProducer gradient = gradient(plane, GridBoundary.NEUMANN, 1);
		assertArrayEquals(new int[] { 2, 3, 3 }, gradient.getShape().extent());

		double[] g = eval(gradient);
		// Inside, the slopes are exactly 1 along axis 0 and 2 along axis 1.
		assertEquals(1.0, g[4], EPS);
		assertEquals(2.0, g[9 + 4], EPS);
		// At i = 0 the mirrored ghost equals u[0], so the central difference halves.
		assertEquals(0.5, g[1], EPS);

		// The divergence of the gradient of u = x^2 on a periodic 1D grid is its Laplacian over
		// two cells: (u[x+2] - 2u[x] + u[x-2]) / 4.
		double[] div = eval(divergence(gradient(squares(), GridBoundary.PERIODIC, 1), GridBoundary.PERIODIC, 1));
		assertArrayEquals(new double[] { (4 + 9) / 4.0, (9 + 16 - 2) / 4.0, (16 + 0 - 8) / 4.0,
				(0 + 1 - 18) / 4.0, (1 + 4 - 32) / 4.0 }, div, EPS);

		assertThrows(IllegalArgumentException.class, () -> divergence(plane, GridBoundary.NEUMANN, 1));
	}

	@Test
	public void relaxationSweepsAndResidual() {
		Producer<PackedCollection> zero = field(new int[] { 3 }, 0, 0, 0);
		Producer<PackedCollection> ones = field(new int[] { 3 }, 1, 1, 1);
		// The point update is (p[x-1] + p[x+1] - f) / 2 = -0.5; omega 0.5 moves halfway there.
		assertArrayEquals(new double[] { -0.5, -0.5, -0.5 },
				eval(jacobiStep(zero, ones, GridBoundary.PERIODIC, 1.0, 1)), EPS);
		assertArrayEquals(new double[] { -0.25, -0.25, -0.25 },
				eval(jacobiStep(zero, ones, GridBoundary.PERIODIC, 0.5, 1)), EPS);

		Producer<PackedCollection> p = field(new int[] { 4 }, 1, 2, 3, 4);
		Producer<PackedCollection> f = field(new int[] { 4 }, 0, 0, 0, 0);
		// Cells 0 and 2 move to the mean of their neighbours (3 and 3), then cells 1 and 3 see
		// those new values: every cell ends at 3.
		assertArrayEquals(new double[] { 3, 3, 3, 3 },
				eval(redBlackGaussSeidelStep(p, f, GridBoundary.PERIODIC, 1.0, 1)), EPS);
		assertArrayEquals(new double[] { 0, 1, 0, 1 }, eval(checkerboard(shape(4), 1)), EPS);

		assertArrayEquals(new double[] { -4, 0, 0, 4 },
				eval(poissonResidual(p, f, GridBoundary.PERIODIC, 1)), EPS);
		assertEquals(Math.sqrt(8), eval(poissonResidualNorm(p, f, GridBoundary.PERIODIC, 1))[0], EPS);

		assertThrows(IllegalArgumentException.class, () -> jacobiStep(p, f, GridBoundary.PERIODIC, 0, 1));
		assertThrows(IllegalArgumentException.class,
				() -> redBlackGaussSeidelStep(p, f, GridBoundary.PERIODIC, 2.0, 1));
	}
}
