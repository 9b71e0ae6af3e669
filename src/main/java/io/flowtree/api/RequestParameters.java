package io.flowtree.api;

import fi.iki.elonen.NanoHTTPD;

import java.util.List;

/** Query-string helpers. */
final class RequestParameters {
    private RequestParameters() { }

    /** Returns the first query parameter value, or the supplied value when absent or empty. */
    static String first(NanoHTTPD.IHTTPSession session, String name, String defaultValue) {
        List<String> values = session.getParameters().get(name);
        // A parameter that is present but empty is treated the same as an absent one.
        if (values == null || values.isEmpty()) return defaultValue;
        String value = values.get(0);
        return value == null || value.isEmpty() ? defaultValue : value;
    }

    /** Parses a numeric query parameter, falling back to the supplied value when absent or invalid. */
    static long number(NanoHTTPD.IHTTPSession session, String name, long defaultValue) {
        // Passing null as the fallback tells a missing value apart from a real one before parsing.
        String value = first(session, name, null);
        if (value == null) return defaultValue;
        try {
            // Surrounding whitespace is allowed, so " 42 " gives 42; "4.2" or a value beyond the
            // long range gives the fallback.
            return Long.parseLong(value.trim());
        } catch (NumberFormatException exception) {
            return defaultValue;
        }
    }
}
