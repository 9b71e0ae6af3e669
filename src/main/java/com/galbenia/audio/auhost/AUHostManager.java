/*
 * Drives a separate helper process over a Unix domain socket. The constructor finds the helper
 * binary and a unique socket path, starts the process, and then opens the primary connection that
 * almost every command uses. Each public method sends one command map, usually checks the reply
 * with requireOk, and turns reply fields into typed results. A static cache shared by the whole
 * JVM links showPluginUI and loadPlugin: state bytes read after a UI window closes are reapplied
 * the next time the same identifier is loaded. A second connection, opened lazily, carries hide_ui
 * while show_ui blocks the primary one; close sends shutdown, closes both connections and stops
 * the process.
 */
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
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.galbenia.audio.api.Audio;

/**
 * Manages communication with the {@code RingsAUHost} helper process.
 *
 * <p>This class spawns the {@code RingsAUHost} process, sends commands
 * over a Unix domain socket, and reads the replies.</p>
 *
 * <p>Each instance of AUHostManager spawns its own RingsAUHost
 * process with a separate socket, so multiple instances are safe to
 * run in the same JVM.</p>
 *
 * @see AUHostProcess for process lifecycle management
 * @see AUHostConnection for socket IPC
 */
public class AUHostManager implements Closeable, AUMidiRecordingHost {

    // ---- Instance counter ----

    /**
     * Atomic counter for generating unique socket paths.
     */
    private static final AtomicInteger INSTANCE_COUNTER = new AtomicInteger(0);

    /**
     * Process-wide cache of the last-known state blob for each plugin, keyed by
     * plugin identifier.
     *
     * <p>Populated when {@link #showPluginUI} closes (snapshot of current state after the UI
     * session ends) and consumed by {@link #loadPlugin} to restore user-set parameters and
     * presets. The cache is static so it survives process restarts within the same JVM session
     * and is shared across all {@code AUHostManager} instances that may load the same plugin.</p>
     *
     * <p>State is in-memory only — not persisted to disk. The scope is per-JVM-session:
     * {@link #clearPresetCache()} resets it.</p>
     */
    private static final ConcurrentMap<String, byte[]> PRESET_CACHE = new ConcurrentHashMap<>();

    // ---- Instance state ----

    /** The managed RingsAUHost process. */
    private final AUHostProcess process;

    /** The Unix domain socket path used by this instance. */
    private final String socketPath;

    /** The active connection to the RingsAUHost process. */
    private AUHostConnection connection;

    /**
     * Lazily opened second connection used for out-of-band commands while a
     * {@code show_ui} request is blocking on {@link #connection}, so that {@code hide_ui}
     * does not have to wait behind it.
     */
    private AUHostConnection controlConnection;

    /**
     * Spawn a new RingsAUHost process and open a connection.
     *
     * @throws IOException if the process cannot be started
     */
    public AUHostManager() throws IOException {
        // The executable is resolved first, so a missing binary throws IOException before any
        // process or socket path exists.
        String executable = resolveExecutable().toString();
        // The socket path is fixed before the process is built, because the process and the
        // connection below must be handed the same path.
        this.socketPath = resolveSocketPath();
        this.process = new AUHostProcess(executable, socketPath);
        // The connection is opened only after start() returns, on the same socketPath passed to
        // the process.
        this.process.start();
        try {
            this.connection = new AUHostConnection(socketPath);
        } catch (IOException e) {
            process.stop();
            throw e;
        }
    }

    /**
     * Clear the process-wide cache of AU plugin state blobs.
     *
     * <p>After this call no previously-cached state will be applied to newly loaded plugins.
     * Does not affect plugin instances that are currently loaded.</p>
     */
    public static void clearPresetCache() {
        // This affects only later loadPlugin calls, and the next showPluginUI that reads non-empty
        // state fills the cache again.
        PRESET_CACHE.clear();
    }

    /** Whether a state blob has been cached for the given plugin identifier. */
    public static boolean hasCachedPreset(String pluginIdentifier) {
        return PRESET_CACHE.containsKey(pluginIdentifier);
    }

