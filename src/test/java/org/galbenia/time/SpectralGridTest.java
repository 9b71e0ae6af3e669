/*
 * Checks a periodic spectral grid's wavenumbers, radial bins and averages, and inverse Laplacian,
 * against values worked out by hand.
 */
package org.galbenia.time;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import io.galbenia.collect.TraversalPolicy;

import org.galbenia.Ops;
import org.galbenia.collect.PackedCollection;
import org.junit.Test;

public class SpectralGridTest {
	private static final double EPS = 1e-9;

	@Test
	public void wavenumbersBinsAndInverseLaplacian() {
		SpectralGrid grid = new SpectralGrid(new TraversalPolicy(8), 1.0);
		double k = 2 * Math.PI / 8;
		assertEquals(k, grid.getFundamentalWavenumber(0), EPS);
		assertEquals(5, grid.getRadialBinCount());

		// Positions 4..7 are the negative frequencies -4..-1.
		double[] signed = { 0, 1, 2, 3, -4, -3, -2, -1 };
		double[] k2 = grid.wavenumberSquared().evaluate().toArray();
		double[] bins = grid.radialBin().evaluate().toArray();
		double[] inverse = grid.inverseLaplacian().evaluate().toArray();
		for (int i = 0; i < 8; i++) {
			assertEquals(Math.pow(signed[i] * k, 2), k2[i], EPS);
			assertEquals(Math.abs(signed[i]), bins[i], EPS);
			double expected = i == 0 ? 0 : -1 / Math.pow(signed[i] * k, 2);
			// The real and imaginary part of each cell share the factor.
			assertEquals(expected, inverse[2 * i], EPS);
			assertEquals(expected, inverse[2 * i + 1], EPS);
		}

		// Shell b holds cells b and 8 - b, so averaging the cell numbers gives 0, then 4s.
		PackedCollection values = new PackedCollection(8);
		values.setMem(0, 0, 1, 2, 3, 4, 5, 6, 7);
		assertArrayEquals(new double[] { 0, 4, 4, 4, 4 },
				grid.radialAverage(Ops.o().cp(values)).evaluate().toArray(), EPS);
	}

	@Test
	public void twoDimensionalCellsDecodeRowMajor() {
		SpectralGrid grid = new SpectralGrid(new TraversalPolicy(2, 4), 1.0, 2.0);
		double[] k2 = grid.wavenumberSquared().evaluate().toArray();
		// Cell (1, 1): position -1 of 2 along axis 0 (k = pi) and 1 of 4 along axis 1
		// (k = 2 pi / 8).
		assertEquals(Math.PI * Math.PI + Math.pow(Math.PI / 4, 2), k2[5], EPS);
		assertArrayEquals(new int[] { 2, 4, 2 }, grid.inverseLaplacian().getShape().extent());
	}

	@Test
	public void rejectsBadSpacings() {
		assertThrows(IllegalArgumentException.class, () -> new SpectralGrid(new TraversalPolicy(4, 4), 1, 1, 1));
		assertThrows(IllegalArgumentException.class, () -> new SpectralGrid(new TraversalPolicy(4), 0.0));
		SpectralGrid grid = new SpectralGrid(new TraversalPolicy(8), 1.0);
		assertThrows(IllegalArgumentException.class, () -> grid.radialAverage(Ops.o().cp(new PackedCollection(7))));
	}
}
