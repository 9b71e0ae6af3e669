/*
 * Builds discrete differential operators over fields stored on regular grids and returns each one
 * as a composed producer expression, not a computed value. Every operator rests on `shift`, which
 * appends ghost cells from a `GridBoundary` to one end of an axis and then takes a window of the
 * field's own size. The first and second differences are built from shifts and elementwise
 * arithmetic. The gradient, divergence, Laplacian, height-field curvature and Poisson relaxation
 * sweeps are built from those differences. The private helpers check spacings and relaxation
 * weights for every operator, and no state is kept between calls.
 */
package org.galbenia.calculus;

import io.galbenia.collect.TraversalPolicy;
import io.galbenia.relation.Producer;

import org.galbenia.collect.CollectionFeatures;
import org.galbenia.collect.CollectionProducer;
import org.galbenia.collect.PackedCollection;

/**
 * Feature trait for field calculus -- discrete differential operators on grids of
 * values stored in {@link org.galbenia.collect.PackedCollection}s.
 *
 * <p>The primitive is a <em>shift</em> -- {@code u[x + 1]} as a translation of a
 * whole field -- built on {@code concat/subset} and a {@link GridBoundary}. On top of
 * it are the one-sided and central first differences, and the second difference.
 * Each operator accepts either one grid spacing (every axis equal) or one spacing
 * per grid axis. Higher-level operators -- the gradient, divergence, the
 * Laplacian, and their composites -- are built from these.
 *
 * <p>The shifted result has the field's own shape, so it composes with
 * {@link CollectionFeatures} elementwise arithmetic: {@code shift(u, 0, 1, boundary).subtract(u)}
 * is the forward difference {@code u[x+1] - u[x]}, and
 * {@code shift(u, 0, 1, boundary).subtract(shift(u, 0, -1, boundary)).multiply(0.5)} the central
 * difference {@code (u[x+1] - u[x-1]) / 2}. The boundary condition supplies the
 * values of ghost cells that would run off the axis; see {@link GridBoundary}.
 */
public interface FieldCalculusFeatures extends CollectionFeatures {

	/**
	 * Shifts a whole field along one axis by a whole number of cells, producing a new
	 * field of the same shape. The value at position {@code x} of the result is the
	 * field value at {@code x + offset} in that axis: a positive offset yields
	 * {@code result[x] = u[x + offset]}. Ghost cells that would read past the axis end
	 * are supplied by the given {@link GridBoundary}.
	 *
	 * @param field  the field to shift
	 * @param axis the axis along which to shift
	 * @param offset the number of cells to shift by; positive reads from larger indices
	 * @param boundary the boundary condition supplying out-of-axis values
	 * @return the shifted field, with the shape of {@code field}
	 * @throws IllegalArgumentException if the axis is not an axis of the field, or the
	 *                                  offset exceeds the length of that axis
	 */
	default CollectionProducer shift(Producer<PackedCollection> field, int axis,
									 int offset, GridBoundary boundary) {
		// The order is cleared from the shape once, and this same shape is the window passed to
		// every `subset` below, so the result always has the field's dimensions.
		TraversalPolicy shape = shape(field).withOrder(null);
		if (axis < 0 || axis >= shape.getDimensions()) {
			throw new IllegalArgumentException("axis " + axis + " is not an axis of " + shape);
		} else if (Math.abs((long) offset) > shape.length(axis)) {
			// A shift may reach into the ghost cells of a single boundary, but not further
			throw new IllegalArgumentException(
					"offset " + offset + " exceeds the length of axis " + axis + " of " + shape);
		}

		// All coordinates start at zero, and only the shifted axis is ever moved, so the window
		// stays aligned with the field on every other axis.
		int[] position = new int[shape.getDimensions()];
		// A zero offset never calls the boundary: the window simply covers the whole field at the
		// origin.
		if (offset == 0) return subset(shape, field, position);

		// Taking the absolute value as a long keeps it correct for the most negative int; the
		// range check above bounds it by the axis length, so narrowing back to int loses nothing.
		int magnitude = (int) Math.abs((long) offset);
		// The boundary receives only the magnitude and a flag telling it which end to supply: true
		// for the far end (positive offset), false for the near end.
		CollectionProducer ghost = boundary.ghost(field, axis, magnitude, offset > 0);

		CollectionProducer extended;
		if (offset > 0) {
			// u[x + k]: the ghost cells follow the field
			extended = concat(axis, field, ghost);
			// Example: an axis of length 5 with offset 2 gives an extended axis of [u0..u4, g0,
			// g1], and a window starting at 2 gives result[x] = u[x + 2], so result[3] = g0 and
			// result[4] = g1.
			position[axis] = offset;
		} else {
			// u[x - k]: the ghost cells precede the field
			extended = concat(axis, ghost, field);
		}

		// For a negative offset the window starts at 0. Example: offset -2 gives [g0, g1, u0..u4],
		// so result[2] = u0 = u[x - 2] and the first two cells are ghosts.
		return subset(shape, extended, position);
	}

