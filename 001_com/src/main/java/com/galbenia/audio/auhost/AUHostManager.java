package com.galbenia.audio.auhost;

import com.google.protobuf.ByteString;

import java.io.Closeable;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.CodeSource;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.galbenia.audio.api.Audio;

/**
 * Manages the lifecycle of a RingsAUHost process and provides a high-level
 * API for Audio Unit plugin operations over a Unix domain socket.
 *
 * <p>When constructed, this class spawns the RingsAUHost executable and
 * connects to it. All plugin operations (rendering, parameters, UI, presets)
 * are sent over this connection as command maps.</p>
 *
 * @see AUHostProcess
 * @see AUHostConnection
 */
public class AUHostManager implements Closeable {

    /** Counter for unique socket path generation. */
    private static final AtomicInteger INSTANCE_COUNTER = new AtomicInteger(0);

    /**
     * Cache of preset state blobs (opaque bytes returned by the host),
     * keyed by plugin identifier.
     *
     * <p>The cache is static so it persists across {@link AUHostManager}
     * instances within the same JVM session. A later load of the same
     * plugin will have the saved preset applied automatically inside
     * {@link #loadPlugin}.</p>
     */
    private static final ConcurrentMap<String, byte[]> PRESET_CACHE = new ConcurrentHashMap<>();

    /** The managed host process. */
    private final AUHostProcess process;

    /** Connection to the host process. */
    private AUHostConnection connection;

    /**
     * The resolved Unix socket path (retained so additional, out-of-band
     * connections can be opened alongside {@link #connection}).
     */
    private final String socketPath;

    /**
     * A second connection used <em>only</em> for out-of-band hide_ui
     * commands, since the primary connection is blocked while
     * {@code show_ui} waits for the plugin's editor window to close.
     * It is lazily opened on the first hidePluginUI call.
     */
    private AUHostConnection controlConnection;

    /**
     * Spawns a new RingsAUHost process and connects to it.
     *
     * <p>If the process fails to start or the socket is not ready within
     * the timeout, an {@link IOException} is thrown.</p>
     *
     * @throws IOException if the host process cannot be started or connected to
     */
    public AUHostManager() throws IOException {
        // The executable is resolved before the socket path so a missing binary fails before any
        // temporary directory is created.
        String executable = resolveExecutable().toString();
        this.socketPath = resolveSocketPath();
        this.process = new AUHostProcess(executable, this.socketPath);

        // start() returns only once the socket file exists, so the connection below is opened
        // against a listening host.
        this.process.start();
        try {
            this.connection = new AUHostConnection(this.socketPath);
        } catch (IOException e) {
            this.process.stop();
            throw e;
        }
    }

    /**
     * Clears the static preset cache. Call this if all plugin state should be
     * reset to factory defaults, such as at the start of a test or new session.
     */
    public static void clearPresetCache() {
        PRESET_CACHE.clear();
    }

    /**
     * Returns whether a cached preset exists for the given plugin identifier.
     *
     * @param pluginIdentifier the plugin identifier key
     * @return true if preset data has been cached for this plugin
     */
    public static boolean hasCachedPreset(String pluginIdentifier) {
        return PRESET_CACHE.containsKey(pluginIdentifier);
    }

    /**
     * Returns the list of Audio Unit plugins available on this system.
     *
     * @return list of discovered plugins
     * @throws IOException if the command fails
     */
    @SuppressWarnings("unchecked")
    public List<AUPluginInfo> listPlugins() throws IOException {
        Map<String, Object> response = connection.sendCommand(
                Map.of("cmd", "list_plugins"));
        checkStatus(response);

        // A response without a plugins key is treated as an empty list rather than an error.
        List<Map<String, Object>> plugins = (List<Map<String, Object>>)
                response.get("plugins");
        if (plugins == null) {
            return Collections.emptyList();
        }

        return plugins.stream()
                .map(m -> new AUPluginInfo(
                        (String) m.get("name"),
                        (String) m.get("manufacturer"),
                        (String) m.get("identifier")))
                .collect(Collectors.toList());
    }

