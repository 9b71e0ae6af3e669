package org.galbenia.time;

import io.galbenia.collect.TraversalPolicy;
import io.galbenia.relation.Producer;

import java.util.Arrays;
import java.util.stream.IntStream;

import org.galbenia.collect.CollectionFeatures;
import org.galbenia.collect.CollectionProducer;
import org.galbenia.collect.PackedCollection;

/**
 * Describes the periodic grid on which a spectral solver computes and on which
 * its spectral coordinates are expressed.
 *
 * A shape is reduced to its extent and each axis is assigned a grid spacing.
 * The spacings are given in the order of the shape's dimensions, and a single
 * spacing is broadcast to every axis. One element along an axis is treated as
 * one sample along that axis and therefore corresponds to one grid cell.
 *
 * All instances must share one unit space and one spacing on each axis, so that
 * quantities computed on them may be combined or compared. The grid records
 * those assumptions for its consumers without validating physical units.
 */
public class SpectralGrid implements CollectionFeatures {
	/**
	 * Largest grid for which every flat cell index is exact in the single
	 * precision arithmetic performed on the device.
	 */
	public static final int MAX_EXACT_INDEX = 1 << 24;

	private final TraversalPolicy shape;
	private final double[] spacing;

	/**
	 * Creates a grid for the specified shape.
	 *
	 * @param shape shape on which the spectral quantities are defined
	 * @param spacing the grid spacing along each of the shape's dimensions, or a
	 *                single value to be used for every dimension
	 */
	public SpectralGrid(TraversalPolicy shape, double... spacing) {
		// Only the extent is kept, so a shape's traversal layout never affects cell counting or
		// the flat index decoding below.
		this.shape = shape.extentShape();

		int dims = this.shape.getDimensions();
		if (spacing.length != 1 && spacing.length != dims) {
			throw new IllegalArgumentException("Expected 1 or " +
					dims + " spacings, not " + spacing.length);
		}

		// A single spacing is broadcast to every axis; otherwise spacing i belongs to dimension i.
		double[] d = IntStream.range(0, dims)
				.mapToDouble(i -> spacing[spacing.length == 1 ? 0 : i])
				.toArray();
		// The negated comparison also rejects NaN, for which d > 0 is false.
		if (IntStream.range(0, dims)
				.anyMatch(i -> !(d[i] > 0.0) || !Double.isFinite(d[i]))) {
			throw new IllegalArgumentException("Grid spacing must be positive and finite");
		}

		// The axis extent and 2π/spacing must both stay finite, or the fundamental wavenumber and
		// radial bin width would become zero or infinite.
		if (IntStream.range(0, dims)
				.anyMatch(i -> !Double.isFinite(this.shape.length(i) * d[i]) ||
						!Double.isFinite(2 * Math.PI / d[i]))) {
			throw new IllegalArgumentException("Grid spacing must give a finite " +
					"extent and wavenumber on " + this.shape);
		}

		this.spacing = d;
	}

	/**
	 * Returns the shape on which the spectral quantities are defined.
	 */
	public TraversalPolicy getShape() { return shape; }

	/**
	 * Returns the number of dimensions of the grid.
	 */
	public int getDimensions() { return shape.getDimensions(); }

	/**
	 * Returns the number of cells in the grid.
	 */
	public int getCellCount() { return shape.getTotalSize(); }

	/**
	 * Returns the length of the grid along the specified dimension.
	 */
	public int length(int dimension) {
		return shape.length(dimension);
	}

	/**
	 * Returns the grid spacing on the specified dimension.
	 */
	public double getSpacing(int dimension) {
		return spacing[dimension];
	}

	/**
	 * Returns the smallest positive wave number that can be resolved on the
	 * specified dimension, corresponding to a mode of period equal to the length
	 * of the grid.
	 */
	public double getFundamentalWavenumber(int dimension) {
		return 2 * Math.PI / (length(dimension) * spacing[dimension]);
	}

	/**
	 * Returns the width of one shell of the radial wave number binning, as the
	 * fundamental wave number along the largest dimension.
	 */
	public double getRadialBinWidth() {
		double extent = IntStream.range(0, getDimensions())
				.mapToDouble(i -> length(i) * spacing[i])
				.max().orElseThrow();
		return 2 * Math.PI / extent;
	}

