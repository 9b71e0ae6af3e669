/*
 * Reports, as an IOException, that the host has no window server connection. ERROR_CODE gives the
 * string code for this failure mode.
 */
package com.galbenia.audio.auhost;

import java.io.IOException;

/**
 * Thrown when an operation requires a window server connection that the host
 * cannot provide.
 *
 * <p>This describes the host's runtime environment, not the plugin.</p>
 */
public class NoWindowServerException extends IOException {

	/**
	 * Stable error code identifying the no-window-server failure mode.
	 */
	static final String ERROR_CODE = "no_window_server";

	public NoWindowServerException(String message) {
		super(message);
	}
}