    /**
     * Loads and instantiates an Audio Unit plugin.
     *
     * <p>If a preset has been cached for this plugin identifier from a
     * previous UI close, it is automatically applied after loading.</p>
     *
     * @param identifier the component descriptor string
     *                   (e.g., "aufx/dcmp/appl" for DynamicsProcessor)
     * @param pluginId the caller-generated instance identifier
     * @throws IOException if the plugin cannot be loaded
     */
    public void loadPlugin(String identifier, String pluginId) throws IOException {
        Map<String, Object> response = connection.sendCommand(
                Map.of("cmd", "load", "plugin", identifier, "id", pluginId));
        checkStatus(response);

        // Apply a cached preset if one exists from a previous UI close
        byte[] cachedPreset = PRESET_CACHE.get(identifier);
        // The preset is applied only after a successful load, because apply_preset addresses the
        // instance id that load just created.
        if (cachedPreset != null) {
            try {
                applyPreset(pluginId, cachedPreset);
            } catch (IOException e) {
                // The host rejected the cached preset. Evict the stale entry
                // so it is not retried on every load; the plugin keeps its
                // freshly loaded state.
                PRESET_CACHE.remove(identifier);
                System.err.println("[AUHostManager] Cached preset rejected for "
                        + identifier + "; clearing cache entry: " + e.getMessage());
            }
        }
    }

    /**
     * Renders a MIDI note to a WAV file via offline rendering.
     *
     * @param pluginId the plugin instance identifier
     * @param note MIDI note number (0-127)
     * @param velocity MIDI velocity (0-127)
     * @param durationMs total render duration in milliseconds
     * @param outputPath absolute path for the output WAV file
     * @return number of frames rendered
     * @throws IOException if rendering fails
     */
    public long renderNote(String pluginId, int note, int velocity,
                           long durationMs, String outputPath) throws IOException {
        Map<String, Object> response = connection.sendCommand(Map.of(
                "cmd", "render",
                "id", pluginId,
                "note", note,
                "velocity", velocity,
                "duration_ms", durationMs,
                "output", outputPath));
        checkStatus(response);

        Number frames = (Number) response.get("frames");
        // A missing frames field is reported as zero frames rather than as a failure.
        return frames != null ? frames.longValue() : 0L;
    }

    /**
     * Sends a MIDI note on event.
     *
     * @param pluginId the plugin instance identifier
     * @param note MIDI note number (0-127)
     * @param velocity MIDI velocity (0-127)
     * @throws IOException if the command fails
     */
    public void noteOn(String pluginId, int note, int velocity) throws IOException {
        // Fire and forget -- the response status is not checked
        connection.sendCommand(Map.of(
                "cmd", "midi",
                "id", pluginId,
                "type", "note_on",
                "note", note,
                "velocity", velocity));
    }

    /**
     * Sends a MIDI note off event.
     *
     * @param pluginId the plugin instance identifier
     * @param note MIDI note number (0-127)
     * @throws IOException if the command fails
     */
    public void noteOff(String pluginId, int note) throws IOException {
        // Fire and forget -- the response status is not checked
        connection.sendCommand(Map.of(
                "cmd", "midi",
                "id", pluginId,
                "type", "note_off",
                "note", note,
                "velocity", 0));
    }

    /**
     * Opens a shared-memory ring buffer for the plugin's output and
     * sets up streaming with the given block size. After this call, the
     * caller may invoke {@link #renderStream(String, long)} to have the host
     * render {@code frames} frames into the ring at {@code ringPath}.
     *
     * @param pluginId the plugin instance identifier
     * @param ringPath shared memory segment name
     * @param frames   block size in frames
     * @throws IOException if the host rejects the segment or size
     */
    public void startStream(String pluginId, String ringPath, long frames) throws IOException {
        Map<String, Object> response = connection.sendCommand(Map.of(
                "cmd", "start_stream",
                "id", pluginId,
                "ring_path", ringPath,
                "frames", frames));
        checkStatus(response);
    }