    /**
     * List all AU plugins discovered by RingsAUHost.
     *
     * @return list of plugin info
     * @throws IOException if the request fails
     */
    public List<AUPluginInfo> listPlugins() throws IOException {
        // Map.of rejects null keys and values, so every command here throws NullPointerException
        // before sending if an argument is null.
        final AUHostReply response = connection.sendCommand(Map.of("cmd", "list_plugins"));
        // An error reply throws here, before the plugins field is read.
        response.requireOk();
        // getObjects returns an empty list when plugins is absent but throws if any element is not
        // an object; each object becomes one AUPluginInfo.
        return response.getObjects("plugins").stream()
                .map(AUPluginInfo::new)
                .collect(Collectors.toList());
    }

    /**
     * Load an AU plugin and assign it an instance ID.
     *
     * <p>After the plugin is instantiated, any previously cached state for this plugin
     * (from a prior UI session) is automatically applied.
     *
     * @param identifier plugin identifier (e.g. "Vendor:Name")
     * @param pluginId   unique instance ID for the new plugin
     * @throws IOException if the plugin cannot be loaded
     */
    public void loadPlugin(String identifier, String pluginId) throws IOException {
        final AUHostReply response = connection.sendCommand(
                Map.of("cmd", "load", "plugin", identifier, "id", pluginId));
        // A failed load throws here, so cached state is only applied to an instance the host
        // reported as loaded.
        response.requireOk();

        // Apply cached state so previously-set parameters and presets take effect immediately.
        final byte[] cached = PRESET_CACHE.get(identifier);
        if (cached != null) {
            try {
                // applyPreset base64-encodes the blob and sends it on the same primary connection
                // right after the load reply.
                applyPreset(pluginId, cached);
            } catch (IOException e) {
                // A rejected cached state is dropped so the load still succeeds with the
                // plugin's defaults and the same blob is not applied again.
                PRESET_CACHE.remove(identifier);
                // The exception is only logged here, so loadPlugin returns normally with the
                // plugin's default state.
                System.err.println("[AUHostManager] Cached preset rejected for "
                        + identifier + "; clearing cache entry: " + e.getMessage());
            }
        }
    }

    /**
     * Render a MIDI note through an AU plugin and save to WAV.
     *
     * @param pluginId   instance ID of the loaded plugin
     * @param note       MIDI note number (0-127)
     * @param velocity   MIDI velocity (1-127)
     * @param durationMs render duration in milliseconds
     * @param outputPath absolute path for the output WAV file
     * @return the number of frames rendered
     * @throws IOException if rendering fails
     */
    public long renderNote(String pluginId, int note, int velocity,
                           long durationMs, String outputPath) throws IOException {
        // All six fields are required by Map.of, so none of them can be null; outputPath is passed
        // through unchanged to the host.
        final AUHostReply response = connection.sendCommand(Map.of(
                "cmd", "render",
                "id", pluginId,
                "note", note,
                "velocity", velocity,
                "duration_ms", durationMs,
                "output", outputPath));
        response.requireOk();
        // When the reply has no numeric frames field, 0 is returned instead of an error.
        return response.getLong("frames", 0);
    }

    /**
     * Send a MIDI note-on to a plugin instance.
     *
     * @param pluginId instance ID of the loaded plugin
     * @param note     MIDI note number (0-127)
     * @param velocity MIDI velocity (1-127)
     * @throws IOException if sending fails
     */
    public void noteOn(String pluginId, int note, int velocity)
            throws IOException {
        // The reply is not passed to requireOk, so only an IOException thrown by sendCommand
        // itself reaches the caller.
        connection.sendCommand(Map.of(
                "cmd", "midi",
                "id", pluginId,
                "type", "note_on",
                "note", note,
                "velocity", velocity));
    }

    /**
     * Send a MIDI note-off to a plugin instance.
     *
     * @param pluginId instance ID of the loaded plugin
     * @param note     MIDI note number (0-127)
     * @throws IOException if sending fails
     */
    public void noteOff(String pluginId, int note) throws IOException {
        // A note-off is sent as the same midi command with type note_off and a fixed velocity of
        // 0.
        connection.sendCommand(Map.of(
                "cmd", "midi",
                "id", pluginId,
                "type", "note_off",
                "note", note,
                "velocity", 0));
    }

