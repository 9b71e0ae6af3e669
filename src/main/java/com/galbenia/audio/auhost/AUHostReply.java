/*
 * Wraps one decoded reply map and gives checked access to its fields. The status, error and
 * message fields decide success, and typed getters read the fields specific to each command.
 * Accessors named get fall back to a default or an empty collection when a field is absent or has
 * the wrong type. Accessors named require throw IOException through malformed, which quotes the
 * whole map. Nested object lists are wrapped as further AUHostReply instances, so the same
 * accessors work at every level.
 */
package com.galbenia.audio.auhost;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A single reply from the RingsAUHost wire protocol.
 *
 * <p>AUHostReply wraps one decoded reply object and interprets the protocol's structural fields —
 * {@code status}/{@code error}, the host error {@code message}, and the sibling fields a command's
 * reply carries.</p>
 *
 * <p>It exposes typed accessors for those fields rather than handing callers the raw object. Business
 * types ({@link AUPluginInfo}, {@link AuStreamMidiEvent}) are built from a reply, and {@link AUHostManager}
 * returns typed results (a {@code boolean}, an {@link com.galbenia.audio.auhost.AUMidiRecording},
 * an {@code AudioUnitParameterState}) rather than replies.</p>
 *
 * @see AUHostConnection
 */
public final class AUHostReply {

    /** Protocol field naming the success/failure discriminator. */
    private static final String STATUS = "status";

    /** The value of {@link #STATUS} that signals success. */
    private static final String STATUS_OK = "ok";

    /** Protocol field carrying a typed failure code (e.g. {@code no_window_server}). */
    private static final String ERROR = "error";

    /** Protocol field carrying the host's human-readable error message. */
    private static final String MESSAGE = "message";

    /** The raw decoded reply object. Private so callers go through the typed accessors. */
    private final Map<?, ?> fields;

    /**
     * Wraps a decoded reply object.
     *
     * @param fields the decoded reply object
     */
    public AUHostReply(Map<?, ?> fields) {
        // A null map is rejected here, so every accessor can call fields.get without a null check.
        this.fields = Objects.requireNonNull(fields, "fields");
    }

    // ---- Structural fields every reply carries ----

    /**
     * Throws an {@link IOException} if this reply is not an {@code ok} status.
     *
     * @throws IOException on any non-{@code ok} reply, with the host's {@code message}
     */
    public void requireOk() throws IOException {
        // Any status other than exactly "ok", including a missing one, fails; a reply with status
        // error and message x throws "RingsAUHost error: x".
        if (!STATUS_OK.equals(fields.get(STATUS))) {
            throw new IOException("RingsAUHost error: " + getMessage("Unknown error"));
        }
    }

    /**
     * Whether this reply carries the given typed error code.
     *
     * @param code the error code to test for (e.g. {@code no_window_server})
     * @return {@code true} if the reply's {@code error} field equals {@code code}
     */
    public boolean hasError(String code) {
        // Only the error field is compared and status is ignored, so an absent error field gives
        // false.
        return code.equals(fields.get(ERROR));
    }

    /**
     * The host's {@code message} field, or {@code defaultValue} if absent.
     *
     * @param defaultValue returned when no message is present
     * @return the message, or the default
     */
    public String getMessage(String defaultValue) {
        // Goes through getString, so a message that is not a string also yields the default.
        return getString(MESSAGE, defaultValue);
    }

    // ---- Named scalar fields a command's reply carries ----

    /**
     * The numeric field {@code key}, throwing if absent or non-numeric.
     *
     * @param key the field name
     * @return the number
     * @throws IOException if the field is missing or not a number
     */
    public Number requireNumber(String key) throws IOException {
        final Object value = fields.get(key);
        // instanceof is false for null, so a missing field and a wrong-typed field take the same
        // throwing path.
        if (!(value instanceof Number)) {
            throw malformed("field '" + key + "' missing or not a number");
        }
        return (Number) value;
    }

    /**
     * The numeric field {@code key} as a long, or {@code defaultValue} if absent or non-numeric.
     *
     * @param key          the field name
     * @param defaultValue returned when the field is absent or not a number
     * @return the long, or the default
     */
    public long getLong(String key, long defaultValue) {
        final Object value = fields.get(key);
        // longValue truncates a fractional number toward zero, so 44100.7 becomes 44100.
        return value instanceof Number ? ((Number) value).longValue() : defaultValue;
    }

