/*
 * Holds the finished result of a MIDI capture. fromResponse decodes a record_midi_stop reply into
 * a clock, sample rate, capture length, drop count and event list, and the constructor checks and
 * copies them. Conversion is deferred: toNoteEvents pairs each note-on with the next note-on or
 * note-off for the same key and turns sample positions into ticks through whatever
 * PerformanceTiming the caller passes, so one recording can be placed at different timings. Clock,
 * which startMidiRecording also returns, says whether those sample positions are exact.
 */
package com.galbenia.audio.auhost;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.galbenia.music.midi.MidiNoteEvent;

/**
 * MIDI events an AU plugin emitted while {@code AUHostManager#startMidiRecording} captured outbound MIDI.
 *
 * <p>{@linkplain Clock How faithfully those events locate on the timeline depends on where they were
 * timestamped}; {@link #isSampleAccurate()} reports which guarantee applies.</p>
 *
 * <p>Only note-on and note-off events are turned into {@link MidiNoteEvent}s; other events are ignored
 * by {@link #toNoteEvents(PerformanceTiming)}.</p>
 *
 * @see AUHostManager#startMidiRecording
 * @see com.galbenia.audio.ml.MidiToPatternConverter
 */
public final class AUMidiRecording {

    /** The MIDI track id used for the produced notes. */
    private static final int TRACK = 0;

    /** How faithfully {@link #events} locate on the timeline. */
    public enum Clock {
        /**
         * Sample-accurate: {@code AuStreamMidiEvent#getSampleTime()} is a position in the rendered stream.
         */
        STREAM("stream"),

        /**
         * Host-clock: the sample times are estimates and are not sample-accurate.
         */
        HOST("host");

        /**
         * The same field name is read from both the start and the stop replies.
         */
        private static final String CLOCK = "clock";

        /** The protocol's clock name for this value. */
        private final String protocolName;

        Clock(String protocolName) {
            this.protocolName = protocolName;
        }

        /**
         * @return Whether event timing is sample-accurate.
         */
        public boolean isSampleAccurate() {
            // Only STREAM counts as sample-accurate; HOST and any future value do not.
            return this == STREAM;
        }

        /**
         * The clock named by a recording response. The field is required rather than defaulted: a recording
         * whose timeline quality is unstated is one the caller cannot safely use.
         *
         * @param reply The response to read.
         * @return The clock it names.
         * @throws IOException if the clock is missing or unrecognised.
         */
        static Clock of(AUHostReply reply) throws IOException {
            // requireString throws for a missing or non-string clock.
            final String name = reply.requireString(CLOCK);
            for (final Clock clock : values()) {
                // Matching is exact and case-sensitive, so "Stream" matches neither value.
                if (clock.protocolName.equals(name)) return clock;
            }
            // malformed quotes the full reply in the message.
            throw reply.malformed("unknown MIDI recording clock '" + name + "'");
        }
    }

    /** How faithfully {@link #events} locate on the timeline. */
    private final Clock clock;

    /** Engine sample rate the sample times refer to. */
    private final double sampleRate;

    /** Length of the capture, so a trailing held note is not lost. */
    private final long lengthSamples;

    /** Number of events the host dropped, so non-zero means the capture is incomplete. */
    private final long dropped;

    /** The captured events, oldest first. */
    private final List<AuStreamMidiEvent> events;

    /**
     * Create a recording.
     *
     * <p>The samples-per-tick scale is deliberately not held here: it is only meaningful relative to a
     * {@link PerformanceTiming}, and {@link #getLengthTicks(PerformanceTiming)} takes one, so a recording
     * never carries a scale its timing could disagree with.</p>
     *
     * @param clock         How faithfully the events locate on the timeline.
     * @param sampleRate    Engine sample rate the sample times refer to.
     * @param lengthSamples Length of the capture.
     * @param dropped       Number of events the host dropped.
     * @param events        The captured events, oldest first.
     */
    public AUMidiRecording(Clock clock, double sampleRate, long lengthSamples,
                           long dropped, List<AuStreamMidiEvent> events) {
        // The sample rate is checked before anything is assigned, because it is passed to every
        // ticksForSamples conversion.
        if (sampleRate <= 0.0) {
            throw new IllegalArgumentException("sampleRate must be positive, got " + sampleRate);
        }
        this.clock = Objects.requireNonNull(clock, "clock");
        this.sampleRate = sampleRate;
        // A negative length is clamped, so -5 becomes 0 and held notes then close at sample 0.
        this.lengthSamples = Math.max(0L, lengthSamples);
        // dropped is stored exactly as given, with no clamping.
        this.dropped = dropped;
        // List.copyOf makes an unmodifiable copy and throws NullPointerException for a null list
        // or a null element.
        this.events = List.copyOf(events);
    }

