/*
 * An immutable, validated TCP port number from 1 to 65535 used by the composer server. The
 * constructor rejects out-of-range values and `parse` turns text into an optional port.
 * `getEndpoint` and `describeFailure` build the text shown to users. Equality is by number, which
 * is how the manager tells whether a chosen port differs from the current one.
 */
package com.galbenia.audio.mcp;

import java.net.BindException;
import java.util.Optional;

/**
 * The port the composer server listens on.
 *
 * <p>Values are validated at construction and at parse time, so an invalid port
 * is rejected when it is entered rather than when the server starts.</p>
 */
public final class ComposerServerPort {
	/** The lowest legal port. */
	public static final int MIN = 1;

	/** The highest legal port. */
	public static final int MAX = 65535;

	/** The message displayed when a port is rejected. */
	public static final String INVALID_MESSAGE = "The port must be a number from 1 to 65535.";

	/** The port the server listens on by default. */
	public static final ComposerServerPort DEFAULT = new ComposerServerPort(ComposerMcpServer.DEFAULT_PORT);

	/**
	 * This value always lies between `MIN` and `MAX`, because the constructor is the only place it
	 * is set.
	 */
	private final int number;

	/**
	 * @param number the port
	 * @throws IllegalArgumentException when the number falls outside the legal range
	 */
	public ComposerServerPort(int number) {
		if (number < MIN || number > MAX) {
			throw new IllegalArgumentException("Invalid port " + number);
		}

		this.number = number;
	}

	/**
	 * Parses a port from text.
	 *
	 * @return the port, or empty when the text is absent, not a number, or out of range
	 */
	public static Optional<ComposerServerPort> parse(String text) {
		if (text == null) return Optional.empty();

		try {
			// NumberFormatException is an IllegalArgumentException, so one catch covers both bad
			// text and bad range; for example, " 8080 " gives 8080, while "70000" and "abc" give
			// empty.
			return Optional.of(new ComposerServerPort(Integer.parseInt(text.trim())));
		} catch (IllegalArgumentException e) {
			return Optional.empty();
		}
	}

	/** The port number. */
	public int getNumber() { return number; }

	/** The address clients connect to. */
	public String getEndpoint() {
		return "http://127.0.0.1:" + number + ComposerMcpServer.ENDPOINT;
	}

	/**
	 * Describes a failure to serve on this port in a form that can be shown
	 * to the user, naming the port when it is already taken.
	 */
	public String describeFailure(Exception failure) {
		// Any `BindException` gets the fixed "already in use" message, without the exception's own
		// text.
		if (failure instanceof BindException) {
			return "Port " + number + " is already in use. Choose another port.";
		}

		String reason = failure.getMessage();
		// For example, a failure with message "x" on port 8357 reads "Unable to start on port
		// 8357: x", and a null or blank message ends with a period.
		return "Unable to start on port " + number
				+ (reason == null || reason.isBlank() ? "." : ": " + reason);
	}

	@Override
	public boolean equals(Object o) {
		// Equality compares only the number, and `hashCode` hashes the same number, so equal ports
		// hash equally.
		return o instanceof ComposerServerPort && ((ComposerServerPort) o).number == number;
	}

	@Override
	public int hashCode() { return Integer.hashCode(number); }

	@Override
	public String toString() { return String.valueOf(number); }
}