	/** The one-sided forward difference {@code (u[x + 1] - u[x]) / h} along one axis. */
	default CollectionProducer forwardDifference(Producer<PackedCollection> field, int axis,
												 double spacing,
												 GridBoundary boundary) {
		// At the last cell of the axis, u[x + 1] is the ghost value the boundary supplies, so the
		// edge result depends on the boundary condition.
		return shift(field, axis, 1, boundary)
				.subtract(field)
				.multiply(1.0 / requireSpacing(spacing));
	}

	/** The one-sided backward difference {@code (u[x] - u[x - 1]) / h} along one axis. */
	default CollectionProducer backwardDifference(Producer<PackedCollection> field, int axis,
												  double spacing,
												  GridBoundary boundary) {
		// The field is wrapped with `c` so that `subtract` is available on it; the ghost cell is
		// read at the first cell of the axis.
		return c(field).subtract(shift(field, axis, -1, boundary))
				.multiply(1.0 / requireSpacing(spacing));
	}

	/** The central difference {@code (u[x + 1] - u[x - 1]) / 2h} along one axis. */
	default CollectionProducer centralDifference(Producer<PackedCollection> field, int axis,
												 double spacing,
												 GridBoundary boundary) {
		// Both shifts use a magnitude of 1, so ghosts are read at both axis ends, and 0.5/h folds
		// the 1/(2h) scale into a single multiply.
		return shift(field, axis, 1, boundary)
				.subtract(shift(field, axis, -1, boundary))
				.multiply(0.5 / requireSpacing(spacing));
	}

	/**
	 * The second difference {@code (u[x - 1] - 2u[x] + u[x + 1]) / h^2} along one axis,
	 * computed as the difference of the forward and backward first differences so that it
	 * reuses the {@link #shift} rule and the boundary machinery.
	 */
	default CollectionProducer secondDifference(Producer<PackedCollection> field, int axis,
												double spacing,
												GridBoundary boundary) {
		// The spacing is checked once and squared below. Example: u = [1, 4, 9] with h = 1 at x =
		// 1 gives forward 5 and backward 3, and 5 - 3 = 2 equals 1 - 8 + 9.
		double h = requireSpacing(spacing);
		CollectionProducer forward = shift(field, axis, 1, boundary).subtract(field);
		CollectionProducer backward = c(field).subtract(shift(field, axis, -1, boundary));
		return forward.subtract(backward).multiply(1.0 / (h * h));
	}

	/**
	 * The gradient of a scalar field on a regular grid: the vector field of the
	 * first derivatives of the field along each of its axes. Every cell uses the central
	 * difference, with ghost cells at the two axis edges supplied by the given
	 * {@link GridBoundary}.
	 *
	 * <p>The result has shape {@code {dim, ...grid}}: the gradient component along grid
	 * axis {@code k} occupies index {@code k} of the leading axis.
	 *
	 * <p>Each axis uses its own spacing {@code spacing[k]}; a single spacing is accepted
	 * as shorthand for every axis.
	 *
	 * @param field the scalar field to differentiate
	 * @param spacing the grid spacing of each axis, or a single spacing applied to them all
	 * @param boundary the boundary condition
	 * @return the gradient vector field, with shape {@code {dim, ...grid}}
	 */
	default CollectionProducer gradient(Producer<PackedCollection> field,
										GridBoundary boundary,
										double... spacing) {
		TraversalPolicy shape = shape(field);
		int d = shape.getDimensions();

		// Each component gets a leading axis of length 1 so the components can be stacked along
		// axis 0. Example: a 4x5 grid gives components of shape 1x4x5 and a gradient of shape
		// 2x4x5.
		int[] componentDims = new int[d + 1];
		componentDims[0] = 1;
		for (int k = 0; k < d; k++) componentDims[k + 1] = shape.length(k);

		CollectionProducer[] components = new CollectionProducer[d];
		for (int k = 0; k < d; k++) {
			// The spacing for each axis is looked up, and rejected if invalid, separately for
			// every component.
			components[k] = centralDifference(field, k, gridSpacing(spacing, k, d), boundary)
					.reshape(componentDims);
		}

		// A single axis needs no stacking; its component already has the {1, n} shape that the
		// stacked form would have.
		return d == 1 ? components[0] : concat(0, components);
	}

