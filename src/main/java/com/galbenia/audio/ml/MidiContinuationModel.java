package com.galbenia.audio.ml;

import java.util.List;

import org.galbenia.music.midi.MidiNoteEvent;

/**
 * Pluggable substrate behind SkyTNT's MIDI continuation generation.
 *
 * <p>Implementations accept a list of prompt {@link MidiNoteEvent}s and return
 * new {@link MidiNoteEvent}s sampled from the model.  This interface allows
 * the accompaniment generator to run with any backend, including a no-op one.</p>
 */
@FunctionalInterface
public interface MidiContinuationModel {

	/**
	 * Generate up to {@code maxNewEvents} new events conditioned on {@code promptEvents}.
	 *
	 * @param promptEvents prompt events (may be empty)
	 * @param maxNewEvents cap on generated events
	 * @param temperature  sampling temperature
	 * @param topP         nucleus-sampling cutoff
	 * @param topK         top-K cutoff
	 * @param ticksPerBeat tick density for the returned events
	 * @param allowedPitchClasses optional constraint on the generated pitch classes
	 *                            (may be null)
	 * @return list of new events (possibly empty)
	 */
	List<MidiNoteEvent> generate(List<MidiNoteEvent> promptEvents,
								 int maxNewEvents,
								 double temperature,
								 double topP,
								 int topK,
								 int ticksPerBeat,
								 int[] allowedPitchClasses);
}
