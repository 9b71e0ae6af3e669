package com.galbenia.audio.auhost.pipeline;

import java.util.ArrayList;
import java.util.List;

import org.galbenia.audio.line.OutputLine;
import org.galbenia.music.arrange.AudioSceneContext;
import org.galbenia.music.midi.MidiNoteEvent;
import org.galbenia.music.pattern.PatternElement;

/**
 * An {@link AuditionMidiSource} that plays the NOTE events of one or more
 * {@link PatternElement}s, as produced by
 * {@link PatternElement#toMidiEvents(AudioSceneContext, boolean, double, int)}. Event ticks are
 * converted to frames at {@link OutputLine#sampleRate}; no frame number is taken from the caller.
 *
 * @see ScheduledNoteMidiSource
 */
public class PatternElementMidiSource extends ScheduledNoteMidiSource {

	/** The sample rate NOTE ticks are converted to frames through. */
	private final double sampleRate;

	/**
	 * Builds a source over the NOTE events of {@code element}'s
	 * {@link PatternElement#toMidiEvents(AudioSceneContext, boolean, double, int)}.
	 *
	 * @param element          the melodic pattern element to render.
	 * @param context          the context {@code toMidiEvents} resolves against.
	 * @param melodic          whether to emit real note pitches.
	 * @param offset           the pattern offset passed to {@code toMidiEvents}.
	 * @param instrument       the instrument passed to {@code toMidiEvents}.
	 */
	public PatternElementMidiSource(PatternElement element, AudioSceneContext context,
									boolean melodic, double offset, int instrument) {
		this(singletonElement(element), context, melodic, offset, instrument);
	}

	private static List<PatternElement> singletonElement(PatternElement element) {
		if (element == null) {
			throw new IllegalArgumentException("element must not be null");
		}
		return List.of(element);
	}

	/**
	 * Builds a source over the NOTE events of each element's
	 * {@link PatternElement#toMidiEvents(AudioSceneContext, boolean, double, int)}, in
	 * element order.
	 *
	 * @param elements   the pattern elements to render (must not contain {@code null}).
	 * @param context    the context {@code toMidiEvents} resolves against.
	 * @param melodic    whether to emit real note pitches.
	 * @param offset     the pattern offset passed to {@code toMidiEvents}.
	 * @param instrument the instrument passed to {@code toMidiEvents}.
	 */
	public PatternElementMidiSource(List<PatternElement> elements,
									AudioSceneContext context,
									boolean melodic, double offset, int instrument) {
		if (elements == null) {
			throw new IllegalArgumentException("elements must not be null");
		}
		if (context == null) {
			throw new IllegalArgumentException("context must not be null");
		}

		// The output sample rate is fixed at construction, so a later change to
		// OutputLine.sampleRate does not move the frames already computed.
		this.sampleRate = OutputLine.sampleRate;

		List<Note> notes = new ArrayList<>();
		for (PatternElement element : elements) {
			if (element == null) {
				throw new IllegalArgumentException("elements must not contain null entries");
			}
			for (MidiNoteEvent evt : element.toMidiEvents(context, melodic, offset, instrument)) {
				// Only NOTE events become notes; events of every other type are dropped.
				if (evt.getEventType() != MidiNoteEvent.EventType.NOTE) continue;
				// Onsets are not checked here, so a negative tick onset reaches the Note
				// constructor and is rejected there.
				long onset = ticksToFrames(evt.getOnset());
				// Durations are clamped to at least one frame, because a very short tick duration
				// can round to 0, which Note rejects.
				long duration = Math.max(1L, ticksToFrames(evt.getDuration()));
				notes.add(new Note(onset, duration, evt.getChannel(),
						evt.getPitch(), evt.getVelocity()));
			}
		}

		setNotes(notes);
	}

	/**
	 * Converts ticks to frames at this source's sample rate, treating 100 ticks as one second;
	 * rounds to the nearest frame.
	 */
	private long ticksToFrames(long ticks) {
		// At 44100 Hz, 50 ticks is 0.5 s, which gives 22050 frames. Math.round returns a long, and
		// half-way values round up.
		return Math.round(ticks * sampleRate / 100.0);
	}
}