    /**
     * Decode a recording from the host's reply.
     *
     * @param response The {@code record_midi_stop} reply.
     * @return The decoded recording.
     * @throws IOException if the response is malformed.
     */
    static AUMidiRecording fromResponse(AUHostReply response) throws IOException {
        final List<AuStreamMidiEvent> parsed = new ArrayList<>();
        // requireObjects throws when events is missing, and each element becomes one
        // AuStreamMidiEvent.
        for (final AUHostReply event : response.requireObjects("events")) {
            parsed.add(new AuStreamMidiEvent(event));
        }
        // sample_rate and length_samples are required, dropped defaults to 0, and the constructor
        // then checks the rate.
        return new AUMidiRecording(
                Clock.of(response),
                response.requireNumber("sample_rate").doubleValue(),
                response.requireNumber("length_samples").longValue(),
                response.getLong("dropped", 0L),
                parsed);
    }

    /** @return How faithfully the events locate on the timeline. */
    public Clock getClock() {
        return clock;
    }

    /** @return Whether the sample times are trustworthy at sample precision. */
    public boolean isSampleAccurate() {
        return clock.isSampleAccurate();
    }

    /** @return The engine sample rate the sample times refer to. */
    public double getSampleRate() {
        return sampleRate;
    }

    /** @return The length of the capture in samples. */
    public long getLengthSamples() {
        return lengthSamples;
    }

    /** @return The number of events the host dropped, so non-zero means incomplete. */
    public long getDropped() {
        return dropped;
    }

    /** @return The captured events, oldest first. */
    public List<AuStreamMidiEvent> getEvents() {
        return events;
    }

    /**
     * The length of the capture in ticks.
     *
     * @param timing The timing to convert at.
     * @return The length of the capture in ticks.
     */
    public long getLengthTicks(PerformanceTiming timing) {
        // Uses the same conversion as the note times, so the length and the notes agree at any
        // timing.
        return ticks(lengthSamples, timing);
    }

    /**
     * The capture as notes.
     *
     * <p>A note that never received its note-off ends at the end of the capture, so it still converts
     * to a note rather than being dropped for lack of a length.</p>
     *
     * @param timing The timing to convert at.
     * @return The captured notes, sorted.
     */
    public List<MidiNoteEvent> toNoteEvents(PerformanceTiming timing) {
        Objects.requireNonNull(timing, "timing");
        // Keyed by note key, so each key has at most one open note at a time.
        final Map<Integer, AuStreamMidiEvent> held = new HashMap<>();
        final List<MidiNoteEvent> notes = new ArrayList<>();

        for (final AuStreamMidiEvent event : events) {
            // Events that are neither note-on nor note-off are skipped without affecting held
            // notes.
            if (!event.isNoteOn() && !event.isNoteOff()) continue;

            final int key = event.getNoteKey();
            // Any note-on or note-off closes the open note for its key; for key 60 with on at 0,
            // on at 100 and off at 300, this gives notes 0–100 and 100–300.
            final AuStreamMidiEvent open = held.remove(key);
            if (open != null) notes.add(note(open, event.getSampleTime(), timing));
            // A note-off with nothing held produces nothing, and only a note-on opens a new note.
            if (event.isNoteOn()) held.put(key, event);
        }

        // A note still held when the capture ends is closed at the end of the capture rather than dropped.
        for (final AuStreamMidiEvent open : held.values()) {
            // Held notes come out in HashMap order, and the sort below makes the result
            // independent of that order.
            notes.add(note(open, lengthSamples, timing));
        }

        // A null comparator sorts by MidiNoteEvent's natural ordering.
        notes.sort(null);
        return notes;
    }

    /**
     * One note, from its onset to {@code endSample}.
     *
     * @param onset     The note-on that started it.
     * @param endSample The sample time at which it ends.
     * @param timing    The timing to convert at.
     * @return The note.
     */
    private MidiNoteEvent note(AuStreamMidiEvent onset, long endSample, PerformanceTiming timing) {
        final long startTick = ticks(onset.getSampleTime(), timing);
        // An end before the onset is raised to the onset; for example, a capture length of 500
        // with an onset at 800 gives an end of 800.
        final long endTick = ticks(Math.max(endSample, onset.getSampleTime()), timing);
        // Velocity comes from data2 of the onset, and duration is at least 1 tick, so an onset and
        // end on the same tick still give a note 1 tick long.
        return MidiNoteEvent.note(startTick, TRACK, onset.getChannel(), onset.getData1(), onset.getData2(),
                Math.max(1L, endTick - startTick));
    }

    /**
     * One sample position as a tick.
     *
     * @param sample The sample position.
     * @param timing The timing to convert with.
     * @return The tick.
     */
    private long ticks(long sample, PerformanceTiming timing) {
        // Every sample-to-tick conversion in this class goes through here with the recording's own
        // sample rate.
        return timing.ticksForSamples(sample, sampleRate);
    }
}