    /**
     * Queues timestamped MIDI events on a previously started streaming session.
     *
     * @param pluginId the plugin instance identifier
     * @param events   ordered list of MIDI events
     * @throws IOException if the command fails or any event is invalid
     */
    public void scheduleMidi(String pluginId, List<AuStreamMidiEvent> events) throws IOException {
        java.util.List<Map<String, Object>> eventJson = events.stream()
                .map(AuStreamMidiEvent::toJson)
                .collect(Collectors.toList());
        Map<String, Object> response = connection.sendCommand(Map.of(
                "cmd", "schedule_midi",
                "id", pluginId,
                "events", eventJson));
        checkStatus(response);
    }

    /**
     * Asks the host to render {@code frames} frames from the previously
     * started AudioUnit into the shared-memory ring named in
     * {@link #startStream}.
     *
     * @param pluginId the plugin instance identifier
     * @param frames   number of frames to render
     * @return number of frames the host reports as rendered, or 0 if absent
     * @throws IOException if rendering fails
     */
    public long renderStream(String pluginId, long frames) throws IOException {
        Map<String, Object> response = connection.sendCommand(Map.of(
                "cmd", "render_stream",
                "id", pluginId,
                "frames", frames));
        checkStatus(response);
        Number rendered = (Number) response.get("frames");
        return rendered != null ? rendered.longValue() : 0L;
    }

    /**
     * Stops a streaming session opened by {@link #startStream}.
     *
     * @param pluginId the plugin instance identifier
     * @throws IOException if the command fails
     */
    public void stopStream(String pluginId) throws IOException {
        Map<String, Object> response = connection.sendCommand(Map.of(
                "cmd", "stop_stream",
                "id", pluginId));
        checkStatus(response);
    }

    /**
     * Reports whether the RingsAUHost process holds a window-server
     * session and can therefore present an AudioUnit's plugin editor.
     *
     * @return true if a plugin editor window can be presented
     * @throws IOException if the command fails
     */
    public boolean isWindowServerAvailable() throws IOException {
        Map<String, Object> response = connection.sendCommand(
                Map.of("cmd", "window_server"));
        checkStatus(response);
        Object available = response.get("available");
        return available instanceof Boolean && (Boolean) available;
    }

    /**
     * Unloads a previously loaded plugin instance.
     *
     * @param pluginId the plugin instance identifier
     * @throws IOException if the command fails
     */
    public void unloadPlugin(String pluginId) throws IOException {
        // The response status is not checked, so an unload of an unknown id does not throw.
        connection.sendCommand(Map.of("cmd", "unload", "id", pluginId));
    }

