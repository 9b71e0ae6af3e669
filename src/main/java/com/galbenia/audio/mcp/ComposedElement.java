package com.galbenia.audio.mcp;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.galbenia.audio.tone.KeyboardTuning;
import org.galbenia.music.data.ChannelInfo;
import org.galbenia.music.notes.PatternNote;
import org.galbenia.music.notes.PatternNoteAudio;
import org.galbenia.music.notes.PatternNoteAudioChoice;
import org.galbenia.music.notes.PatternNoteLayer;
import org.galbenia.music.pattern.PatternElement;

/**
 * A single element of a {@link ComposedPattern} with its request-level
 * preconditions checked when it is rendered.
 *
 * @see ComposedPattern
 */
public class ComposedElement {
	private final PatternElement element;
	private final String name;

	/**
	 * Filled by choices() on first use, then kept as an unmodifiable copy.
	 */
	private List<Double> choices;

	/**
	 * @param index the zero-based position of the element in the request, used for naming
	 * @param element the parsed pattern element
	 */
	public ComposedElement(int index, PatternElement element) {
		this.element = element;
		// The index is shown one-based, so the first element reads "Element 1" in every message.
		this.name = "Element " + (index + 1) + " (position " + element.getPosition() + ")";
	}

	/**
	 * The last measure at which the element plays any of its notes, counting
	 * repeats.
	 */
	public double lastOnset() {
		// Repeats add nothing below a count of 2. Example: position 2.0 with 4 repeats every 0.5
		// measures gives 2.0 + 3 × 0.5 = 3.5.
		return element.getPosition() +
				Math.max(0, element.getRepeatCount() - 1) * element.getRepeatDuration();
	}

	/**
	 * Checks every request-level precondition of the element, as a
	 * rule-specific error naming what is wrong.
	 *
	 * @param melodic true if the request is melodic, so scale positions must
	 *                be between 0.0 and 1.0
	 * @param measures the number of measures that will be rendered
	 * @throws PatternRequestException if the element cannot be rendered
	 */
	public void validate(boolean melodic, int measures) {
		if (element.getPosition() < 0.0) {
			throw new PatternRequestException(name + " starts before the pattern; positions are measures from 0");
		}

		// The repeat checks come before the end check. A non-positive interval would pull
		// lastOnset down to the position or earlier and let it pass.
		if (element.getRepeatCount() < 1) {
			throw new PatternRequestException(name + " has repeat count " + element.getRepeatCount() + "; it must be at least 1");
		}

		if (element.getRepeatCount() > 1 && element.getRepeatDuration() <= 0.0) {
			throw new PatternRequestException(name + " repeats every " + element.getRepeatDuration() +
					" measures; the interval must be greater than 0");
		}

		double lastOnset = lastOnset();
		// An onset equal to the measure count is rejected. With 4 measures the last onset must be
		// below 4.0, e.g. 3.75.
		if (lastOnset >= measures) {
			throw new PatternRequestException(name + " plays at measure " + lastOnset +
					", past the end of the " + measures + " rendered measures; " +
					"raise 'measures' or move the element");
		}

		// This is checked before choices(). Otherwise a missing MAIN note would surface as the
		// less specific "delegate none" error.
		if (element.getNote(ChannelInfo.Voicing.MAIN) == null) {
			throw new PatternRequestException(name + " has no MAIN note, so it would play nothing; " +
					"add a note block such as 'note MAIN { choices [0.0] }'");
		}

		// choices() also throws for a missing delegate, an unsupported audio type or an
		// out-of-range aggregation, so those errors surface here.
		if (choices().isEmpty()) {
			throw new PatternRequestException(name + " has a note with no sounds; " +
					"give it at least one choice, e.g. 'choices [0.0]'");
		}

		if (element.getDurationStrategy() == null) {
			throw new PatternRequestException(name + " has duration strategy none; " +
					"use NONE, FIXED or NO_OVERLAP");
		}

		if (element.getScaleTraversalStrategy() == null) {
			throw new PatternRequestException(name + " has scale strategy none; use CHORD or SEQUENCE");
		}

		if (element.getScalePositions().isEmpty()) {
			throw new PatternRequestException(name + " has no scale positions; give at least one, " +
					"e.g. 'scale CHORD [0.0]'");
		}

		if (melodic) {
			element.getScalePositions().forEach(p -> {
				// The negated form rejects NaN as well as values outside the range.
				if (!(p >= 0.0 && p <= 1.0)) {
					throw new PatternRequestException(name + " has scale position " + p +
							"; melodic scale positions must be between 0.0 and 1.0");
				}
			});
		}
	}

