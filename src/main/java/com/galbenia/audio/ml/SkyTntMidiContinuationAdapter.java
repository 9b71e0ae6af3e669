package com.galbenia.audio.ml;

import java.util.List;

import org.galbenia.music.midi.MidiNoteEvent;
import org.galbenia.studio.midi.SkyTntMidi;

/**
 * Adapter that exposes
 * {@link org.galbenia.studio.midi.SkyTntMidi} as a
 * {@link MidiContinuationModel}.
 *
 * @see MidiContinuationModel
 * @see org.galbenia.studio.midi.SkyTntMidi
 */
public class SkyTntMidiContinuationAdapter implements MidiContinuationModel {

	/** Underlying prompt-continuation generator. */
	private final SkyTntMidi model;

	/**
	 * @param model the prompt-continuation generator to wrap
	 * @throws IllegalArgumentException if {@code model} is null
	 */
	public SkyTntMidiContinuationAdapter(SkyTntMidi model) {
		// A null model fails here instead of on the first generate call.
		if (model == null) {
			throw new IllegalArgumentException("model must not be null");
		}
		this.model = model;
	}

	@Override
	public List<MidiNoteEvent> generate(List<MidiNoteEvent> promptEvents,
										int maxNewEvents,
										double temperature,
										double topP,
										int topK,
										int ticksPerBeat,
										int[] allowedTrackIds) {
		// The arguments are forwarded in the order received; allowedTrackIds reaches the model
		// unchanged.
		return model.generateFromEvents(
				promptEvents,
				maxNewEvents,
				temperature,
				topP,
				topK,
				ticksPerBeat,
				allowedTrackIds,
				true);
	}
}
