/*
 * Renders a chromatic range of notes from one AudioUnit instrument into a staging session.
 * runCapturePlan loads the plugin under a fresh instance id, optionally shows its editor and
 * begins a session. For each note it renders a temporary WAV through AuMidiDriver into a
 * WavCaptureSink, and it polls for cancellation and reports progress around each one. A failure on
 * one note is logged and counted, not thrown. The plugin is always unloaded, and the session
 * finalised, before the counts are returned. ScaleConfig holds the range, velocity and duration
 * and reads and writes them in Preferences.
 */
package com.galbenia.audio.auhost.ui;

import com.galbenia.audio.auhost.AUCaptureStaging;
import com.galbenia.audio.auhost.AUHostManager;
import com.galbenia.audio.auhost.AUPluginInfo;
import com.galbenia.audio.auhost.pipeline.AuMidiDriver;
import com.galbenia.audio.auhost.pipeline.ChromaticLoopMidiSource;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import java.util.prefs.Preferences;

import org.galbenia.audio.line.OutputLine;
import org.galbenia.audio.midi.MidiNotes;
import org.galbenia.audio.tone.KeyPosition;
import org.galbenia.studio.persistence.AudioLayerPitch;
import org.apache.commons.io.FileUtils;

/**
 * Captures a chromatic scale from an AudioUnit instrument: loads the plugin in the
 * AU host, renders each note of the configured range to a WAV, hands it to a
 * {@link WavCaptureSink} for the staging session, then unloads the plugin.
 */
public class AUScaleCaptureCoordinator {
    /**
     * Default range used when no config has been stored, given as MIDI note numbers.
     */
    public static final int DEFAULT_LOW_NOTE = 36;     // C2
    public static final int DEFAULT_HIGH_NOTE = 84;    // C6
    public static final int DEFAULT_VELOCITY = 100;
    public static final long DEFAULT_DURATION_MS = 1000L;
    public static final int MIN_NOTE = 0;
    public static final int MAX_NOTE = 127;

    public AUScaleCaptureCoordinator() {
    }

    /**
     * Captures the chromatic scale described by {@code cfg} from {@code plugin}
     * into a single staging session. Loads the plugin into the AU host process,
     * captures each note sequentially, unloads the plugin and finalises the
     * staging session.
     */
    public CaptureCounts runCapturePlan(AUHostManager manager,
                                        AUPluginInfo plugin,
                                        ScaleConfig cfg) throws IOException {
        // Runs without the editor, without progress reports and without cancellation.
        return runCapturePlan(manager, plugin, cfg, false, null, null);
    }