    /**
     * Opens the plugin's native UI and blocks until the host responds,
     * which happens once the user closes the editor window.
     *
     * <p>While this call is blocked, the primary connection cannot carry
     * other commands, which is why {@link #hidePluginUI(String)} uses a
     * separate {@link #controlConnection}.</p>
     *
     * <p>When this call returns successfully, the plugin's state is read
     * back via {@link #getParameterState(String)} and its preset data is
     * stored in the static preset cache keyed on the plugin identifier,
     * to be applied by {@link #loadPlugin} on the next load of the same
     * plugin.</p>
     *
     * @param pluginInstanceId the plugin instance identifier
     * @param pluginIdentifier the stable plugin identifier used as the
     *                         preset-cache key (usually the same value as
     *                         passed to {@link #loadPlugin})
     * @throws NoWindowServerException if the host cannot present any editor
     *         window because it holds no window-server session
     * @throws IOException if the host reports an error
     */
    public void showPluginUI(String pluginInstanceId, String pluginIdentifier) throws IOException {
        long t0 = System.nanoTime();
        System.err.println("[AU-UI-DIAG][java] showPluginUI: sending show_ui and BLOCKING on its "
                + "response (host waits on window-close semaphore unless it fails fast) "
                + "instance=" + pluginInstanceId);

        // This call blocks the primary connection until the editor window closes, so no other
        // command on it can proceed until then.
        Map<String, Object> response = connection.sendCommand(
                Map.of("cmd", "show_ui", "id", pluginInstanceId));

        System.err.println("[AU-UI-DIAG][java] showPluginUI: show_ui response received after "
                + (System.nanoTime() - t0) / 1_000_000L + "ms instance=" + pluginInstanceId);

        // The host fails fast instead of presenting when it has no
        // window-server session. Surface it as a typed failure so callers
        // can tell it apart from a genuine UI error.
        if (NoWindowServerException.matches(response)) {
            String message = (String) response.getOrDefault(
                    "message", "host has no window-server session");
            System.err.println("[AU-UI-DIAG][java] showPluginUI: host returned typed "
                    + NoWindowServerException.ERROR_CODE
                    + " -> throwing NoWindowServerException (fail-fast, no window presented) "
                    + "instance=" + pluginInstanceId);
            throw new NoWindowServerException("RingsAUHost cannot present AU UI: " + message);
        }

        checkStatus(response);

        // Snapshot the state so the next loadPlugin picks up the user's
        // tweaks, using the getParameterState path to obtain the preset data.
        try {
            org.galbenia.audio.api.Audio.AudioUnitParameterState state =
                    getParameterState(pluginInstanceId);
            com.google.protobuf.ByteString presetData = state.getPresetData();
            // An empty blob is not cached, so an earlier cached preset for this plugin is kept.
            if (!presetData.isEmpty()) {
                PRESET_CACHE.put(pluginIdentifier, presetData.toByteArray());
            }
        } catch (IOException e) {
            // Non-fatal: the UI interaction succeeded but the state
            // refresh failed. Do not propagate so the caller still
            // believes the UI completed cleanly.
            System.err.println("[AUHostManager] Could not snapshot AU state after UI close"
                    + " for " + pluginIdentifier + ": " + e.getMessage());
        }
    }

    /**
     * Closes the plugin editor window for a currently-shown plugin.
     *
     * <p>This method opens (lazily) a dedicated out-of-band connection to
     * the host for the hide_ui command, because the primary
     * {@link #connection} is still blocked inside the original
     * {@code show_ui} request.</p>
     *
     * @param pluginInstanceId the plugin instance identifier
     * @throws IOException if the command fails
     */
    public void hidePluginUI(String pluginInstanceId) throws IOException {
        long t0 = System.nanoTime();
        System.err.println("[AU-UI-DIAG][java] hidePluginUI: opening sibling control connection "
                + "and sending hide_ui (out-of-band, primary connection is blocked in show_ui) "
                + "instance=" + pluginInstanceId);
        // Opening the control connection here rather than at construction avoids a second socket
        // for sessions that never hide a UI.
        AUHostConnection control = openControlConnection();
        Map<String, Object> response = control.sendCommand(
                Map.of("cmd", "hide_ui", "id", pluginInstanceId));
        System.err.println("[AU-UI-DIAG][java] hidePluginUI: hide_ui response received after "
                + (System.nanoTime() - t0) / 1_000_000L + "ms instance=" + pluginInstanceId);
        checkStatus(response);
    }

    /**
     * Pushes a previously-captured preset state blob to the host for a
     * live plugin instance.
     *
     * @param pluginInstanceId the plugin instance identifier
     * @param presetData raw bytes from a previous {@code getParameterState}
     *                   call (the opaque blob, not the wrapping message)
     * @throws IOException if the host rejects the state
     */
    public void applyPreset(String pluginInstanceId, byte[] presetData) throws IOException {
        String b64 = Base64.getEncoder().encodeToString(presetData);
        Map<String, Object> response = connection.sendCommand(Map.of(
                "cmd", "apply_preset",
                "id", pluginInstanceId,
                "preset_data_b64", b64));
        checkStatus(response);
    }