    /**
     * Start streaming mode for continuous audio output.
     *
     * <p>In streaming mode, RingsAUHost renders audio in chunks into a ring
     * buffer file. MIDI events for upcoming chunks can be injected via
     * {@link #scheduleMidi}.</p>
     *
     * @param pluginId  instance ID of the loaded plugin
     * @param ringPath  path to the ring buffer file
     * @param frames    total frames to process
     * @throws IOException if stream setup fails
     */
    public void startStream(String pluginId, String ringPath, long frames)
            throws IOException {
        // Starts the stream that later scheduleMidi and renderStream calls for the same pluginId
        // act on.
        final AUHostReply response = connection.sendCommand(Map.of(
                "cmd", "start_stream",
                "id", pluginId,
                "ring_path", ringPath,
                "frames", frames));
        response.requireOk();
    }

    /**
     * Schedule MIDI events for the stream.
     *
     * @param pluginId instance ID of the loaded plugin
     * @param events   MIDI events to schedule
     * @throws IOException if scheduling fails
     */
    public void scheduleMidi(String pluginId, List<AuStreamMidiEvent> events)
            throws IOException {
        // Each event is turned into a map by its own toJson; an empty list still sends a
        // schedule_midi command with an empty events array.
        final List<Map<String, Object>> eventJson = events.stream()
                .map(AuStreamMidiEvent::toJson)
                .collect(Collectors.toList());
        final AUHostReply response = connection.sendCommand(Map.of(
                "cmd", "schedule_midi",
                "id", pluginId,
                "events", eventJson));
        response.requireOk();
    }

    /**
     * Process one chunk of streaming audio.
     *
     * <p>RingsAUHost renders the requested number of frames and writes
     * them to the ring buffer file.</p>
     *
     * @param pluginId instance ID of the loaded plugin
     * @param frames   number of frames to process
     * @return the number of frames reported by the host
     * @throws IOException if rendering fails
     */
    public long renderStream(String pluginId, long frames) throws IOException {
        // Returns the frame count from the host's reply, or 0 when that field is missing or not
        // numeric.
        final AUHostReply response = connection.sendCommand(Map.of(
                "cmd", "render_stream",
                "id", pluginId,
                "frames", frames));
        response.requireOk();
        return response.getLong("frames", 0);
    }

    /**
     * Stop streaming mode and clean up stream resources.
     *
     * @param pluginId instance ID of the loaded plugin
     * @throws IOException if stop fails
     */
    public void stopStream(String pluginId) throws IOException {
        final AUHostReply response = connection.sendCommand(Map.of(
                "cmd", "stop_stream",
                "id", pluginId));
        response.requireOk();
    }


    // ---- MIDI performance capture ----

    @Override
    public AUMidiRecording.Clock startMidiRecording(String pluginId, boolean connectMidiSources)
            throws IOException {
        // connectMidiSources travels as a boolean in the midi_sources field.
        final AUHostReply response = connection.sendCommand(Map.of(
                "cmd", "record_midi_start",
                "id", pluginId,
                "midi_sources", connectMidiSources));
        response.requireOk();
        // Clock.of requires a clock field on the start reply, so an ok reply without a recognised
        // clock still throws IOException.
        return AUMidiRecording.Clock.of(response);
    }

    @Override
    public AUMidiRecording stopMidiRecording(String pluginId) throws IOException {
        // Capture ends on the same primary connection that started it.
        final AUHostReply response = connection.sendCommand(Map.of(
                "cmd", "record_midi_stop",
                "id", pluginId));
        response.requireOk();
        // fromResponse requires events, clock, sample_rate and length_samples in the reply;
        // dropped defaults to 0.
        return AUMidiRecording.fromResponse(response);
    }


    /**
     * Whether this host process can present plugin windows at all (an active WindowServer session).
     *
     * @return {@code true} if a WindowServer session is available
     * @throws IOException if the query fails
     */
    public boolean isWindowServerAvailable() throws IOException {
        // Lets a caller check for a window session before calling showPluginUI, which would
        // otherwise fail with NoWindowServerException.
        final AUHostReply response = connection.sendCommand(Map.of("cmd", "window_server"));
        response.requireOk();
        // A missing or non-boolean available field counts as false.
        return response.getBoolean("available");
    }

    /**
     * Unload a plugin instance from the RingsAUHost process.
     *
     * @param pluginId instance ID to unload
     * @throws IOException if unloading fails
     */
    public void unloadPlugin(String pluginId) throws IOException {
        // The reply is discarded without requireOk.
        connection.sendCommand(Map.of("cmd", "unload", "id", pluginId));
    }

