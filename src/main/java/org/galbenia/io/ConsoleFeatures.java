/*
 * Mixin that gives a class log and warn methods. Each line is tagged with the implementing class's
 * name and written through the class's Console, which is the root console unless the class
 * overrides console().
 */
package org.galbenia.io;

/**
 * Logging for any class that implements it: {@link #log(String)} for progress and
 * {@link #warn(String)} for problems, both written to {@link #console()} with the name of the
 * implementing class in front.
 */
public interface ConsoleFeatures {
	/**
	 * The console this object writes to.
	 *
	 * @return the root console unless an implementation chooses another
	 */
	default Console console() {
		return Console.root();
	}

	/**
	 * Writes a line of progress.
	 *
	 * @param message the text of the line
	 */
	default void log(String message) {
		console().println(Console.tagged(getClass(), message));
	}

	/**
	 * Writes a warning.
	 *
	 * @param message what went wrong
	 */
	default void warn(String message) {
		warn(message, null);
	}

	/**
	 * Writes a warning followed by the stack trace of its cause.
	 *
	 * @param message what went wrong
	 * @param cause   the exception behind it, or {@code null} for none
	 */
	default void warn(String message, Throwable cause) {
		console().warn(Console.tagged(getClass(), message), cause);
	}
}
