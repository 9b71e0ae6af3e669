/*
 * Boundary conditions for fields on regular grids. A boundary supplies the ghost cells that a
 * shift reads past either end of an axis: wrapped from the other end (periodic), mirrored (zero
 * gradient across the face) or mirrored and negated (zero value on the face). Each also names the
 * condition that derivatives of such a field obey.
 */
package org.galbenia.calculus;

import io.galbenia.relation.Producer;

import org.galbenia.collect.CollectionFeatures;
import org.galbenia.collect.CollectionProducer;
import org.galbenia.collect.PackedCollection;

/**
 * Supplies the values of cells beyond the ends of a grid axis.
 */
public interface GridBoundary {
	/** The field repeats: a cell past one end is the cell as far in from the other end. */
	GridBoundary PERIODIC = Standard.PERIODIC;

	/**
	 * The field is mirrored at the face between the last cell and the first ghost, so the
	 * gradient across the face is zero (a Neumann condition).
	 */
	GridBoundary NEUMANN = Standard.NEUMANN;

	/**
	 * The field is mirrored and negated at the face, so its value on the face is zero (a
	 * Dirichlet condition).
	 */
	GridBoundary DIRICHLET = Standard.DIRICHLET;

	/**
	 * The ghost cells beyond one end of an axis, in the order of the axis: for the far end the
	 * cell right after the last comes first, for the near end the cell right before the first
	 * comes last.
	 *
	 * @param field the field
	 * @param axis the axis
	 * @param cells how many ghost cells, at most the length of the axis
	 * @param farEnd true for the end after the last cell, false for the end before the first
	 * @return the ghost cells, with the field's shape but {@code cells} along the axis
	 */
	CollectionProducer ghost(Producer<PackedCollection> field, int axis, int cells, boolean farEnd);

	/**
	 * The condition that a derivative of a field under this condition obeys: a mirrored field has
	 * a negated-mirror derivative and the reverse, and a periodic one stays periodic.
	 */
	GridBoundary derivative();

	/** The conditions above. */
	enum Standard implements GridBoundary, CollectionFeatures {
		PERIODIC, NEUMANN, DIRICHLET;

		@Override
		public CollectionProducer ghost(Producer<PackedCollection> field, int axis, int cells, boolean farEnd) {
			int length = shape(field).length(axis);
			if (cells < 1 || cells > length) {
				throw new IllegalArgumentException(cells + " ghost cells for an axis of length " + length);
			}

			if (this == PERIODIC) {
				return slice(axis, farEnd ? 0 : length - cells, cells, field);
			}

			// Ghost i lies (cells - i) before the first cell, or i + 1 after the last one, and
			// mirrors the cell as far inside.
			CollectionProducer[] mirrored = new CollectionProducer[cells];
			for (int i = 0; i < cells; i++) {
				int source = farEnd ? length - 1 - i : cells - 1 - i;
				mirrored[i] = slice(axis, source, 1, field);
			}

			CollectionProducer ghost = cells == 1 ? mirrored[0] : concat(axis, mirrored);
			return this == DIRICHLET ? ghost.minus() : ghost;
		}

		@Override
		public GridBoundary derivative() {
			switch (this) {
				case NEUMANN: return DIRICHLET;
				case DIRICHLET: return NEUMANN;
				default: return PERIODIC;
			}
		}
	}
}
