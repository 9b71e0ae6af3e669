package org.galbenia.geometry;

import io.galbenia.relation.Producer;

import org.galbenia.collect.CollectionProducer;
import org.galbenia.collect.PackedCollection;

/**
 * A {@link SignedDistanceFunction} is a mathematical function
 * that specifies the minimum distance to object surface from a point in space.
 * This function must return a {@link Producer} of a {@link PackedCollection} with a length of 1.
 */
@FunctionalInterface
public interface SignedDistanceFunction extends ImplicitSurface {
	@Override
	CollectionProducer getValueAt(Producer<PackedCollection> position);

	/**
	 * A genuine signed distance function has a Lipschitz constant of exactly 1, so the
	 * world-space step needed to advance without passing the surface is the signed field
	 * value itself.
	 */
	@Override
	default CollectionProducer lipschitzBound() {
		// A constant 1 means each step may be the full field value.
		return c(1);
	}
}
