/*
 * The error raised when a layer script cannot be read or a layer cannot be built from it: a
 * syntax error (with its line and column), an unknown name, or arguments of the wrong kind.
 */
package org.galbenia.dsl;

/**
 * An error in a layer script or in building a layer from it.
 */
public class PdslParseException extends RuntimeException {
	/**
	 * @param message what is wrong, and where when known
	 */
	public PdslParseException(String message) {
		super(message);
	}

	/**
	 * @param message what is wrong
	 * @param cause   the error that revealed it
	 */
	public PdslParseException(String message, Throwable cause) {
		super(message, cause);
	}
}
