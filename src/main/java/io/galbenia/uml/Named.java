/*
 * Marks a thing that has a name for people to read, such as a rule, a runner or a library node.
 */
package io.galbenia.uml;

/**
 * Something with a name.
 */
public interface Named {
	/**
	 * The name of this thing.
	 *
	 * @return the name
	 */
	String getName();
}
