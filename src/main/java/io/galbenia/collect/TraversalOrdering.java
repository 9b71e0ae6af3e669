/*
 * A reordering of the elements of a shape: the position that the i-th element of a traversal
 * reads from.
 */
package io.galbenia.collect;

/**
 * Maps the index of an element in traversal order to the index it is stored at.
 */
public interface TraversalOrdering {
	/**
	 * Returns the stored index of the element at the given traversal index.
	 */
	int indexOf(int index);
}
