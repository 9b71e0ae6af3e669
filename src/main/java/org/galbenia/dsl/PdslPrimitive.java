/*
 * A function that a layer script can call by name: it receives the evaluated arguments and a
 * context for converting them, and returns a value - a block, a function from an input shape to a
 * block, a producer, a number or anything else the script passes on.
 */
package org.galbenia.dsl;

import java.util.List;

/**
 * A named function of a layer script.
 */
@FunctionalInterface
public interface PdslPrimitive {
	/**
	 * Calls the primitive.
	 *
	 * @param args the evaluated arguments, in order
	 * @param ctx  converts arguments
	 * @return the result
	 */
	Object apply(List<Object> args, PdslPrimitiveContext ctx);
}
