/*
 * Something made of members that can be streamed.
 */
package io.galbenia.relation;

import java.util.stream.Stream;

/**
 * A collection of members.
 *
 * @param <T> the type of the members
 */
public interface Group<T> {
	/** The members of this group. */
	Stream<T> children();
}
