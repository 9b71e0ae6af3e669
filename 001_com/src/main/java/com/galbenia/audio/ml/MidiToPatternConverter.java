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
 * Converter from {@link MidiNoteEvent}s to {@link PatternElement}s.
 *
 * <h2>Mapping rules</h2>
 * <ul>
 *   <li>{@code position = tick / ticksPerMeasure}.</li>
 *   <li>{@code noteDuration = durationTicks / ticksPerMeasure} &mdash;
 *       fraction of one measure.</li>
 *   <li>A minimum duration of {@code 1 / (ticksPerMeasure)} is enforced so
 *       even very short hits produce a non-zero-length pulse.</li>
 *   <li>Events outside {@code [0, measuresTotal)} measures are skipped.</li>
 *   <li>The supplied {@link NoteAudioChoice} must have valid pattern notes,
 *       otherwise nothing is converted.</li>
 *   <li>For melodic conversion the MIDI pitch is recorded on the
 *       {@link PatternElement} as a {@link ScaleTraversalStrategy#CHORD}
 *       scale position; otherwise the scale position is {@code 0}.</li>
 * </ul>
 */
public final class MidiToPatternConverter {

	private static final Logger LOG = Logger.getLogger(MidiToPatternConverter.class.getName());

	/**
	 * Convert {@code events} into a {@code List<PatternElement>}.
	 *
	 * @param events         MIDI events (non-NOTE events are skipped)
	 * @param choice         backing audio choice (non-null)
	 * @param melodic        {@code true} for melodic voices; the
	 *                       MIDI pitch is preserved on the resulting
	 *                       elements as a {@link ScaleTraversalStrategy#CHORD}
	 *                       scale position
	 * @param measuresTotal  total number of measures the elements must
	 *                       fit within
	 * @param ticksPerBeat   MIDI tick density (e.g. 480)
	 * @param beatsPerMeasure beats per measure (e.g. 4)
	 * @return non-null list of {@link PatternElement}s
	 * @throws IllegalArgumentException if {@code choice} is null, or
	 *                                  {@code measuresTotal}, {@code ticksPerBeat}
	 *                                  or {@code beatsPerMeasure} is not positive
	 */
	public List<PatternElement> convert(List<MidiNoteEvent> events,
										NoteAudioChoice choice,
										boolean melodic,
										double measuresTotal,
										int ticksPerBeat,
										int beatsPerMeasure) {
		if (choice == null) {
			throw new IllegalArgumentException("choice must not be null");
		}
		if (measuresTotal <= 0.0) {
			throw new IllegalArgumentException("measuresTotal must be positive, got " + measuresTotal);
		}
		if (ticksPerBeat <= 0) {
			throw new IllegalArgumentException("ticksPerBeat must be positive, got " + ticksPerBeat);
		}
		if (beatsPerMeasure <= 0) {
			throw new IllegalArgumentException("beatsPerMeasure must be positive, got " + beatsPerMeasure);
		}
		// Empty input returns before the choice's pattern notes are read.
		if (events == null || events.isEmpty()) {
			return new ArrayList<>();
		}

		// A choice without valid pattern notes produces no elements.
		List<org.galbenia.music.notes.PatternNoteAudio> validNotes =
				choice.getValidPatternNotes();
		if (validNotes == null || validNotes.isEmpty()) {
			LOG.log(Level.FINE, "MidiToPatternConverter: 0 elements produced, "
							+ "{0} events skipped (empty choice)",
					events.size());
			return new ArrayList<>();
		}

		// Computed in double, so a large tick density cannot overflow; 480 * 4 = 1920 ticks per
		// measure.
		double ticksPerMeasure = (double) ticksPerBeat * (double) beatsPerMeasure;
		// One tick expressed in measures: 1 / 1920 with the defaults above.
		double minDuration = 1.0 / ticksPerMeasure;

		List<PatternElement> elements = new ArrayList<>(events.size());
		int skipped = 0;
		for (MidiNoteEvent event : events) {
			if (event == null || event.getEventType() != MidiNoteEvent.EventType.NOTE) {
				skipped++;
				continue;
			}
			// MIDI pitches 21-108 map to chromatic positions 0-87;
			// melodic events outside this range are dropped.
			int chromaticPosition = event.getPitch() - 21;
			if (melodic && (chromaticPosition < 0 || chromaticPosition > 87)) {
				skipped++;
				continue;
			}
			// At 1920 ticks per measure, tick 3840 is position 2.0, which must be below
			// measuresTotal.
			double position = (double) event.getTick() / ticksPerMeasure;
			if (position < 0.0 || position >= measuresTotal) {
				skipped++;
				continue;
			}
			double noteDuration =
					(double) event.getDurationTicks() / ticksPerMeasure;
			// Durations of zero or less become one tick, so no element has zero length.
			if (noteDuration < minDuration) {
				noteDuration = minDuration;
			}

			// Melodic positions are scaled to 0..1: pitch 60 gives 39 / 87 ≈ 0.448.
			List<Double> scalePos = melodic
					? List.of((double) chromaticPosition / 87.0)
					: List.of(0.0);

			PatternElement element = new PatternElement(
					choiceNote(), choiceNote(), position);
			element.setDurationStrategy(NoteDurationStrategy.FIXED);
			element.setNoteDurationSelection(noteDuration);
			element.setRepeatCount(1);
			// CHORD is set for non-melodic elements too; those get scale position 0.0.
			element.setScaleTraversalStrategy(ScaleTraversalStrategy.CHORD);
			element.setScalePosition(scalePos);
			elements.add(element);
		}
		// Logged only when something was dropped, at FINE level.
		if (skipped > 0) {
			LOG.log(Level.FINE,
					"MidiToPatternConverter: {0} elements produced, "
							+ "{1} events skipped",
					new Object[] { elements.size(), skipped });
		}
		return elements;
	}

	/** Build a {@link PatternNote} backed by a single fresh PatternNoteAudioChoice. */
	private static PatternNote choiceNote() {
		// A new note is built on every call, so no two elements share note objects.
		return new PatternNote(List.of(new PatternNoteAudioChoice(0.0)));
	}
}
