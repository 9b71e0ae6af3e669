/*
 * A note audio played backwards: the frames of another note audio, at the same key, in reverse
 * order. Tree note sources offer these when reverse playback is on.
 */
package org.galbenia.music.notes;

import io.galbenia.relation.Producer;

import java.util.Objects;

import org.galbenia.audio.notes.NoteAudio;
import org.galbenia.audio.tone.KeyPosition;
import org.galbenia.audio.tone.KeyboardTuning;
import org.galbenia.collect.PackedCollection;

/**
 * A {@link NoteAudio} that reverses another.
 */
public class ReversedNoteAudio implements NoteAudio {
	private final NoteAudio forward;

	/**
	 * @param forward the audio to reverse
	 */
	public ReversedNoteAudio(NoteAudio forward) {
		this.forward = Objects.requireNonNull(forward, "forward");
	}

	/** The audio reversed. */
	public NoteAudio getForward() { return forward; }

	@Override
	public void setTuning(KeyboardTuning tuning) { forward.setTuning(tuning); }

	@Override
	public int getSampleRate(KeyPosition<?> target) { return forward.getSampleRate(target); }

	@Override
	public double getDuration(KeyPosition<?> target) { return forward.getDuration(target); }

	@Override
	public Producer<PackedCollection> getAudio(KeyPosition<?> target, int channel) {
		Producer<PackedCollection> audio = forward.getAudio(target, channel);
		return () -> args -> {
			double[] in = audio.get().evaluate(args).toArray();
			double[] out = new double[in.length];
			for (int i = 0; i < in.length; i++) out[i] = in[in.length - 1 - i];
			PackedCollection result = new PackedCollection(out.length);
			result.setMem(0, out);
			return result;
		};
	}
}
