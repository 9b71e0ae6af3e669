/*
 * Turns timed MIDI note events into pattern elements placed in measures, for use with a note audio
 * choice. The public convert method checks its arguments, returns early on empty input, then maps
 * each note's tick, length and pitch to a position, a fixed duration and a scale position. Events
 * it cannot place are counted and only logged. isMelodicPitch sets the melodic range, and
 * choiceNote builds the note slots each element carries.
 */
package com.galbenia.audio.ml;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.galbenia.music.midi.MidiNoteEvent;
import org.galbenia.music.notes.NoteAudioChoice;
import org.galbenia.music.notes.PatternNote;
import org.galbenia.music.notes.PatternNoteAudio;
import org.galbenia.music.notes.PatternNoteAudioChoice;
import org.galbenia.music.pattern.NoteDurationStrategy;
import org.galbenia.music.pattern.PatternElement;
import org.galbenia.music.pattern.ScaleTraversalStrategy;

/**
 * Converts parsed {@link MidiNoteEvent}s into a list of {@link PatternElement}s.
 *
 * <p>This is a pure conversion helper: it builds no audio and mutates nothing.</p>
 *
 * <p>A MIDI file may contain notes at any of the 128 pitches; for melodic
 * conversion only pitches between {@link #LOWEST_MELODIC_PITCH} and
 * {@link #HIGHEST_MELODIC_PITCH} are kept, and the rest are skipped.</p>
 */
public final class MidiToPatternConverter {

    /** Lowest MIDI note number representable by the chromatic position channel. */
    public static final int LOWEST_MELODIC_PITCH = 21;

    /** Highest MIDI note number representable by the chromatic position channel. */
    public static final int HIGHEST_MELODIC_PITCH = 108;

    /**
     * Used only at FINE level, to report how many events were skipped or why nothing was produced.
     */
    private static final Logger LOG = Logger.getLogger(MidiToPatternConverter.class.getName());