    /**
     * Lazily opens a dedicated socket connection for out-of-band
     * commands (currently just {@code hide_ui}). See the comment on
     * {@link #controlConnection}.
     */
    private synchronized AUHostConnection openControlConnection() throws IOException {
        if (controlConnection == null) {
            controlConnection = new AUHostConnection(this.socketPath);
        }
        return controlConnection;
    }

    /**
     * Returns the parameter state of a loaded plugin including the
     * opaque preset-state blob that can be reapplied via
     * {@link #applyPreset(String, byte[])}.
     *
     * <p>The returned protobuf message contains:</p>
     * <ul>
     *   <li>{@code preset_data} -- opaque preset bytes from the host</li>
     *   <li>{@code parameters} -- map of parameter ID to current value</li>
     * </ul>
     *
     * @param pluginId the plugin instance identifier
     * @return the parameter state read back from the host, with
     *         {@code preset_data} populated from the base64 field
     * @throws IOException if the host returns malformed base64 or the
     *         command fails
     */
    @SuppressWarnings("unchecked")
    public org.galbenia.audio.api.Audio.AudioUnitParameterState getParameterState(
            String pluginId) throws IOException {
        Map<String, Object> response = connection.sendCommand(
                Map.of("cmd", "get_parameters", "id", pluginId));
        checkStatus(response);

        org.galbenia.audio.api.Audio.AudioUnitParameterState.Builder builder =
                org.galbenia.audio.api.Audio.AudioUnitParameterState.newBuilder();

        String componentDescription = (String) response.get("component_description");
        if (componentDescription != null) {
            builder.setComponentDescription(componentDescription);
        }

        String displayName = (String) response.get("display_name");
        if (displayName != null) {
            builder.setDisplayName(displayName);
        }

        String manufacturerName = (String) response.get("manufacturer_name");
        if (manufacturerName != null) {
            builder.setManufacturerName(manufacturerName);
        }

        Map<String, Object> parameters = (Map<String, Object>) response.get("parameters");
        if (parameters != null) {
            // Non-numeric parameter values are skipped silently; numbers are narrowed to float.
            for (Map.Entry<String, Object> entry : parameters.entrySet()) {
                Object value = entry.getValue();
                if (value instanceof Number) {
                    builder.putParameters(entry.getKey(), ((Number) value).floatValue());
                }
            }
        }

        String presetB64 = (String) response.get("preset_data_b64");
        // An absent or empty field leaves preset_data empty, which showPluginUI treats as nothing
        // to cache.
        if (presetB64 != null && !presetB64.isEmpty()) {
            byte[] decoded;
            try {
                decoded = Base64.getDecoder().decode(presetB64);
            } catch (IllegalArgumentException e) {
                // A decoding failure is rethrown as IOException so callers handle it like any
                // other host failure.
                throw new IOException(
                        "RingsAUHost returned malformed base64 for preset_data_b64: "
                                + e.getMessage(), e);
            }
            builder.setPresetData(com.google.protobuf.ByteString.copyFrom(decoded));
        }

        return builder.build();
    }

    /**
     * Returns whether the managed host process is still running.
     *
     * @return true if the process is alive
     */
    public boolean isAlive() {
        return process.isAlive();
    }

    /**
     * Shuts down the managed host process and closes the connection.
     *
     * <p>A shutdown command is sent first to allow the host to clean up
     * loaded AU instances. The process is then stopped in any case.</p>
     *
     * @throws IOException if the connection cannot be closed cleanly
     */
    @Override
    public void close() throws IOException {
        try {
            if (connection != null) {
                // Shutdown is sent before closing so the host can release loaded instances; a
                // failure here still reaches process.stop in the finally block.
                try {
                    connection.sendCommand(Map.of("cmd", "shutdown"));
                } finally {
                    connection.close();
                }
            }
        } catch (IOException e) {
            // Connection may already be closed -- ignore
        } finally {
            if (controlConnection != null) {
                try {
                    controlConnection.close();
                } catch (IOException e) {
                    // Ignore -- already closing
                }
            }
            process.stop();
        }
    }

