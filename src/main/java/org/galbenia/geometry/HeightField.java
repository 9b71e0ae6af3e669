package org.galbenia.geometry;

import io.galbenia.collect.Shape;
import io.galbenia.collect.TraversalPolicy;
import io.galbenia.relation.Producer;

import org.galbenia.collect.CollectionProducer;
import org.galbenia.collect.PackedCollection;

/**
 * A {@link ImplicitSurface} backed by a regular XZ height grid
 * {@code heights[i][j]}, where node {@code (i, j)} carries the surface height at
 * world XZ position {@code (x0 + i*dx, z0 + j*dz)}. The field value is the signed
 * vertical distance from the surface, evaluated by bilinear interpolation between the
 * four surrounding nodes:
 * <pre>
 *   value(p) = py - h_interp(u, v)     where u = (px - x0) / dx,  v = (pz - z0) / dz
 * </pre>
 * The value is negative below the surface, zero on it, and positive above it, so the
 * gradient points upward, away from the surface.
 *
 * <p>Outside the grid the interpolation is clamped to the edge, so the surface
 * continues as the extruded boundary height. Away from grid edges the bilinear
 * interpolant of the stored slopes is a unit-Lipschitz function, bounded for the field
 * by the largest neighbor slope on the surface side: the surface value never changes
 * faster than the true height, so {@link #lipschitzBound()} returns the conservative
 * world-space bound
 * </p>
 *
 * <pre>
 *   L = sqrt(smax_x^2 + smax_z^2 + 1)
 * </pre>
 *
 * where {@code smax_x} and {@code smax_z} are the largest absolute XZ neighbor slopes of
 * the height grid. This is what permits safe sphere tracing of the field directly.
 * Outside the grid {@link #getValueAt} is clamped to the edge, so an unclamped ray can
 * drift toward the nearer face: callers should clamp a returned parameter to the ray's
 * exit from the grid XZ bounds. Height fields are open surfaces that do not enclose a
 * region, so the {@linkplain #getValueAt field sign} classifies points as "below" the
 * surface (negative) and "above" it (positive); enclosure queries such as
 * {@code Surface.inside} assume a closed surface and are not meaningful on a terrain.
 */
public class HeightField implements ImplicitSurface {
	private final Producer<PackedCollection> heights;
	private final int nx, nz;
	private final double x0, z0, dx, dz;

	/**
	 * @param heights Producer for the {@code [nx, nz]} height grid; {@code heights[i][j]}
	 *                is the surface height at grid node {@code (i, j)}
	 * @param x0 World X coordinate of grid node {@code i = 0}
	 * @param z0 World Z coordinate of grid node {@code j = 0}
	 * @param dx Positive, uniform X spacing between grid nodes
	 * @param dz Positive, uniform Z spacing between grid nodes
	 */
	public HeightField(Producer<PackedCollection> heights, double x0, double z0, double dx, double dz) {
		TraversalPolicy shape = Shape.requireShape("HeightField", heights);
		// At least two nodes per axis are needed so one interpolation cell exists; the base node
		// is clamped to nx - 2 and nz - 2.
		if (shape.getDimensions() != 2 || shape.length(0) < 2 || shape.length(1) < 2) {
			throw new IllegalArgumentException(
					"Heights must be [nx, nz] with nx, nz >= 2, got " + shape);
		}

		// Written as !(d > 0) so a NaN spacing is rejected along with zero and negative values.
		if (!(dx > 0) || !(dz > 0)) {
			throw new IllegalArgumentException("Grid spacing must be positive, got dx=" + dx + ", dz=" + dz);
		}

		this.heights = heights;
		this.nx = shape.length(0);
		this.nz = shape.length(1);
		this.x0 = x0;
		this.z0 = z0;
		this.dx = dx;
		this.dz = dz;
	}

	@Override
	public CollectionProducer getValueAt(Producer<PackedCollection> position) {
		// Component 1 of the position is Y, so the value is the height above the interpolated
		// surface.
		return subset(shape(1), position, 1).subtract(new Sample(position).height());
	}