    /**
     * Captures the chromatic scale described by {@code cfg} from {@code plugin}
     * into a single staging session. Loads the plugin into the AU host process,
     * captures each note sequentially, unloads the plugin and finalises the
     * staging session.
     *
     * <p>{@code configureBeforeRender} raises the plugin's own editor once it has
     * loaded, before any note is rendered, and {@code cancellation} is polled
     * between notes so a long capture can be stopped. Each note is reported to
     * {@code progress} as it is attempted, whether or not it was stored.</p>
     *
     * @param configureBeforeRender raise the plugin's editor before rendering
     * @param progress notified before and after each note; may be null
     * @param cancellation polled before each note; may be null
     */
    public CaptureCounts runCapturePlan(AUHostManager manager,
                                        AUPluginInfo plugin,
                                        ScaleConfig cfg,
                                        boolean configureBeforeRender,
                                        CaptureProgressListener progress,
                                        BooleanSupplier cancellation) throws IOException {
        // The unique instance id is used for loading, the editor, every render and the final
        // unload.
        String pluginInstanceId = "capture_" + System.nanoTime();
        // The plugin is loaded before the staging session begins, so a failed load throws before
        // any session exists.
        manager.loadPlugin(plugin.getIdentifier(), pluginInstanceId);
        if (configureBeforeRender) {
            // If the editor cannot be shown, the plugin is unloaded and nothing
            // is captured.
            try {
                manager.showPluginUI(pluginInstanceId, plugin.getIdentifier());
            } catch (IOException e) {
                try {
                    manager.unloadPlugin(pluginInstanceId);
                } catch (IOException ignored) {
                    // Closing the host is the backstop if the unload fails.
                }
                throw e;
            }
        }
        // Inclusive range count: low 36 and high 84 give 49 notes. If high is below low, the loop
        // runs zero times but total, and so attempted, is still returned from this value.
        int total = cfg.high - cfg.low + 1;
        // The session begins only after the editor step succeeds, so an editor failure leaves no
        // session to finalise.
        AUCaptureStaging.StagingSession session = null;
        try {
            session = AUCaptureStaging.beginSession(plugin.getName());
        } finally {
            if (session == null) {
                try {
                    manager.unloadPlugin(pluginInstanceId);
                } catch (IOException ignored) {
                    // Closing the host is the backstop if the unload fails.
                }
            }
        }
        int captured = 0;
        int failures = 0;
        // Set to low - 1 so that a cancel before the first note yields an attempted count of 0.
        int lastAttempted = cfg.low - 1;
        boolean wasCancelled = false;
        try {
            for (int note = cfg.low; note <= cfg.high; note++) {
                // Cancellation is checked only between notes, so a note already rendering always
                // finishes.
                if (cancellation != null && cancellation.getAsBoolean()) {
                    wasCancelled = true;
                    break;
                }
                lastAttempted = note;

                // index is 1-based for display; the first report gives index - 1 as completed with
                // a status line, and the second gives index with a null status once the note is
                // done.
                int index = note - cfg.low + 1;
                reportProgress(progress, index - 1, total,
                        "Rendering " + MidiNotes.noteName(note) + " (" + index + " of " + total + ")");
                // Per-note failures come back as false, and only exceptions outside those caught
                // in renderAndStoreNote leave the loop early, still passing through finally.
                if (renderAndStoreNote(session, manager, plugin, pluginInstanceId, note, cfg)) {
                    captured++;
                } else {
                    failures++;
                }
                reportProgress(progress, index, total, null);
            }
        } finally {
            try {
                // The unload runs before finalisation and on every exit from the loop, including
                // cancellation and unexpected exceptions.
                manager.unloadPlugin(pluginInstanceId);
            } catch (IOException ignored) {
                // Closing the host is the backstop if the unload fails.
            }
            // A finalisation failure is logged rather than thrown, so the renders
            // that succeeded above are still reported.
            try {
                session.finalizeSession();
            } catch (IOException e) {
                System.err.println("[AUScaleCapture] Could not finalise staging session "
                        + session.getKey() + ": " + e.getMessage());
            }
        }
        // When cancelled, attempted counts up to the last note started: with low 36 and
        // cancellation before note 40, lastAttempted is 39, giving 4. Otherwise the full range is
        // reported.
        int attempted = wasCancelled ? Math.max(0, lastAttempted - cfg.low + 1) : total;
        return new CaptureCounts(session, captured, attempted, failures, wasCancelled);
    }

    private static void reportProgress(CaptureProgressListener progress,
                                       int completed, int total, String status) {
        if (progress != null) {
            progress.update(completed, total, status);
        }
    }

    /**
     * Receives capture progress as it happens so the UI can show which note is
     * being rendered. Implementations must marshal to the UI thread themselves.
     */
    @FunctionalInterface
    public interface CaptureProgressListener {
        void update(int completed, int total, String status);
    }