    /**
     * Locates the RingsAUHost executable: the {@code rings.auhost.executable}
     * system property if set, otherwise the binary inside an enclosing app
     * bundle, otherwise one of the known build output locations.
     *
     * @return path to the executable
     * @throws IOException if no executable can be found
     */
    static Path resolveExecutable() throws IOException {
        String explicit = System.getProperty("rings.auhost.executable");
        // An explicit property that points at a non-executable file fails outright instead of
        // falling back to other locations.
        if (explicit != null) {
            Path p = Path.of(explicit);
            if (Files.isExecutable(p)) {
                return p;
            }
            throw new IOException("rings.auhost.executable is set to '" + explicit
                    + "' but no executable file exists there.");
        }

        Path bundleBinary = locateBundleBinary();
        if (bundleBinary != null) {
            return bundleBinary;
        }

        // These relative candidates resolve against the working directory, so which one matches
        // depends on where the JVM was started.
        for (String candidate : Arrays.asList(
                "build/Build/Products/Release/RingsAUHost",
                "../build/Build/Products/Release/RingsAUHost",
                "apple/build/Build/Products/Release/RingsAUHost")) {
            Path p = Path.of(candidate);
            if (Files.isExecutable(p)) {
                return p.toAbsolutePath().normalize();
            }
        }

        throw new IOException("Could not locate the RingsAUHost executable. "
                + "Set the rings.auhost.executable system property to its absolute path, "
                + "or place it at Contents/MacOS/RingsAUHost inside the app bundle.");
    }

    /**
     * Walks up from this class's code source location looking for
     * {@code Contents/MacOS/RingsAUHost}.
     *
     * @return the bundled executable, or null if none is found
     */
    private static Path locateBundleBinary() {
        CodeSource source = AUHostManager.class.getProtectionDomain().getCodeSource();
        if (source == null || source.getLocation() == null) {
            return null;
        }

        Path current;
        try {
            current = Path.of(source.getLocation().toURI());
        } catch (URISyntaxException | IllegalArgumentException e) {
            return null;
        }

        // The walk continues up to the filesystem root, so the first Contents/MacOS/RingsAUHost
        // found in any ancestor is used.
        for (; current != null; current = current.getParent()) {
            Path candidate = current.resolve("Contents/MacOS/RingsAUHost");
            if (Files.isExecutable(candidate)) {
                return candidate;
            }
        }

        return null;
    }

    /**
     * Builds a unique socket path, inside the {@code rings.appgroup.container}
     * directory if that property is set, otherwise in a new temporary directory.
     */
    private static String resolveSocketPath() throws IOException {
        // The counter keeps paths unique among managers in one JVM that share the app-group
        // directory, for example auhost_1.sock and then auhost_2.sock.
        int id = INSTANCE_COUNTER.incrementAndGet();
        String appGroupContainer = System.getProperty("rings.appgroup.container");
        Path dir;
        if (appGroupContainer != null) {
            dir = Path.of(appGroupContainer);
        } else {
            // Each manager gets its own temporary directory when no container is set.
            dir = Files.createTempDirectory("rings_auhost");
        }
        return dir.resolve("auhost_" + id + ".sock").toString();
    }

    /**
     * Checks that a response has {@code "status": "ok"}, throwing
     * an IOException if the host returned an error.
     */
    private static void checkStatus(Map<String, Object> response) throws IOException {
        String status = (String) response.get("status");
        // A missing status counts as an error, as does any value other than "ok".
        if (!"ok".equals(status)) {
            String message = (String) response.getOrDefault("message", "Unknown error");
            throw new IOException("RingsAUHost error: " + message);
        }
    }
}