	/**
	 * The divergence of a vector field on a regular grid: the scalar field
	 * {@code div(V)[x] = sum_k dV[k]/dx_k} of the sum of the grid-axis
	 * derivatives of its components. Each derivative is the central difference of the
	 * component along that axis, with ghost cells supplied by the given {@link GridBoundary}.
	 *
	 * <p>The vector field carries its components on the leading axis -- shape
	 * {@code {dim, ...grid}}, so component {@code k} is the slice at index {@code k} of
	 * that axis, and {@code dim} must equal the number of grid axes -- the form
	 * {@link #gradient} produces. The result has the shape of the grid; a one-dimensional
	 * grid gives the central difference of its single component.
	 *
	 * <p>Each axis uses its own spacing {@code spacing[k]}; a single spacing is accepted
	 * as shorthand for every axis.
	 *
	 * @param vectorField the vector field, with the component axis outermost
	 * @param spacing the grid spacing of each axis, or a single spacing applied to them all
	 * @param boundary the boundary condition
	 * @return the divergence scalar field, with the shape of the grid
	 */
	default CollectionProducer divergence(Producer<PackedCollection> vectorField,
										  GridBoundary boundary,
										  double... spacing) {
		TraversalPolicy shape = shape(vectorField);
		// The number of grid axes is one less than the field's rank, because the leading axis
		// holds components. Example: shape {2, 4, 5} gives d = 2, and its leading length of 2
		// passes the check.
		int d = shape.getDimensions() - 1;
		if (shape.length(0) != d) {
			throw new IllegalArgumentException("a vector field over " + d + " grid axes must have " +
					d + " components, not " + shape.length(0));
		}

		CollectionProducer divergence = null;
		for (int k = 0; k < d; k++) {
			// Only component k is differentiated along axis k; cross-derivatives such as
			// dV[0]/dx_1 never appear.
			CollectionProducer term = centralDifference(component(vectorField, k), k,
					gridSpacing(spacing, k, d), boundary);
			// The sum is seeded with the first term instead of a zero field, so every term keeps
			// the grid shape that `centralDifference` returns.
			divergence = divergence == null ? term : divergence.add(term);
		}

		return divergence;
	}

	/**
	 * The component of a vector field at {@code index}: the component axis is sliced out
	 * and the result is reshaped to the grid shape.
	 *
	 * @param vectorField the vector field, with the component axis outermost
	 * @param index the component to slice out
	 * @return the component field, with the shape of the grid
	 */
	default CollectionProducer component(Producer<PackedCollection> vectorField, int index) {
		// Slices a length-1 window at `index` on the component axis, then drops that axis.
		// Example: {2, 4, 5} becomes {1, 4, 5}, which is reshaped to the grid shape {4, 5}.
		return slice(0, index, 1, vectorField).reshape(shape(vectorField).subset(1).withOrder(null));
	}

	/**
	 * The Laplacian of a scalar field on a regular grid: the sum over every axis of the
	 * {@link #secondDifference} along that axis. The result is a scalar field with the
	 * shape of the grid.
	 *
	 * @param field the scalar field to take the Laplacian of
	 * @param spacing the grid spacing of each axis, or a single spacing applied to them all
	 * @param boundary the boundary condition
	 * @return the Laplacian scalar field, with the shape of the grid
	 */
	default CollectionProducer laplacian(Producer<PackedCollection> field,
										 GridBoundary boundary,
										 double... spacing) {
		// The field's rank alone sets the number of axes summed, so spacing must hold either one
		// value or exactly this many.
		int d = shape(field).getDimensions();

		CollectionProducer laplacian = null;
		for (int k = 0; k < d; k++) {
			// Each axis uses its own spacing. Example: spacings {1, 2} give the second difference
			// along axis 0 scaled by 1 plus the one along axis 1 scaled by 1/4.
			CollectionProducer term = secondDifference(field, k,
					gridSpacing(spacing, k, d), boundary);
			laplacian = laplacian == null ? term : laplacian.add(term);
		}

		return laplacian;
	}

