/*
 * One element of a pattern: at a position (in measures), notes for each voicing, repeated a number
 * of times at a fixed interval, playing one or more scale positions (all at once or in sequence)
 * for a length chosen by a duration strategy. Scale positions are in [0, 1) and select a step of
 * the scale in force when the element plays. An element may carry automation parameters.
 */
package org.galbenia.music.pattern;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.galbenia.audio.tone.KeyPosition;
import org.galbenia.collect.PackedCollection;
import org.galbenia.music.arrange.AudioSceneContext;
import org.galbenia.music.data.ChannelInfo;
import org.galbenia.music.midi.MidiNoteEvent;
import org.galbenia.music.notes.PatternNote;

/**
 * A note event of a pattern, with its repetitions.
 */
public class PatternElement {
	private Map<ChannelInfo.Voicing, PatternNote> notes;
	private double position;
	private NoteDurationStrategy durationStrategy;
	private double noteDurationSelection;
	private ScaleTraversalStrategy scaleTraversalStrategy;
	private List<Double> scalePositions;
	private PatternDirection direction;
	private int repeatCount;
	private double repeatDuration;
	private PackedCollection automationParameters;

	/**
	 * An element at position 0 with no notes, played once for the whole sound, at the first
	 * scale position.
	 */
	public PatternElement() {
		this(new HashMap<>(), 0.0);
	}

	/**
	 * @param main     the note of the main voicing
	 * @param wet      the note of the wet voicing
	 * @param position the position, in measures
	 */
	public PatternElement(PatternNote main, PatternNote wet, double position) {
		this(new HashMap<>(), position);
		notes.put(ChannelInfo.Voicing.MAIN, main);
		notes.put(ChannelInfo.Voicing.WET, wet);
	}

	/**
	 * @param notes    the notes by voicing
	 * @param position the position, in measures
	 */
	public PatternElement(Map<ChannelInfo.Voicing, PatternNote> notes, double position) {
		this.notes = notes;
		this.position = position;
		this.durationStrategy = NoteDurationStrategy.NONE;
		this.noteDurationSelection = 1.0;
		this.scaleTraversalStrategy = ScaleTraversalStrategy.CHORD;
		this.scalePositions = new ArrayList<>(List.of(0.0));
		this.direction = PatternDirection.UP;
		this.repeatCount = 1;
		this.repeatDuration = 1.0;
	}

	/** The notes by voicing. */
	public Map<ChannelInfo.Voicing, PatternNote> getNotes() { return notes; }
	/** The note of a voicing, or null. */
	public PatternNote getNote(ChannelInfo.Voicing voicing) { return notes.get(voicing); }
	/** Sets the note of a voicing. */
	public void setNote(ChannelInfo.Voicing voicing, PatternNote note) { notes.put(voicing, note); }
	/** The position of the first repetition, in measures. */
	public double getPosition() { return position; }
	/** Sets the position. */
	public void setPosition(double position) { this.position = position; }
	/** The duration strategy. */
	public NoteDurationStrategy getDurationStrategy() { return durationStrategy; }
	/** Sets the duration strategy. */
	public void setDurationStrategy(NoteDurationStrategy s) { this.durationStrategy = s; }
	/** The held length for the fixed strategies, in measures. */
	public double getNoteDurationSelection() { return noteDurationSelection; }
	/** Sets the held length, in measures. */
	public void setNoteDurationSelection(double d) { this.noteDurationSelection = d; }
	/** The scale traversal strategy. */
	public ScaleTraversalStrategy getScaleTraversalStrategy() { return scaleTraversalStrategy; }
	/** Sets the scale traversal strategy. */
	public void setScaleTraversalStrategy(ScaleTraversalStrategy s) { this.scaleTraversalStrategy = s; }
	/** The scale positions, each in [0, 1). */
	public List<Double> getScalePositions() { return scalePositions; }
	/** Sets the scale positions. */
	public void setScalePosition(List<Double> positions) { this.scalePositions = positions; }
	/** The order of a sequence. */
	public PatternDirection getDirection() { return direction; }
	/** Sets the order of a sequence. */
	public void setDirection(PatternDirection direction) { this.direction = direction; }
	/** How many times the element plays. */
	public int getRepeatCount() { return repeatCount; }
	/** Sets how many times the element plays. */
	public void setRepeatCount(int repeatCount) { this.repeatCount = repeatCount; }
	/** The interval between repetitions, in measures. */
	public double getRepeatDuration() { return repeatDuration; }
	/** Sets the interval between repetitions. */
	public void setRepeatDuration(double repeatDuration) { this.repeatDuration = repeatDuration; }
	/** The automation parameters, or null. */
	public PackedCollection getAutomationParameters() { return automationParameters; }
	/** Sets the automation parameters. */
	public void setAutomationParameters(PackedCollection p) { this.automationParameters = p; }