	/**
	 * Returns the number of resolvable shells in the radial wave number binning,
	 * which is bounded by the strictest Nyquist wave number on any axis rather
	 * than by the grid extent.
	 */
	public int getRadialBinCount() {
		double nyquist = Arrays.stream(spacing)
				.map(space -> Math.PI / space)
				.min().orElseThrow();
		// The radial bin count is the number of bin widths that fit below the strictest Nyquist
		// wavenumber, plus one for the zero shell. For 8 cells with spacing 1, the width is 2π/8
		// and Nyquist is π, giving 4 + 1 = 5 bins. The 1e-9 keeps an exact multiple from rounding
		// down to one bin fewer.
		return (int) Math.floor(nyquist / getRadialBinWidth() + 1e-9) + 1;
	}

	/**
	 * Confirms that the grid can be decoded exactly from a flat cell index.
	 *
	 * @param operation name of the operation being performed
	 * @param indicesPerCell number of flat indices decoded for each cell
	 */
	protected void requireExactIndices(String operation, int indicesPerCell) {
		// The product is taken in long so that a large cell count cannot wrap before the
		// comparison.
		long count = (long) indicesPerCell * getCellCount();
		if (count > MAX_EXACT_INDEX) {
			throw new IllegalArgumentException(operation + " decodes " + count +
					" flat indices, but only " + MAX_EXACT_INDEX +
					" are exact in single precision");
		}
	}

	/**
	 * Confirms that the grid requires no more wave number range than can be
	 * represented, so that the squared wave number and its radial shells can
	 * neither overflow nor underflow for any valid inputs.
	 *
	 * @param operation name of the operation being performed
	 */
	public void requireRepresentableWavenumbers(String operation) {
		// The largest squared magnitude is reached at position n/2 on every axis, with integer
		// division, so this sum bounds every cell's k².
		double largest = IntStream.range(0, getDimensions())
				.mapToDouble(i -> getFundamentalWavenumber(i) * (length(i) / 2))
				.map(wavenumber -> wavenumber * wavenumber)
				.sum();
		double width = getRadialBinWidth();
		if (!Double.isFinite(largest) ||
				0.5 * width * width < Double.MIN_NORMAL) {
			throw new IllegalArgumentException(operation + " squares wavenumbers " +
					"of " + this + " outside the range of double precision");
		}
	}

	/**
	 * Returns a producer that computes the squared magnitude of the wave number
	 * of each cell, the fundamental wave number on each axis multiplied by the
	 * signed integer position of the cell along that axis.
	 *
	 * @param cell producer of the flat cell index
	 */
	protected CollectionProducer wavenumberSquared(Producer<PackedCollection> cell) {
		requireExactIndices("wavenumberSquared", 1);
		requireRepresentableWavenumbers("wavenumberSquared");

		CollectionProducer index = c(cell);
		CollectionProducer total = null;
		// Starting from the cell count, dividing by each length leaves the product of the later
		// dimensions. For shape (4, 8), the stride is 8 on axis 0 and 1 on axis 1.
		int stride = getCellCount();

		for (int i = 0; i < getDimensions(); i++) {
			int n = length(i);
			stride /= n;

			// Flat index is ordered by dimension, with the last dimension varying fastest
			CollectionProducer position = stride == 1 ? index : index
					.subtract(index.mod(stride))
					.divide(c(stride));
			CollectionProducer m = position.mod(n);

			// Map position n/2 and beyond to a negative position by subtracting n
			CollectionProducer signed = m.subtract(greaterThan(m, c(n / 2.0 - 0.5), c(n), c(0.0)));
			CollectionProducer k = signed.multiply(c(getFundamentalWavenumber(i)));
			total = total == null ? k.sq() : total.add(k.sq());
		}

		return total;
	}

	/**
	 * Returns the squared magnitude of the wave number of each cell as an array
	 * with the same extent as this grid.
	 */
	public CollectionProducer wavenumberSquared() {
		return wavenumberSquared(integers(0, getCellCount())).reshape(shape);
	}

	/**
	 * Returns the radial wave number bin index of each cell as a flat vector
	 * indexed by cell, obtained by rounding the magnitude of the wave number to
	 * the nearest integer multiple of the radial bin width.
	 */
	public CollectionProducer radialBin() {
		// Adding 0.5 before the floor rounds to the nearest bin, so shell b collects magnitudes
		// within half a width of b times the width.
		return floor(wavenumber().divide(c(getRadialBinWidth())).add(c(0.5)));
	}

