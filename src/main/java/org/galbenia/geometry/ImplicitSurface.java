package org.galbenia.geometry;

import io.galbenia.relation.Producer;

import org.galbenia.algebra.VectorFeatures;
import org.galbenia.collect.CollectionProducer;
import org.galbenia.collect.PackedCollection;

/** Generic surfaces are often expressed as the zero set of an implicit function. */
public interface ImplicitSurface extends Curve<PackedCollection>, VectorFeatures {
	/**
	 * Offset for the central differences used by the default normal.
	 */
	double GRADIENT_DELTA = 0.001;

	@Override
	CollectionProducer getValueAt(Producer<PackedCollection> position);

	/**
	 * Returns an upper bound on the Lipschitz constant of this field in world space: a
	 * value {@code L} such that {@code |getValueAt(a) - getValueAt(b)| <= L * |a - b|}
	 * for all positions {@code a, b}. This is what makes a signed-distance (or conservative
	 * field) safe for sphere tracing: a ray step of {@code |value| / L} cannot pass the
	 * surface, so the tracer may march the field directly at its own step cap without a
	 * separate distance multiplier. The bound must be in world units (not parameter units),
	 * and must hold globally: an estimate valid only near the zero set (such as a |grad f|
	 * guess) is <em>not</em> a safe bound, because the field is unchanged far from the
	 * surface and a sphere trace must be bounded everywhere. A genuine signed distance
	 * field has a Lipschitz constant of 1; a conservative field (e.g. a height field whose
	 * surface is the zero level set but whose far-field magnitude is a true vertical
	 * distance) should return a constant at least as large as its maximum gradient so the
	 * trace cannot step past a steep feature.
	 */
	CollectionProducer lipschitzBound();

	/** Normalized gradient of the field, estimated by central differences along each axis. */
	@Override
	default CollectionProducer getNormalAt(Producer<PackedCollection> position) {
		// Each component is left unscaled because normalizing removes the shared factor of 2 *
		// GRADIENT_DELTA.
		return normalize(vector(
				partialDerivative(position, vector(GRADIENT_DELTA, 0, 0)),
				partialDerivative(position, vector(0, GRADIENT_DELTA, 0)),
				partialDerivative(position, vector(0, 0, GRADIENT_DELTA))
			));
	}

	/** Unscaled central difference of the field at the position along the given offset. */
	default CollectionProducer partialDerivative(Producer<PackedCollection> position, Producer<PackedCollection> offset) {
		// The offset is repeated to match the position's shape so a batch of positions is shifted
		// together.
		Producer<PackedCollection> o = repeatItems(shape(position), offset);
		return getValueAt(add(position, o)).subtract(getValueAt(subtract(position, o)));
	}
}