    /**
     * Whether the boolean field {@code key} is {@code true}. An absent or non-boolean field is
     * {@code false}.
     *
     * @param key the field name
     * @return {@code true} if the field is {@code true}
     */
    public boolean getBoolean(String key) {
        // Only an actual Boolean true counts; the string "true" or the number 1 gives false.
        return Boolean.TRUE.equals(fields.get(key));
    }

    /**
     * The string field {@code key}, throwing if absent or not a string.
     *
     * @param key the field name
     * @return the string value
     * @throws IOException if the field is missing or not a string
     */
    public String requireString(String key) throws IOException {
        final Object value = fields.get(key);
        if (!(value instanceof String)) {
            throw malformed("field '" + key + "' missing or not a string");
        }
        return (String) value;
    }

    /**
     * The string field {@code key}, or {@code defaultValue} if absent or not a string.
     *
     * @param key          the field name
     * @param defaultValue returned when the field is absent or not a string
     * @return the string, or the default
     */
    public String getString(String key, String defaultValue) {
        final Object value = fields.get(key);
        // A non-string value such as a number yields the default rather than its text form.
        return value instanceof String ? (String) value : defaultValue;
    }

    /**
     * The numeric map field {@code key} (e.g. {@code parameters}). Non-numeric entries are skipped and a
     * missing or non-map field yields an empty map.
     *
     * @param key the field name
     * @return name → number, in insertion order
     */
    public Map<String, Number> getNumbers(String key) {
        final Object value = fields.get(key);
        // A missing or non-map field gives an immutable empty map, not null.
        if (!(value instanceof Map)) return Collections.emptyMap();
        final Map<String, Number> numbers = new LinkedHashMap<>();
        for (final Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
            if (entry.getValue() instanceof Number) {
                // Keys are converted with String.valueOf, and the LinkedHashMap keeps the host's
                // entry order.
                numbers.put(String.valueOf(entry.getKey()), (Number) entry.getValue());
            }
        }
        return numbers;
    }

    // ---- Named object-list fields a command's reply carries ----

    /**
     * The object-list field {@code key}, throwing if it is absent or not a list. Use this when an empty
     * list is not an acceptable reply.
     *
     * @param key the field name
     * @return the nested objects, in order
     * @throws IOException if the field is missing or not a list
     */
    public List<AUHostReply> requireObjects(String key) throws IOException {
        // Throws when the list is absent, while an empty list passes through and returns empty.
        if (!(fields.get(key) instanceof List)) {
            throw malformed("field '" + key + "' missing or not a list");
        }
        return getObjects(key);
    }

    /**
     * The object-list field {@code key}, or an empty list if absent. Any non-object element is
     * reported rather than dropped, so that a reply the client cannot interpret does not silently
     * look like one with fewer entries.
     *
     * @param key the field name
     * @return the nested objects, in order
     * @throws IOException if an element of the list is not an object
     */
    public List<AUHostReply> getObjects(String key) throws IOException {
        final Object value = fields.get(key);
        // An absent or non-list field gives an empty list, so listPlugins reports no plugins
        // rather than failing.
        if (!(value instanceof List)) return Collections.emptyList();
        final List<AUHostReply> objects = new ArrayList<>();
        for (final Object element : (List<?>) value) {
            if (!(element instanceof Map)) {
                // One bad element fails the whole list instead of being skipped.
                throw malformed("element of '" + key + "' is not an object: " + element);
            }
            // Each element is wrapped as its own reply, so callers use the same typed accessors on
            // it.
            objects.add(new AUHostReply((Map<?, ?>) element));
        }
        return objects;
    }

    /**
     * A reply this protocol did not define: a field a command's reply should carry was absent or the
     * wrong type.
     *
     * @param problem what was wrong with the reply
     * @return the exception to throw
     */
    IOException malformed(String problem) {
        // Package-private so that decoders in this package, such as Clock.of, can throw errors in
        // the same form.
        return new IOException("RingsAUHost returned a malformed reply (" + problem + "): " + fields);
    }
}
