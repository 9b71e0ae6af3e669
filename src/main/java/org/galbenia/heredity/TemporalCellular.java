/*
 * Something that runs in steps: setup gives the work that prepares it, tick the work of one step.
 * Each is handed out as a supplier of a Runnable, so callers can build the work once and run it
 * many times.
 */
package org.galbenia.heredity;

import io.galbenia.lifecycle.Destroyable;

import java.util.function.Supplier;

/**
 * A process with a setup and a repeated step.
 */
public interface TemporalCellular extends Destroyable {
	/** The work that prepares the process. */
	Supplier<Runnable> setup();

	/** The work of one step. */
	Supplier<Runnable> tick();
}