	@Override
	public CollectionProducer lipschitzBound() {
		// Largest absolute difference between X neighbors over the spacing, e.g. heights 0 and 3
		// with dx 0.5 give a slope of 6.
		CollectionProducer sx = max(subtract(subset(shape(nx - 1, nz), heights, 1, 0),
				subset(shape(nx - 1, nz), heights, 0, 0)).abs()).divide(c(dx));
		// The same over Z neighbors; with sx 6 and sz 0 the bound is sqrt(37), about 6.08.
		CollectionProducer sz = max(subtract(subset(shape(nx, nz - 1), heights, 0, 1),
				subset(shape(nx, nz - 1), heights, 0, 0)).abs()).divide(c(dz));
		return sqrt(sx.pow(c(2)).add(sz.pow(c(2))).add(c(1)));
	}

	@Override
	public CollectionProducer getNormalAt(Producer<PackedCollection> position) {
		Sample s = new Sample(position);
		// The gradient of py - h(x, z) is (-dh/dx, 1, -dh/dz), normalized to unit length.
		return normalize(vector(s.slopeX().minus(), c(1), s.slopeZ().minus()));
	}

	/** Per-position grid sampling: clamped base node, fractions, and the four corners. */
	private class Sample {
		/**
		 * insideX and insideZ are 1 strictly inside the grid span on that axis and 0 otherwise;
		 * they zero the slopes outside it.
		 */
		private final CollectionProducer fx, fz, insideX, insideZ, h00, h10, h01, h11;

		Sample(Producer<PackedCollection> position) {
			CollectionProducer rawU = subset(shape(1), position, 0)
					.subtract(c(x0)).divide(c(dx));
			CollectionProducer rawV = subset(shape(1), position, 2)
					.subtract(c(z0)).divide(c(dz));
			// Clamping u and v to [0, n - 1] gives the edge-extruded height outside the grid.
			CollectionProducer u = bound(rawU, 0, nx - 1);
			CollectionProducer v = bound(rawV, 0, nz - 1);
			insideX = insideGrid(rawU, nx);
			insideZ = insideGrid(rawV, nz);

			// Clamping the base to n - 2 keeps node + 1 on the grid, so at u = nx - 1 the cell is
			// nx - 2 with fx = 1.
			CollectionProducer i = bound(floor(u), 0, nx - 2);
			CollectionProducer j = bound(floor(v), 0, nz - 2);

			// Flat row-major index into the [nx, nz] grid, e.g. i = 2, j = 3, nz = 5 gives 13.
			CollectionProducer node = i.multiply(c(nz)).add(j);
			fx = u.subtract(i);
			fz = v.subtract(j);
			h00 = heightAt(node);
			// One step in i is nz flat entries, one step in j is 1, so node + nz + 1 is the (i +
			// 1, j + 1) corner.
			h10 = heightAt(node.add(c(nz)));
			h01 = heightAt(node.add(c(1)));
			h11 = heightAt(node.add(c(nz + 1)));
		}

		private CollectionProducer insideGrid(CollectionProducer coordinate, int n) {
			// Strict comparisons, so a point on the grid boundary counts as outside and gets zero
			// slope there.
			return greaterThan(coordinate, c(0),
					lessThan(coordinate, c(n - 1), c(1), c(0), true),
					c(0), true);
		}

		private CollectionProducer heightAt(CollectionProducer node) {
			return c(node.getShape(), heights, node);
		}

		CollectionProducer height() {
			// Interpolate along X on the j and j + 1 rows first, then blend the two along Z.
			CollectionProducer near = h00.add(h10.subtract(h00).multiply(fx));
			CollectionProducer far = h01.add(h11.subtract(h01).multiply(fx));
			return near.add(far.subtract(near).multiply(fz));
		}

		CollectionProducer slopeX() {
			CollectionProducer near = h10.subtract(h00);
			CollectionProducer far = h11.subtract(h01);
			// Derivative of the bilinear height in X: the X edge differences blended by fz, over
			// dx.
			return near.add(far.subtract(near).multiply(fz)).divide(c(dx)).multiply(insideX);
		}

		CollectionProducer slopeZ() {
			CollectionProducer near = h01.subtract(h00);
			CollectionProducer far = h11.subtract(h10);
			// Derivative in Z: the Z edge differences blended by fx, over dz.
			return near.add(far.subtract(near).multiply(fx)).divide(c(dz)).multiply(insideZ);
		}
	}
}