	/**
	 * The nine-point discrete Laplacian of a scalar field on a regular two-dimensional grid:
	 * {@code (4 (N + S + E + W) + (NE + NW + SE + SW) - 20 * u) / (6 * h^2)}.
	 *
	 * <p>Corner neighbours are taken as two-step shifts ({@code shift(shift(u, i), j)}), with
	 * ghost cells supplied by the given {@link GridBoundary}.
	 *
	 * @param field the two-dimensional scalar field to take the Laplacian of
	 * @param boundary the boundary condition
	 * @param spacing the (uniform) grid spacing
	 * @return the nine-point Laplacian scalar field, with the shape of the grid
	 * @throws IllegalArgumentException if the field is not two-dimensional
	 */
	default CollectionProducer ninePointLaplacian(Producer<PackedCollection> field,
												  GridBoundary boundary,
												  double spacing) {
		// The stencil below addresses exactly two axes, so any other rank is rejected before any
		// shift is built.
		if (shape(field).getDimensions() != 2) {
			throw new IllegalArgumentException(
					"the 9-point Laplacian applies to 2D fields, not " + shape(field));
		}

		double h = requireSpacing(spacing);
		// The two axis-0 shifts are kept as values so the corner terms can reuse them instead of
		// shifting the field again.
		CollectionProducer north = shift(field, 0, 1, boundary);
		CollectionProducer south = shift(field, 0, -1, boundary);
		CollectionProducer axial = north.add(south)
				.add(shift(field, 1, 1, boundary))
				.add(shift(field, 1, -1, boundary));
		// A corner is a shift along axis 1 of an already shifted field, so near a corner its ghost
		// cells come from the boundary applied to a field that already holds ghosts.
		CollectionProducer diagonal = shift(north, 1, 1, boundary)
				.add(shift(north, 1, -1, boundary))
				.add(shift(south, 1, 1, boundary))
				.add(shift(south, 1, -1, boundary));
		// The weights sum to zero (4·4 + 4·1 − 20 = 0), so a constant field gives exactly zero,
		// just as the five-point form does.
		return axial.multiply(4.0).add(diagonal).subtract(c(field).multiply(20.0))
				.multiply(1.0 / (6.0 * h * h));
	}

	/**
	 * The curvature of a height-field surface {@code z = zeta(x, y, ...)} on a regular grid, in
	 * divergence form: {@code div(grad zeta / sqrt(1 + |grad zeta|^2))}. For each axis, the flux
	 * through the upper and lower faces is computed from the forward and backward differences
	 * normal to the face and the averaged central differences tangential to it, and the
	 * difference of the two fluxes is divided by the spacing.
	 *
	 * @param zeta the height field
	 * @param boundary the boundary condition
	 * @param spacing the grid spacing of each axis, or a single spacing applied to them all
	 * @return the scalar curvature field, with the shape of the grid
	 */
	default CollectionProducer heightFieldCurvature(Producer<PackedCollection> zeta,
													GridBoundary boundary,
													double... spacing) {
		int d = shape(zeta).getDimensions();
		// The central slopes along every axis are computed once; `faceFlux` reuses them as the
		// tangential slopes for each face.
		CollectionProducer[] derivatives = new CollectionProducer[d];
		for (int j = 0; j < d; j++) {
			derivatives[j] = centralDifference(zeta, j, gridSpacing(spacing, j, d), boundary);
		}

		// The tangential slopes are themselves derivatives, so they are shifted under
		// the boundary's derivative condition
		GridBoundary tangentialBoundary = boundary.derivative();
		CollectionProducer derivative = null;
		for (int k = 0; k < d; k++) {
			// The spacing of axis k scales the normal differences and the flux difference alike,
			// and the central slopes above use their own axis spacings.
			double h = gridSpacing(spacing, k, d);
			// The forward face lies between x and x + 1: its normal slope is the forward
			// difference, and its tangential slopes are averaged with the neighbour at sign +1.
			CollectionProducer forward = faceFlux(derivatives, k,
					forwardDifference(zeta, k, h, boundary), 1, tangentialBoundary);
			// The backward face lies between x − 1 and x and mirrors the forward face, with sign
			// −1 choosing the neighbour at x − 1.
			CollectionProducer backward = faceFlux(derivatives, k,
					backwardDifference(zeta, k, h, boundary), -1, tangentialBoundary);
			// The flux through the lower face is subtracted from the flux through the upper face
			// and divided by h, a discrete derivative along axis k; summing over k gives the
			// divergence.
			CollectionProducer term = forward.subtract(backward).multiply(1.0 / h);
			derivative = derivative == null ? term : derivative.add(term);
		}

		return derivative;
	}