    /**
     * Present the plugin's native UI.
     *
     * <p>This call blocks the Java caller until the host reports that the plugin window
     * has closed. After the window closes, the current plugin state is automatically
     * snapshotted and cached in-memory so it can be restored on the next
     * {@link #loadPlugin} call.</p>
     *
     * @param pluginInstanceId instance ID of the loaded plugin
     * @param pluginIdentifier plugin identifier string used to store the cached state
     * @throws IOException if showing the UI fails
     * @throws NoWindowServerException if this host process has no WindowServer session and so
     *         cannot present any window. Thrown before any window is presented.
     */
    public void showPluginUI(String pluginInstanceId, String pluginIdentifier) throws IOException {
        // The start time is used only for the elapsed-milliseconds diagnostic printed when the
        // reply arrives.
        final long t0 = System.nanoTime();
        System.err.println("[AU-UI-DIAG][java] showPluginUI: sending show_ui and BLOCKING on its response "
                + "(host waits on window-close semaphore unless it fails fast) instance=" + pluginInstanceId);
        // This call does not return until the host replies, which the javadoc ties to the window
        // closing; hidePluginUI avoids this connection for that reason.
        final AUHostReply response = connection.sendCommand(Map.of("cmd", "show_ui", "id", pluginInstanceId));
        System.err.println("[AU-UI-DIAG][java] showPluginUI: show_ui response received after "
                + ((System.nanoTime() - t0) / 1_000_000) + "ms instance=" + pluginInstanceId);
        // The typed error is checked before requireOk, because requireOk would throw a plain
        // IOException and the caller could no longer tell a missing window session apart from
        // other failures.
        if (response.hasError("no_window_server")) {
            final String message = response.getMessage("host has no window-server session");
            System.err.println("[AU-UI-DIAG][java] showPluginUI: host returned typed no_window_server -> "
                    + "throwing NoWindowServerException (fail-fast, no window presented) instance=" + pluginInstanceId);
            throw new NoWindowServerException("RingsAUHost cannot present AU UI: " + message);
        }
        response.requireOk();

        // After the window closes, snapshot the plugin's current state so it can be restored
        // on the next loadPlugin call for the same plugin identifier.
        try {
            // The state is read only after the UI session succeeded, so it reflects any changes
            // made in the window.
            final Audio.AudioUnitParameterState state = getParameterState(pluginInstanceId);
            final ByteString presetData = state.getPresetData();
            // Empty state bytes are not stored, so an earlier cache entry for this identifier
            // stays in place.
            if (!presetData.isEmpty()) {
                // Stored under the plugin identifier, so a later loadPlugin of any instance of
                // this plugin applies it.
                PRESET_CACHE.put(pluginIdentifier, presetData.toByteArray());
            }
        } catch (IOException snapshotEx) {
            // Snapshot failure is non-fatal: the UI session already completed successfully.
            System.err.println("[AUHostManager] Could not snapshot AU state after UI close for "
                    + pluginIdentifier + ": " + snapshotEx.getMessage());
        }
    }

    /**
     * Close a plugin's live native UI window from the engine.
     *
     * <p>Sends {@code hide_ui} for the given instance on a <strong>second,
     * dedicated</strong> connection ({@link #controlConnection}) rather than the primary one,
     * because the primary connection may be blocked on a pending {@code show_ui} reply.
     * The control connection is opened lazily and reused; {@link #close()} closes it.</p>
     *
     * @param pluginInstanceId instance ID of the plugin whose window to close
     * @throws IOException if the command fails
     */
    public void hidePluginUI(String pluginInstanceId) throws IOException {
        final long t0 = System.nanoTime();
        System.err.println("[AU-UI-DIAG][java] hidePluginUI: opening sibling control connection and "
                + "sending hide_ui (out-of-band, primary connection is blocked in show_ui) "
                + "instance=" + pluginInstanceId);
        // The control connection is reused across calls and never replaces the primary connection.
        final AUHostConnection control = openControlConnection();
        final AUHostReply response = control.sendCommand(Map.of("cmd", "hide_ui", "id", pluginInstanceId));
        System.err.println("[AU-UI-DIAG][java] hidePluginUI: hide_ui response received after "
                + ((System.nanoTime() - t0) / 1_000_000) + "ms instance=" + pluginInstanceId);
        // A failed hide_ui throws only after the diagnostic timing line has been printed.
        response.requireOk();
    }