    /**
     * Converts a sequence of note events into a pattern element list.
     *
     * <p>For each note event:</p>
     * <ul>
     *   <li>Null events and events that are not notes are skipped</li>
     *   <li>When melodic, pitches outside 21-108 (A0-C8) are skipped, and the
     *       rest get the scale position {@code (pitch - 21) / 87.0}; otherwise
     *       every note gets the scale position {@code 0.0}</li>
     *   <li>The position in measures is
     *       {@code tick / (ticksPerBeat * beatsPerMeasure)}; events before
     *       zero or at or after {@code measuresTotal} are skipped</li>
     *   <li>The duration in measures is at least one tick</li>
     * </ul>
     *
     * <p>An empty list is returned when there are no events or when
     * {@code choice} has no valid pattern notes.</p>
     *
     * @param events          Note event list (may be null/empty)
     * @param choice          Audio choice whose valid notes must be non-empty
     * @param melodic         True if the notes carry pitch as a scale position
     * @param measuresTotal   Total duration of the output sequence in measures
     * @param ticksPerBeat    MIDI ticks per quarter-note beat (PPQ)
     * @param beatsPerMeasure Beats per measure (e.g. 4)
     * @return                List of configured {@link PatternElement}s
     * @throws IllegalArgumentException if {@code choice} is null or a numeric
     *                                  argument is not positive
     */
    public List<PatternElement> convert(List<MidiNoteEvent> events, NoteAudioChoice choice, boolean melodic, double measuresTotal,
                                                      int ticksPerBeat, int beatsPerMeasure) {
        // All arguments are checked before the empty-events shortcut, so bad arguments throw even
        // when there are no events to convert.
        if (choice == null) {
            throw new IllegalArgumentException("choice must not be null");
        }

        if (measuresTotal <= 0.0) {
            throw new IllegalArgumentException(
                    "measuresTotal must be positive, got " + measuresTotal);
        }

        if (ticksPerBeat <= 0) {
            throw new IllegalArgumentException(
                    "ticksPerBeat must be positive, got " + ticksPerBeat);
        }

        if (beatsPerMeasure <= 0) {
            throw new IllegalArgumentException(
                    "beatsPerMeasure must be positive, got " + beatsPerMeasure);
        }

        // Each early return gives a new mutable list, never a shared empty one.
        if (events == null || events.isEmpty()) {
            return new ArrayList<>();
        }

        // The choice is only checked here for valid notes; the elements built below never
        // reference it.
        List<PatternNoteAudio> validNotes = choice.getValidPatternNotes();
        if (validNotes == null || validNotes.isEmpty()) {
            LOG.log(Level.FINE, "MidiToPatternConverter: 0 elements produced, {0} events skipped (empty choice)",
                    events.size());
            return new ArrayList<>();
        }

        // The product is taken in double, so a large PPQ times beats cannot overflow int; for
        // example 480 ticks per beat and 4 beats give 1920 ticks per measure.
        final double ticksPerMeasure = ticksPerBeat * (double) beatsPerMeasure;
        // One tick expressed in measures, for example 1 / 1920 with 480 PPQ in 4/4.
        final double minDuration = 1.0 / ticksPerMeasure;

        List<PatternElement> elements = new ArrayList<>(events.size());
        int skipped = 0;

        for (MidiNoteEvent event : events) {
            if (event == null || event.getEventType() != MidiNoteEvent.EventType.NOTE) {
                skipped++;
                continue;
            }

            // The offset is computed for every note, but it is only used as a scale position when
            // melodic, so out-of-range values for non-melodic notes do no harm.
            int idx = event.getPitch() - LOWEST_MELODIC_PITCH;
            if (melodic && !isMelodicPitch(event.getPitch())) {
                skipped++;
                continue;
            }

            // The melodic range spans 87 semitones, so pitch 21 maps to 0.0, pitch 108 to 1.0, and
            // pitch 60 to 39 / 87, about 0.448.
            double scaleTraversalLevel = idx / 87.0;
            
            // Compute time position (in measures)
            double tickPosition = (double) event.getTick();
            // For example tick 960 at 480 PPQ in 4/4 gives 960 / 1920 = 0.5 measures.
            double position = tickPosition / ticksPerMeasure;

            // Skip events outside the output range
            if (position < 0.0 || position >= measuresTotal) {
                // measuresTotal is exclusive, so a note starting exactly at the end of the output
                // is dropped.
                skipped++;
                continue;
            }

            // Compute note duration (in measures)
            double noteDuration = (double) event.getDurationTicks() / ticksPerMeasure;

            // Floor minimum duration
            if (noteDuration < minDuration) {
                // Zero or negative lengths, as well as sub-tick ones, become exactly one tick, so
                // every element keeps a positive duration.
                noteDuration = minDuration;
            }

            // Non-melodic notes all get the same scale position
            List<Double> scalePos = melodic ? List.of(scaleTraversalLevel) : List.of(0.0);

            // choiceNote is called twice, so the two note slots of the element are separate
            // PatternNote instances rather than one shared object.
            PatternElement element = new PatternElement(choiceNote(), choiceNote(), position);
            element.setDurationStrategy(NoteDurationStrategy.FIXED);
            element.setNoteDurationSelection(noteDuration);
            element.setRepeatCount(1);
            element.setScaleTraversalStrategy(ScaleTraversalStrategy.CHORD);
            element.setScalePosition(scalePos);
            elements.add(element);
        }

        // Nothing is logged when every event produced an element.
        if (skipped > 0) {
            LOG.log(Level.FINE, "MidiToPatternConverter: {0} elements produced, {1} events skipped",
                    new Object[]{elements.size(), skipped});
        }

        return elements;
    }

    /**
     * Returns {@code true} when {@code midiPitch} falls inside the melodic
     * range {@link #LOWEST_MELODIC_PITCH} to {@link #HIGHEST_MELODIC_PITCH}.
     */
    public static boolean isMelodicPitch(int midiPitch) {
        // Both ends are inclusive, so 21 and 108 are both melodic.
        return midiPitch >= LOWEST_MELODIC_PITCH && midiPitch <= HIGHEST_MELODIC_PITCH;
    }

    /**
     * Creates a pattern note with a single audio choice at position {@code 0.0}.
     */
    private static PatternNote choiceNote() {
        // A new note is built on each call, with one audio choice fixed at position 0.0.
        return new PatternNote(List.of(new PatternNoteAudioChoice(0.0)));
    }
}