	/**
	 * The linearised form of {@link #heightFieldCurvature} about the flat interface: the
	 * {@link #laplacian} of the height field.
	 *
	 * @param zeta the height field
	 * @param boundary the boundary condition
	 * @param spacing the grid spacing of each axis, or a single spacing applied to them all
	 * @return the Laplacian of the height field, with the shape of the grid
	 */
	default CollectionProducer linearizedHeightFieldCurvature(Producer<PackedCollection> zeta,
															  GridBoundary boundary,
															  double... spacing) {
		// It passes the spacing through unchanged, so it follows the same rule of one value or one
		// per axis.
		return laplacian(zeta, boundary, spacing);
	}

	/**
	 * The flux of a height field across the face normal to one axis:
	 * {@code normalSlope / sqrt(1 + normalSlope^2 + sum over transverse axes of slope^2)}, where
	 * each transverse slope is the average of the central difference at the cell and at its
	 * neighbour across the face on the given {@code sign} side.
	 */
	private CollectionProducer faceFlux(CollectionProducer[] derivatives,
										int axis, CollectionProducer normalSlope,
										int sign, GridBoundary boundary) {
		// The radicand starts at 1 + normalSlope², and the transverse terms are added to it in the
		// loop below.
		CollectionProducer radicand = normalSlope.sq().add(1.0);
		for (int j = 0; j < derivatives.length; j++) {
			// The normal axis is skipped because its slope is already the normal term.
			if (j == axis) continue;
			// The slope at the cell is averaged with the slope at its neighbour across the face,
			// which places it on the face; the shift uses the derivative boundary it was given.
			CollectionProducer transverse = derivatives[j]
					.add(shift(derivatives[j], axis, sign, boundary))
					.multiply(0.5);
			radicand = radicand.add(transverse.sq());
		}
		// Example in one dimension: a slope of 0.75 gives 0.75 / sqrt(1.5625) = 0.75 / 1.25 = 0.6,
		// and the denominator is never below 1.
		return normalSlope.divide(radicand.sqrt());
	}

	/**
	 * One {@code omega}-weighted Jacobi relaxation sweep for the Poisson problem
	 * {@code laplacian(p) = f} on a regular grid of any dimension: every cell of {@code p}
	 * moves to {@code omega * pointUpdate + (1 - omega) * p}, where the point update is
	 * {@link #poissonPointUpdate}.
	 *
	 * @param p the current iterate
	 * @param f the right-hand side
	 * @param boundary the boundary condition of {@code p}
	 * @param omega the relaxation weight, in {@code (0, 1]}
	 * @param spacing the grid spacing of each axis, or a single spacing applied to them all
	 * @return the relaxed iterate, with the shape of {@code p}
	 */
	default CollectionProducer jacobiStep(Producer<PackedCollection> p,
										  Producer<PackedCollection> f,
										  GridBoundary boundary,
										  double omega,
										  double... spacing) {
		// Jacobi accepts omega = 1, which takes the point update outright; zero and negative
		// weights are rejected.
		requireRelaxation(omega, 1.0, true);

		CollectionProducer update = poissonPointUpdate(p, f, boundary, spacing);
		// When omega is exactly 1 the blend is skipped. Example: omega = 0.5, p = 2 and update = 4
		// give 1 + 2 = 3.
		return omega == 1.0 ? update : c(p).multiply(1.0 - omega).add(update.multiply(omega));
	}