    private boolean renderAndStoreNote(AUCaptureStaging.StagingSession session,
                                       AUHostManager manager,
                                       AUPluginInfo plugin,
                                       String pluginInstanceId,
                                       int note,
                                       ScaleConfig cfg) {
        Path renderedFile;
        try {
            // Each note gets its own temporary file, deleted in finally once that note is done.
            renderedFile = Files.createTempFile("au_capture_", ".wav");
        } catch (IOException e) {
            System.err.println("[AUScaleCapture] Could not create temp file for note "
                    + MidiNotes.noteName(note) + ": " + e.getMessage());
            return false;
        }
        try {
            String sampleName = AUCaptureSupport.sampleName(plugin, note);
            // Milliseconds are converted to frames at the output sample rate; for example, 1000 ms
            // at 48000 Hz gives 48000 frames, and the floor of 1 keeps a zero duration from giving
            // an empty note.
            long durationFrames = Math.max(1L,
                    Math.round(cfg.durationMs * (OutputLine.sampleRate / 1000.0)));
            // Using the same note as both ends of the loop makes the source play only this note.
            ChromaticLoopMidiSource source = new ChromaticLoopMidiSource(
                    note, note, cfg.velocity, 0, durationFrames);
            KeyPosition<?> capturedPitch = AudioLayerPitch.midiToKeyPosition(note);
            WavCaptureSink sink = new WavCaptureSink(
                    manager,
                    pluginInstanceId,
                    session,
                    sampleName,
                    renderedFile.toFile(),
                    capturedPitch);
            AuMidiDriver driver = new AuMidiDriver(manager, pluginInstanceId);
            // The driver renders into the temporary file and hands the result to the sink, which
            // stores it in the session under sampleName with the captured pitch.
            driver.renderCapture(source, cfg.durationMs, renderedFile.toFile(), sink);
            return true;
        } catch (IOException | IllegalArgumentException e) {
            System.err.println("[AUScaleCapture] Capture failed for "
                    + MidiNotes.noteName(note) + ": " + e.getMessage());
            return false;
        } finally {
            // Runs whether or not the render succeeded, so the sink must have finished with the
            // file before renderCapture returns.
            FileUtils.deleteQuietly(renderedFile.toFile());
        }
    }

    /** Aggregated counters returned by the capture plan. */
    public static final class CaptureCounts {
        /**
         * The session is returned even if its finalisation failed, since that failure is only
         * logged.
         */
        public final AUCaptureStaging.StagingSession session;
        public final int captured;
        /** Notes actually attempted — less than the requested range if cancelled. */
        public final int attempted;
        public final int failures;
        public final boolean cancelled;

        CaptureCounts(AUCaptureStaging.StagingSession session,
                      int captured,
                      int attempted,
                      int failures,
                      boolean cancelled) {
            this.session = session;
            this.captured = captured;
            this.attempted = attempted;
            this.failures = failures;
            this.cancelled = cancelled;
        }
    }

    /** Scale capture settings, persisted in user preferences. */
    public static final class ScaleConfig {
        public final int low;
        public final int high;
        public final int velocity;
        public final int durationMs;

        public ScaleConfig(int low, int high, int velocity, int durationMs) {
            this.low = low;
            this.high = high;
            this.velocity = velocity;
            this.durationMs = durationMs;
        }

        /**
         * @return the persisted config, or null if none has been stored yet
         */
        public static ScaleConfig load(Preferences preferences) {
            // -1 marks an absent entry; any negative stored low is treated the same way and
            // returns null.
            int low = preferences.getInt("captureLow", -1);
            if (low < 0) return null;
            return new ScaleConfig(
                    low,
                    preferences.getInt("captureHigh", low),
                    preferences.getInt("captureVelocity", DEFAULT_VELOCITY),
                    preferences.getInt("captureDurationMs", (int) DEFAULT_DURATION_MS));
        }

        public void store(Preferences preferences) {
            // These keys must match the ones read in load, or stored settings would not be found.
            preferences.putInt("captureLow", low);
            preferences.putInt("captureHigh", high);
            preferences.putInt("captureVelocity", velocity);
            preferences.putInt("captureDurationMs", durationMs);
        }
    }
}
