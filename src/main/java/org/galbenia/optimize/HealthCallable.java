/*
 * The evaluation of one member of a population (its "health"), run as a task during an
 * optimisation cycle. Evaluations write to their own console, which the settings window shows in
 * its log.
 */
package org.galbenia.optimize;

import java.util.concurrent.Callable;

import org.galbenia.io.Console;

/**
 * A task that scores a member of a population.
 *
 * @param <T> the type of the score
 */
public interface HealthCallable<T> extends Callable<T> {
	/** The console evaluations write to; a child of the root console. */
	Console console = Console.root().child();
}