	/**
	 * One red-black Gauss-Seidel relaxation sweep for {@code laplacian(p) = f}: the cells of
	 * parity 0 on the checkerboard are relaxed first, and then the cells of parity 1, which
	 * update against the freshly relaxed values.
	 *
	 * @param p the current iterate
	 * @param f the right-hand side
	 * @param boundary the boundary condition of {@code p}
	 * @param omega the over-relaxation weight, in {@code (0, 2)}
	 * @param spacing the grid spacing of each axis, or a single spacing applied to them all
	 * @return the relaxed iterate, with the shape of {@code p}
	 */
	default CollectionProducer redBlackGaussSeidelStep(Producer<PackedCollection> p,
													   Producer<PackedCollection> f,
													   GridBoundary boundary,
													   double omega,
													   double... spacing) {
		CollectionProducer red = gaussSeidelHalfStep(p, f, boundary, omega, 0, spacing);
		// The second half-sweep takes the red result as its iterate, so parity 1 cells see the
		// parity 0 cells already updated; running both half-steps on the original p would give a
		// masked Jacobi step instead.
		return gaussSeidelHalfStep(red, f, boundary, omega, 1, spacing);
	}

	/**
	 * One half-sweep of red-black Gauss-Seidel: the cells of the given {@code parity} on the
	 * {@link #checkerboard} move by {@code omega * (pointUpdate(p)[x] - p[x])}, every other cell
	 * keeps its value. Neighbours of a cell have the other parity, so updating all cells of one
	 * parity at once is an exact Gauss-Seidel sweep in that order.
	 */
	default CollectionProducer gaussSeidelHalfStep(Producer<PackedCollection> p,
												   Producer<PackedCollection> f,
												   GridBoundary boundary,
												   double omega, int parity,
												   double... spacing) {
		// Over-relaxation allows weights up to but not including 2, and an open range is checked
		// here.
		requireRelaxation(omega, 2.0, false);

		// The correction is the point update minus the current value, so with omega = 1 a masked
		// cell lands exactly on its point update.
		CollectionProducer correction = poissonPointUpdate(p, f, boundary, spacing).subtract(p);
		CollectionProducer mask = checkerboard(shape(p), parity);
		// Off-parity cells have a mask of 0, so their correction vanishes and they keep their
		// value exactly.
		return c(p).add(mask.multiply(correction).multiply(omega));
	}

	/**
	 * The Jacobi point update for {@code laplacian(p) = f}:
	 * {@code (sum_k (p[+k] + p[-k]) / h_k^2 - f) / (2 * sum_k 1 / h_k^2)}. Shared by
	 * {@link #jacobiStep} and {@link #redBlackGaussSeidelStep}.
	 */
	default CollectionProducer poissonPointUpdate(Producer<PackedCollection> p,
												  Producer<PackedCollection> f,
												  GridBoundary boundary,
												  double... spacing) {
		int d = shape(p).getDimensions();

		// Each axis adds 2/h² to the diagonal, which is the coefficient of p[x] in the discrete
		// Laplacian; solving sum((p+ + p−) − 2p)/h² = f for p gives the update below.
		double diagonal = 0;
		CollectionProducer neighbours = null;
		for (int k = 0; k < d; k++) {
			double h = gridSpacing(spacing, k, d);
			double weight = 1.0 / (h * h);
			diagonal += 2.0 * weight;

			CollectionProducer term = shift(p, k, 1, boundary).add(shift(p, k, -1, boundary))
					.multiply(weight);
			neighbours = neighbours == null ? term : neighbours.add(term);
		}

		// Example in 2D with h = 1: the diagonal is 4, and the update is (sum of the four
		// neighbours − f) / 4.
		return neighbours.subtract(f).multiply(1.0 / diagonal);
	}

	/**
	 * The residual of the Poisson problem at {@code p}: {@code f - laplacian(p)}, zero exactly
	 * where {@code p} solves it -- the quantity a relaxation sweep reduces.
	 */
	default CollectionProducer poissonResidual(Producer<PackedCollection> p,
											   Producer<PackedCollection> f,
											   GridBoundary boundary,
											   double... spacing) {
		// This uses the same five-point `laplacian` that the point update inverts, so a fixed
		// point of a sweep gives a zero residual.
		return c(f).subtract(laplacian(p, boundary, spacing));
	}

	/**
	 * The root-mean-square residual of the Poisson problem at {@code p}: one reduction of
	 * {@link #poissonResidual} to a convergence scalar.
	 */
	default CollectionProducer poissonResidualNorm(Producer<PackedCollection> p,
												   Producer<PackedCollection> f,
												   GridBoundary boundary,
												   double... spacing) {
		// The total cell count is both the flattened length and the divisor of the mean. Example:
		// residuals [2, 0, 0, 0] give 4 / 4 = 1, so the norm is 1.
		int size = shape(p).getTotalSize();
		// Flattening before `sum` reduces over every cell at once, so a single scalar comes out
		// whatever the grid's rank.
		return poissonResidual(p, f, boundary, spacing)
				.sq()
				.reshape(size)
				.sum()
				.multiply(1.0 / size)
				.sqrt();
	}