	/**
	 * Warnings about content that is accepted but will not all be rendered.
	 */
	public List<String> warnings(boolean melodic) {
		List<String> warnings = new ArrayList<>();

		// Null notes in the map produce no warning.
		element.getNotes().forEach((voicing, note) -> {
			if (voicing != ChannelInfo.Voicing.MAIN && note != null) {
				warnings.add(name + ": the " + voicing + " note is ignored; only MAIN notes are rendered");
			}
		});

		if (!melodic && element.getScalePositions().size() > 1) {
			warnings.add(name + ": percussive rendering plays one note per onset, " +
					"so only the first scale position is used");
		}

		return warnings;
	}

	/**
	 * A one line description of the element, for the render result.
	 */
	public String describe(PatternInstrument instrument) {
		List<String> sounds = choices().stream()
				.map(c -> instrument.soundFor(c, name))
				.toList();
		return name + describeRepeats() + ": " + String.join(" + ", sounds);
	}

	/**
	 * Applies the request's keyboard tuning to every note of the element.
	 */
	public void setTuning(KeyboardTuning tuning) {
		// Every non-null note is tuned, including voicings that are never rendered.
		element.getNotes().values().stream()
				.filter(Objects::nonNull)
				.forEach(n -> n.setTuning(tuning));
	}

	/**
	 * Every sound choice the element's MAIN note can draw, flattened out of
	 * the delegate tree.
	 */
	private List<Double> choices() {
		if (choices == null) {
			List<Double> collected = new ArrayList<>();
			collectChoices(element.getNote(ChannelInfo.Voicing.MAIN), collected);
			// Computed once. Later changes to the element's notes are not seen.
			choices = List.copyOf(collected);
		}

		return choices;
	}

	/**
	 * Walks a delegate tree collecting {@link PatternNoteAudioChoice}
	 * selections.
	 */
	private void collectChoices(PatternNoteAudio audio, List<Double> choices) {
		// This applies at any depth, including a missing MAIN note passed in directly.
		if (audio == null) {
			throw new PatternRequestException(name + " has a note or layer with no sound (delegate none); " +
					"give it one, e.g. 'delegate { choice 0.0 }'");
		} else if (audio instanceof PatternNoteAudioChoice) {
			choices.add(((PatternNoteAudioChoice) audio).getNoteAudioSelection());
		} else if (audio instanceof PatternNote) {
			PatternNote note = (PatternNote) audio;
			if (note.getLayers() != null) {
				// The range is half-open, [0.0, 1.0). The negated comparisons also reject NaN.
				if (!(note.getAggregationChoice() >= 0.0) || !(note.getAggregationChoice() < 1.0)) {
					throw new PatternRequestException(name + " has aggregation " + note.getAggregationChoice() +
							"; it must be at least 0.0 and less than 1.0");
				}

				// The aggregation is checked before recursing, so it is reported even if a layer
				// also lacks a delegate.
				note.getLayers().forEach(l -> collectChoices(l, choices));
			} else {
				// A note without layers takes its choices from its single delegate.
				collectChoices(note.getDelegate(), choices);
			}
		} else if (audio instanceof PatternNoteLayer) {
			collectChoices(((PatternNoteLayer) audio).getDelegate(), choices);
		} else {
			throw new PatternRequestException(name + " uses note audio of type " +
					audio.getClass().getSimpleName() + ", which cannot be rendered here");
		}
	}

	private String describeRepeats() {
		// A single play gets no suffix. Count 3 every 0.5 gives " x3 every 0.5".
		return element.getRepeatCount() == 1 ? "" :
				" x" + element.getRepeatCount() + " every " + element.getRepeatDuration();
	}
}
