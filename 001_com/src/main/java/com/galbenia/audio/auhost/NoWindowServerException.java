package com.galbenia.audio.auhost;

import java.io.IOException;
import java.util.Map;

/**
 * Raised when a plugin editor cannot be presented because the RingsAUHost
 * process holds no window-server session.
 *
 * <p>The host fails such requests fast with a typed error rather than
 * presenting a window. Callers can catch this exception and keep
 * rendering headless from the cached state.</p>
 *
 * <p>This is an {@link IOException} so it flows through the same paths
 * as every other host failure, but callers can special-case it rather
 * than treating it as a genuine plugin or UI fault.</p>
 */
public class NoWindowServerException extends IOException {

    /** The typed error code the host returns for this condition. */
    static final String ERROR_CODE = "no_window_server";

    /**
     * Thrown by showPluginUI when the host response carries the no-window-server error code.
     */
    public NoWindowServerException(String message) {
        super(message);
    }

    /**
     * Returns true when the host response represents the typed
     * no-window-server failure.
     *
     * @param response parsed response from the host
     * @return true if the host fast-failed because it cannot present a window
     */
    static boolean matches(Map<String, Object> response) {
        // Only the error field is examined; status is ignored, and an absent field does not match.
        return ERROR_CODE.equals(response.get("error"));
    }
}