	/** The position of each repetition, in measures. */
	public List<Double> getPositions() {
		List<Double> positions = new ArrayList<>();
		for (int r = 0; r < repeatCount; r++) positions.add(position + r * repeatDuration);
		return positions;
	}

	/**
	 * The scale positions sounding at a repetition: all of them for a chord; for a sequence, the
	 * one at the repetition's index (in the element's direction), wrapping around.
	 */
	public List<Double> getScalePositions(int repetition) {
		if (scalePositions == null || scalePositions.isEmpty()) return Collections.emptyList();
		if (scaleTraversalStrategy != ScaleTraversalStrategy.SEQUENCE) return scalePositions;

		List<Double> order = new ArrayList<>(scalePositions);
		if (direction == PatternDirection.DOWN) Collections.reverse(order);
		return List.of(order.get(Math.floorMod(repetition, order.size())));
	}

	/**
	 * The held length of a note starting at a position, in measures: up to the next note without
	 * a duration strategy, the selection for FIXED, the smaller of the two for NO_OVERLAP.
	 *
	 * @param start the start of the note, in measures
	 * @param next  where the next note starts, in measures (may be infinite)
	 */
	public double getNoteDuration(double start, double next) {
		double untilNext = Math.max(0.0, next - start);
		if (durationStrategy == null || durationStrategy == NoteDurationStrategy.NONE) return untilNext;
		if (durationStrategy == NoteDurationStrategy.FIXED) return noteDurationSelection;
		return Math.min(noteDurationSelection, untilNext);
	}

	/** MIDI ticks per second of the events made by {@link #toMidiEvents}. */
	public static final int MIDI_TICKS_PER_SECOND = 100;

	/** The MIDI pitch of unpitched notes (middle C). */
	public static final int UNPITCHED_MIDI_NOTE = 60;

	/**
	 * The notes this element plays, as MIDI note events at {@link #MIDI_TICKS_PER_SECOND} ticks
	 * per second from the start of the scene. A melodic note takes the pitch of the key its scale
	 * position selects (MIDI note = key position + 21); an unpitched one plays middle C. Notes are
	 * held for their held length, or until the end of the scene without a next note.
	 *
	 * @param context    gives times and scales
	 * @param melodic    true to pitch notes by the scale
	 * @param offset     added to every position, in measures
	 * @param instrument the MIDI channel of the events
	 */
	public List<MidiNoteEvent> toMidiEvents(AudioSceneContext context, boolean melodic, double offset, int instrument) {
		List<MidiNoteEvent> events = new ArrayList<>();
		List<Double> positions = getPositions();
		for (int r = 0; r < positions.size(); r++) {
			double position = positions.get(r) + offset;
			double next = r + 1 < positions.size() ? positions.get(r + 1) + offset : context.getMeasures();
			double held = getNoteDuration(position, next);
			long tick = Math.round(context.getTimeForDuration().applyAsDouble(position) * MIDI_TICKS_PER_SECOND);
			long length = Math.round(context.getTimeForDuration().applyAsDouble(held) * MIDI_TICKS_PER_SECOND);

			for (double scalePosition : getScalePositions(r)) {
				int pitch = UNPITCHED_MIDI_NOTE;
				if (melodic) {
					KeyPosition<?> key = PatternFeatures.keyForScalePosition(
							context.getScaleForPosition().apply(position), scalePosition);
					if (key != null) pitch = key.position() + 21;
				}
				events.add(MidiNoteEvent.note(tick, 0, instrument, pitch, 100, Math.max(1, length)));
			}
		}
		return events;
	}

	@Override
	public boolean equals(Object o) {
		if (o == null || o.getClass() != getClass()) return false;
		PatternElement e = (PatternElement) o;
		return Double.compare(position, e.position) == 0
				&& durationStrategy == e.durationStrategy
				&& Double.compare(noteDurationSelection, e.noteDurationSelection) == 0
				&& scaleTraversalStrategy == e.scaleTraversalStrategy
				&& Objects.equals(scalePositions, e.scalePositions)
				&& direction == e.direction
				&& repeatCount == e.repeatCount
				&& Double.compare(repeatDuration, e.repeatDuration) == 0
				&& Objects.equals(notes, e.notes)
				&& sameCollection(automationParameters, e.automationParameters);
	}

	private static boolean sameCollection(PackedCollection a, PackedCollection b) {
		if (a == null || b == null) return a == b;
		return a.getShape().equals(b.getShape()) && Arrays.equals(a.toArray(), b.toArray());
	}

	@Override
	public int hashCode() {
		return Objects.hash(position, durationStrategy, scaleTraversalStrategy, scalePositions, repeatCount, notes);
	}

	@Override
	public String toString() {
		return "PatternElement[" + position + " x" + repeatCount + " " + scalePositions + "]";
	}
}
