/*
 * A named integer index of a kernel expression, such as a kernel or loop index.
 */
package io.galbenia.sequence;

import java.util.Optional;
import java.util.OptionalLong;

/**
 * A named index that an expression may depend on.
 */
public interface Index {
	/** The name that identifies this index. */
	String getName();

	/** The exclusive upper limit of the values this index takes, when known. */
	OptionalLong getLimit();

	/**
	 * The values that this index takes, when it is the given index and its limit is known: the
	 * whole numbers from 0 up to the limit.
	 */
	default Optional<IndexSequence> getIndexOptions(Index index) {
		if (!getName().equals(index.getName()) || getLimit().isEmpty()) return Optional.empty();
		return Optional.of(new ArithmeticIndexSequence(1, 1, getLimit().getAsLong()));
	}
}