    /**
     * Apply previously saved AU state to a plugin instance.
     *
     * <p>The data must have been obtained from {@link #getParameterState}
     * on a compatible plugin.</p>
     *
     * @param pluginInstanceId instance ID of the plugin
     * @param presetData       raw AU state bytes from getParameterState
     * @throws IOException if state application fails
     */
    public void applyPreset(String pluginInstanceId, byte[] presetData) throws IOException {
        // The bytes are sent as base64 text in preset_data_b64, the same field getParameterState
        // decodes; for example the bytes 1, 2, 3 become "AQID".
        final String b64 = Base64.getEncoder().encodeToString(presetData);
        final AUHostReply response = connection.sendCommand(
                Map.of("cmd", "apply_preset", "id", pluginInstanceId, "preset_data_b64", b64));
        response.requireOk();
    }

    /**
     * Open (lazily, once) the sibling connection used for out-of-band commands such as
     * {@link #hidePluginUI} that must not queue behind a pending {@code show_ui} on the primary
     * {@link #connection}.
     */
    private synchronized AUHostConnection openControlConnection() throws IOException {
        // The method is synchronized, so two concurrent hidePluginUI calls create at most one
        // control connection.
        if (controlConnection == null) {
            controlConnection = new AUHostConnection(socketPath);
        }
        return controlConnection;
    }

    /**
     * Read the current AU state of a plugin instance.
     *
     * @param pluginId instance ID of the plugin
     * @return the protobuf state including all parameter values and plugin identity
     * @throws IOException if reading state fails
     */
    public Audio.AudioUnitParameterState getParameterState(String pluginId) throws IOException {
        // Sent on the primary connection, so it runs in order with the other commands sent on that
        // connection.
        final AUHostReply response = connection.sendCommand(
                Map.of("cmd", "get_parameters", "id", pluginId));
        response.requireOk();

        // Protobuf setters reject null, so each optional string below is set only when the reply
        // carries it.
        final Audio.AudioUnitParameterState.Builder b = Audio.AudioUnitParameterState.newBuilder();

        final String componentDescription = response.getString("component_description", null);
        if (componentDescription != null) b.setComponentDescription(componentDescription);

        final String displayName = response.getString("display_name", null);
        if (displayName != null) b.setDisplayName(displayName);

        final String manufacturerName = response.getString("manufacturer_name", null);
        if (manufacturerName != null) b.setManufacturerName(manufacturerName);

        // Values are narrowed to float, and entries whose value is not a number are already
        // skipped by getNumbers.
        response.getNumbers("parameters").forEach((k, v) -> b.putParameters(k, v.floatValue()));

        final String presetB64 = response.getString("preset_data_b64", null);
        // An empty string is treated like an absent field, leaving presetData empty, which
        // showPluginUI then declines to cache.
        if (presetB64 != null && !presetB64.isEmpty()) {
            final byte[] bytes;
            try {
                // A decoding failure is rethrown as IOException so callers that catch IOException,
                // such as the snapshot in showPluginUI, also handle it.
                bytes = Base64.getDecoder().decode(presetB64);
            } catch (IllegalArgumentException bad) {
                throw new IOException(
                        "RingsAUHost returned malformed base64 for preset_data_b64: " + bad.getMessage(), bad);
            }
            // copyFrom puts the decoded bytes into an immutable ByteString.
            b.setPresetData(ByteString.copyFrom(bytes));
        }
        return b.build();
    }

    /**
     * Whether the managed RingsAUHost process is still running.
     *
     * @return true if the process is alive
     */
    public boolean isAlive() {
        return process.isAlive();
    }

    @Override
    public void close() throws IOException {
        try {
            // The shutdown command goes out before the socket is closed, on the connection the
            // host already has open.
            if (connection != null) {
                try {
                    connection.sendCommand(Map.of("cmd", "shutdown"));
                } finally {
                    connection.close();
                }
            }
        } catch (IOException e) {
            // Best effort cleanup
        } finally {
            // The finally block closes the control connection and stops the process even when
            // shutdown or close fails above.
            if (controlConnection != null) {
                try { controlConnection.close(); } catch (IOException ignored) { }
            }
            process.stop();
        }
    }

