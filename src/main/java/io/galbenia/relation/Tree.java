/*
 * A node of a tree: its direct children, and a stream of the whole subtree below it.
 */
package io.galbenia.relation;

import java.util.Collection;
import java.util.stream.Stream;

/**
 * A tree node whose children are nodes of the same type.
 *
 * @param <T> the type of the nodes
 */
public interface Tree<T extends Tree<T>> extends Group<T> {
	/** The direct children of this node. */
	Collection<T> getChildren();

	/**
	 * Every node of the subtree, depth first: this node (when {@code includeThis}), then each
	 * child followed by its own subtree.
	 */
	@SuppressWarnings("unchecked")
	default Stream<T> children(boolean includeThis) {
		Stream<T> below = getChildren().stream().flatMap(child -> child.children(true));
		return includeThis ? Stream.concat(Stream.of((T) this), below) : below;
	}

	/** Every node of the subtree, this node first. */
	@Override
	default Stream<T> children() {
		return children(true);
	}
}
