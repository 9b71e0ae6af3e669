/*
 * Gives the array variables through which a kernel reads the values of producers.
 */
package io.galbenia.code;

import io.galbenia.relation.Producer;
import io.galbenia.scope.ArrayVariable;

/**
 * Supplies kernel arguments for producers.
 */
public interface ArgumentProvider {
	/**
	 * The array variable for the value of the given producer; asking twice for the same producer
	 * gives the same variable.
	 */
	ArrayVariable<Double> getArgument(Producer<?> input);
}