    // ---- Private helpers ----

    /**
     * Resolve the RingsAUHost executable to spawn.
     *
     * <p>An explicit {@code rings.auhost.executable} system property wins. Otherwise the host binary
     * is searched at {@code Contents/MacOS/RingsAUHost} in the ancestors of this class's code source,
     * and finally at a few build output paths relative to the working directory. There is no
     * {@code PATH} lookup.</p>
     *
     * @return a path to a runnable {@code RingsAUHost}
     * @throws IOException if no executable can be located
     */
    static Path resolveExecutable() throws IOException {
        // An explicit property takes precedence over every search below.
        final String explicit = System.getProperty("rings.auhost.executable");
        if (explicit != null) {
            final Path p = Path.of(explicit);
            if (Files.isExecutable(p)) return p;
            // When the property is set but does not point to an executable, this throws rather
            // than falling back to the other locations.
            throw new IOException("rings.auhost.executable is set to '" + explicit
                    + "' but no executable file exists there.");
        }

        // The bundle search runs before the working-directory candidates.
        final Path bundleBinary = locateBundleBinary();
        if (bundleBinary != null) return bundleBinary;

        // Development fallback: paths relative to the working directory.
        for (final String candidate : Arrays.asList(
                "build/Build/Products/Release/RingsAUHost",
                "../build/Build/Products/Release/RingsAUHost",
                "apple/build/Build/Products/Release/RingsAUHost")) {
            // Candidates are tried in list order and the first executable one wins; it is returned
            // as an absolute, normalized path.
            final Path p = Path.of(candidate);
            if (Files.isExecutable(p)) return p.toAbsolutePath().normalize();
        }

        // This is reached only when the property is unset and neither the bundle search nor the
        // relative candidates found an executable file.
        throw new IOException("Could not locate the RingsAUHost executable. Set the "
                + "rings.auhost.executable system property to its absolute path, or place it at "
                + "Contents/MacOS/RingsAUHost inside the app bundle.");
    }

    /**
     * Walk up from the location of this class's code source, looking for an ancestor directory whose
     * {@code Contents/MacOS/RingsAUHost} is an executable file.
     *
     * <p>Returns {@code null} when the code source or its location is unknown, when the location
     * cannot be turned into a path, or when no such ancestor exists.</p>
     */
    private static Path locateBundleBinary() {
        final CodeSource source = AUHostManager.class.getProtectionDomain().getCodeSource();
        // A missing code source or location returns null, so resolveExecutable moves on to its
        // relative-path candidates.
        if (source == null || source.getLocation() == null) return null;

        Path current;
        try {
            // toURI and Path.of(URI) can fail on unusual locations; those cases return null
            // instead of throwing.
            current = Path.of(source.getLocation().toURI());
        } catch (URISyntaxException | IllegalArgumentException e) {
            return null;
        }

        // For a location /A.app/Contents/Java/x.jar the loop checks x.jar, then Java, then
        // Contents, and then /A.app, where it finds /A.app/Contents/MacOS/RingsAUHost.
        while (current != null) {
            final Path candidate = current.resolve("Contents/MacOS/RingsAUHost");
            if (Files.isExecutable(candidate)) return candidate;
            // The walk ends after the root, whose parent is null.
            current = current.getParent();
        }
        return null;
    }

    /**
     * Generate a unique socket path for this instance.
     *
     * <p>When the {@code rings.appgroup.container} system property is set, the socket is placed
     * inside that directory. Otherwise, falls back to a new temporary directory.</p>
     */
    private static String resolveSocketPath() throws IOException {
        // The counter is static, so each manager in this JVM gets a new number, for example
        // auhost_1.sock and then auhost_2.sock in a shared container directory.
        int id = INSTANCE_COUNTER.incrementAndGet();
        String appGroupContainer = System.getProperty("rings.appgroup.container");
        Path dir;
        // With the property set, all instances share that directory and only the counter keeps
        // their file names apart.
        if (appGroupContainer != null) {
            dir = Path.of(appGroupContainer);
        } else {
            // Without the property, every instance gets its own new temporary directory.
            dir = Files.createTempDirectory("rings_auhost");
        }
        return dir.resolve("auhost_" + id + ".sock").toString();
    }
}
