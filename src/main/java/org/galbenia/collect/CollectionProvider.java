/*
 * A producer of an existing collection: evaluating it gives that collection itself, as it is at
 * that moment, so computations that read it see later writes and assignments into it land in it.
 */
package org.galbenia.collect;

import io.galbenia.collect.TraversalPolicy;
import io.galbenia.relation.Provider;

/**
 * Provides one collection.
 */
public class CollectionProvider extends Provider<PackedCollection> implements CollectionProducer<PackedCollection> {
	/**
	 * A provider of the given collection.
	 */
	public CollectionProvider(PackedCollection value) {
		super(value);
	}

	@Override
	public TraversalPolicy getShape() {
		return evaluate().getShape();
	}
}