	/**
	 * The 0/1 checkerboard selecting one red-black colour: 1 at cells whose coordinate sum has
	 * the given {@code parity} (0 or 1), 0 elsewhere, computed from the coordinate sum modulo 2.
	 * Every neighbour of a cell has the other parity.
	 */
	default CollectionProducer checkerboard(TraversalPolicy shape, int parity) {
		// Only 0 and 1 are accepted, because the mask below is built from a single 0/1 flip.
		if (parity != 0 && parity != 1) {
			throw new IllegalArgumentException("checkerboard parity must be 0 or 1, not " + parity);
		}

		// The index of axis 0 seeds the sum, and every other axis adds its own index cell by cell.
		CollectionProducer coordinateSum = gridIndex(shape, 0);
		for (int k = 1; k < shape.getDimensions(); k++) {
			coordinateSum = coordinateSum.add(gridIndex(shape, k));
		}

		// The value mod 2 is 1 at cells whose coordinate sum is odd. Example: cell (1, 2) sums to
		// 3, so it is 1 in the parity 1 mask and 0 in the parity 0 mask.
		CollectionProducer odd = coordinateSum.mod(2.0);
		return parity == 0 ? odd.minus().add(1.0) : odd;
	}

	/**
	 * The grid coordinate of every cell along one axis -- {@code index(x) = x[axis]} -- as a
	 * collection of the given shape, built from {@link #integers} by repeating it across the
	 * inner and outer axes and reshaping.
	 */
	default CollectionProducer gridIndex(TraversalPolicy shape, int axis) {
		int d = shape.getDimensions();
		if (axis < 0 || axis >= d) {
			throw new IllegalArgumentException("axis " + axis + " is not an axis of " + shape);
		}

		// `inner` is the number of cells for each step along this axis, and `outer` is how many
		// times that block repeats, in row-major order.
		int length = shape.length(axis);
		int inner = 1;
		for (int k = axis + 1; k < d; k++) inner *= shape.length(k);
		int outer = 1;
		for (int k = 0; k < axis; k++) outer *= shape.length(k);

		// Each index is repeated `inner` times in a row. Example: shape {2, 3, 4} on axis 1 gives
		// the flat block 0,0,0,0,1,1,1,1,2,2,2,2.
		CollectionProducer index = integers(0, length)
				.reshape(length, 1).repeat(1, inner);
		// The block is flattened and repeated `outer` times to cover the leading axes; when outer
		// is 1 the block already spans the grid.
		if (outer > 1) index = index.reshape(length * inner).repeat(0, outer);
		// The flat values are laid back onto the grid shape, with its order cleared, so each cell
		// holds its own coordinate.
		return index.reshape(shape.withOrder(null).traverseEach());
	}

	private static double gridSpacing(double[] spacing, int axis, int dimensions) {
		// One spacing applies to every axis; otherwise there must be one per axis. An empty
		// spacing list is rejected unless the grid has no axes.
		if (spacing.length != 1 && spacing.length != dimensions) {
			throw new IllegalArgumentException(spacing.length +
					" grid spacings for " + dimensions + " grid axes");
		}

		return requireSpacing(spacing.length == 1 ? spacing[0] : spacing[axis]);
	}

	private static double requireSpacing(double spacing) {
		// The negated comparison rejects zero, negative values and NaN alike, and the infinity
		// check rejects positive infinity.
		if (!(spacing > 0) || Double.isInfinite(spacing)) {
			throw new IllegalArgumentException("grid spacing must be finite and positive, not " + spacing);
		}
		return spacing;
	}

	private static void requireRelaxation(double omega, double upper, boolean upperInclusive) {
		// The negated form rejects NaN as well, and the flag only switches the upper bound between
		// closed and open.
		if (!(omega > 0 && (upperInclusive ? omega <= upper : omega < upper))) {
			throw new IllegalArgumentException("relaxation weight must be in (0, " +
					upper + (upperInclusive ? "]" : ")") + ", not " + omega);
		}
	}
}
