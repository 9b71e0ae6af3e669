/*
 * Wraps an AUMidiRecordingHost in a start/stop state machine that allows one capture at a time,
 * using synchronized methods and recordingPluginId as the guard. stop passes the host's recording
 * to CapturedPerformance, which turns it into notes once at the given timing. Those notes can then
 * be converted to pattern elements again and again through the shared converter, with different
 * choices each time.
 */
package com.galbenia.audio.auhost;

import com.galbenia.audio.ml.MidiToPatternConverter;

import java.io.IOException;
import java.util.List;
import java.util.Objects;

import org.galbenia.music.midi.MidiNoteEvent;
import org.galbenia.music.notes.NoteAudioChoice;
import org.galbenia.music.pattern.PatternElement;

/**
 * Lifecycle and conversion for capturing what an AU plugin played.
 *
 * <p>Capture is not automatic: the host records only between {@link #start} and {@link #stop}.</p>
 *
 * @see AUMidiRecordingHost
 * @see MidiToPatternConverter
 */
public class AUPerformanceCaptureCoordinator {

    /** The host capability this coordinates. */
    private final AUMidiRecordingHost host;

    /** Performance to patterns. */
    private final MidiToPatternConverter converter;

    /**
     * The plugin whose capture is active. Also the single-flight guard: one recording exists at a time.
     */
    private String recordingPluginId;

    /**
     * @param host The capability to capture from.
     */
    public AUPerformanceCaptureCoordinator(AUMidiRecordingHost host) {
        // Uses a newly constructed converter.
        this(host, new MidiToPatternConverter());
    }

    /**
     * @param host      The capability to capture from.
     * @param converter Performance to patterns.
     */
    public AUPerformanceCaptureCoordinator(AUMidiRecordingHost host, MidiToPatternConverter converter) {
        this.host = Objects.requireNonNull(host, "host");
        this.converter = Objects.requireNonNull(converter, "converter");
    }

    /**
     * Begin capturing.
     *
     * @param pluginId           The plugin to capture from.
     * @param connectMidiSources Whether MIDI sources are connected for the recording.
     * @return How faithfully the captured events will locate on the timeline.
     * @throws IllegalStateException if a capture is already in progress.
     * @throws IOException           if the host cannot begin the capture.
     */
    public synchronized AUMidiRecording.Clock start(String pluginId, boolean connectMidiSources)
            throws IOException {
        // The guard is checked before the host is called, so a second start never reaches the
        // host.
        if (recordingPluginId != null) {
            throw new IllegalStateException("Already recording plugin " + recordingPluginId);
        }
        // A null pluginId is rejected before the host is called.
        final AUMidiRecording.Clock clock =
                host.startMidiRecording(Objects.requireNonNull(pluginId, "pluginId"), connectMidiSources);
        // The state is set only after the host succeeds; if startMidiRecording throws, the
        // coordinator stays idle and start can be retried.
        recordingPluginId = pluginId;
        return clock;
    }

    /** @return Whether a capture is in progress. */
    public synchronized boolean isRecording() {
        return recordingPluginId != null;
    }

    /**
     * Stop the capture and place it on the given timing.
     *
     * @param timing The timing the capture is placed at.
     * @return The capture, ready to become patterns.
     * @throws IllegalStateException if no capture is in progress.
     * @throws IOException           if the host cannot complete the capture.
     */
    public synchronized CapturedPerformance stop(PerformanceTiming timing) throws IOException {
        if (recordingPluginId == null) {
            throw new IllegalStateException("Not recording");
        }
        // If the host throws here, recordingPluginId stays set, so isRecording stays true and stop
        // can be called again.
        final AUMidiRecording recording = host.stopMidiRecording(recordingPluginId);
        recordingPluginId = null;
        // The recording is tied to the timing passed in here, not to any timing known when start
        // was called.
        return new CapturedPerformance(recording, timing, converter);
    }

    /**
     * A finished capture. The notes are kept so they can be converted to pattern elements
     * more than once, with different choices.
     */
    public static final class CapturedPerformance {

        /** What the plugin emitted. */
        private final AUMidiRecording recording;

        /** The timing the capture is placed at. */
        private final PerformanceTiming timing;

        /** The notes {@link #recording} contains, at {@link #timing}. */
        private final List<MidiNoteEvent> notes;

        /** Conversion. */
        private final MidiToPatternConverter converter;

        /**
         * @param recording What the plugin emitted.
         * @param timing    The timing the capture is placed at.
         * @param converter Conversion.
         */
        CapturedPerformance(AUMidiRecording recording, PerformanceTiming timing,
                            MidiToPatternConverter converter) {
            this.recording = Objects.requireNonNull(recording, "recording");
            this.timing = Objects.requireNonNull(timing, "timing");
            // Notes are computed once, here, so later calls to measures and toPatternElements all
            // see the same list.
            this.notes = List.copyOf(recording.toNoteEvents(timing));
            this.converter = Objects.requireNonNull(converter, "converter");
        }

        /** @return What the plugin emitted. */
        public AUMidiRecording getRecording() {
            return recording;
        }

        /** @return The timing the capture is placed at. */
        public PerformanceTiming getTiming() {
            return timing;
        }

        /** @return The captured notes. */
        public List<MidiNoteEvent> getNotes() {
            return notes;
        }

        /**
         * How many measures the capture spans.
         *
         * @return The number of measures the capture spans.
         */
        public int measures() {
            // The tick is taken from the last note in sorted order, and an empty list counts as
            // onset 0.
            final long lastOnset = notes.isEmpty() ? 0 : notes.get(notes.size() - 1).getTick();
            // The end is at least lastOnset + 1, so a note starting on the final tick is still
            // covered; an empty capture of length 0 gives end 1.
            final long end = Math.max(recording.getLengthTicks(timing), lastOnset + 1);
            // The tick count is turned into whole measures by the timing.
            return timing.measuresCovering(end);
        }

        /**
         * The captured notes as pattern elements.
         *
         * @param choice  The note audio choice passed to the converter.
         * @param melodic Whether the conversion is melodic.
         * @return The pattern elements.
         */
        public List<PatternElement> toPatternElements(NoteAudioChoice choice, boolean melodic) {
            // The measure count is recomputed on each call, and the tick and beat grid comes from
            // the same timing the notes were placed at.
            return converter.convert(notes, choice, melodic, measures(),
                    timing.getTicksPerBeat(), timing.getBeatsPerMeasure());
        }
    }
}