	/**
	 * Returns the magnitude of the wave number of each cell as a flat vector
	 * indexed by cell.
	 */
	public CollectionProducer wavenumber() {
		return sqrt(wavenumberSquared(integers(0, getCellCount())));
	}

	/**
	 * Returns a matrix with one row per radial bin and one column per cell,
	 * equal to 1 when the cell belongs to the bin and 0 otherwise.
	 *
	 * Per-bin reduction is then an elementwise product with a broadcast of the
	 * values, followed by a single reduction over the cells, which can be
	 * computed once and reused for every field on the same grid.
	 */
	public CollectionProducer radialMembership() {
		int cells = getCellCount();
		int bins = getRadialBinCount();
		// Checked in long, because the bins × cells matrix must fit in int addressing.
		if ((long) bins * cells > Integer.MAX_VALUE) {
			throw new IllegalArgumentException("Radial membership of " + this +
					" needs a " + bins + " x " + cells + " matrix, which exceeds " +
					"the addressable size");
		}

		// Each row repeats the bin of every cell, and each column of the second matrix repeats the
		// row's bin number, so both are aligned as bins × cells.
		CollectionProducer binOfCell = repeat(bins, radialBin().reshape(cells)).reshape(bins, cells);
		CollectionProducer bin = repeat(1, cells, integers(0, bins).reshape(bins, 1)).reshape(bins, cells);

		// The bins are distinct integers, so a cell matches a single bin
		return greaterThan(abs(binOfCell.subtract(bin)), c(0.5), c(0.0), c(1.0));
	}

	/**
	 * Returns the radial average of the specified values over each wave number
	 * bin as a vector indexed by bin, dividing the reduced sum by the number of
	 * cells assigned to the bin.
	 *
	 * @param values values to average, a value for each cell in the grid
	 */
	public CollectionProducer radialAverage(Producer<PackedCollection> values) {
		int cells = getCellCount();

		// Only the total size is compared, so any shape with one value per cell is accepted and
		// flattened.
		if (shape(values).getTotalSize() != cells) {
			throw new IllegalArgumentException("Expected " + cells +
					" values for " + this + ", not " + shape(values).getTotalSize());
		}

		int bins = getRadialBinCount();
		CollectionProducer membership = radialMembership();
		CollectionProducer weighted = membership.multiply(
				repeat(bins, reshape(shape(cells), values)).reshape(bins, cells));
		CollectionProducer total = weighted.sum(1).reshape(bins);
		CollectionProducer count = membership.sum(1).reshape(bins);
		return total.divide(count);
	}

	/**
	 * Returns the factor that inverts the Laplacian in wave number space,
	 * represented as an array with the same extent as this grid together with a
	 * trailing dimension of 2, so that the same factor applies to the real and
	 * imaginary parts of each cell. The zero wave number mode, which has no
	 * inverse, evaluates to zero rather than a division by zero.
	 */
	public CollectionProducer inverseLaplacian() {
		requireExactIndices("inverseLaplacian", 2);

		// Interleave the real and imaginary component index of each element
		CollectionProducer element = integers(0, 2 * getCellCount());
		// Element e belongs to cell (e − e mod 2) / 2. Both components of a cell therefore share
		// one k², as the trailing dimension of 2 requires.
		CollectionProducer cell = element.subtract(element.mod(2.0)).divide(c(2));
		CollectionProducer k2 = wavenumberSquared(cell);

		// Every nonzero mode has k² of at least the squared bin width, so half of it separates the
		// zero mode from all others.
		double smallest = 0.5 * Math.pow(getRadialBinWidth(), 2);
		CollectionProducer numerator = greaterThan(k2, c(smallest), c(-1.0), c(0.0));
		// The zero mode's denominator is set to 1 so the division stays finite while its numerator
		// is already 0.
		CollectionProducer denominator = greaterThan(k2, c(smallest), k2, c(1.0));
		return numerator.divide(denominator).reshape(shape.appendDimension(2));
	}

	@Override
	public String toString() {
		return shape + " spacing " + Arrays.toString(spacing);
	}
}
