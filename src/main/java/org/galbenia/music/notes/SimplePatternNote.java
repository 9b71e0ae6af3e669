/*
 * The leaf of the note audio tree: one NoteAudio (a sample from the library, resampled to the key
 * played). Choices resolve to these; the length of the note does not change the sound, only the
 * filters above it do.
 */
package org.galbenia.music.notes;

import io.galbenia.relation.Factor;
import io.galbenia.relation.Producer;

import java.util.Objects;
import java.util.function.DoubleFunction;

import org.galbenia.audio.notes.NoteAudio;
import org.galbenia.audio.tone.KeyPosition;
import org.galbenia.audio.tone.KeyboardTuning;
import org.galbenia.collect.PackedCollection;

/**
 * {@link PatternNoteAudio} that plays one {@link NoteAudio}.
 */
public class SimplePatternNote implements PatternNoteAudio {
	private final NoteAudio note;

	/**
	 * @param note the sound
	 */
	public SimplePatternNote(NoteAudio note) {
		this.note = Objects.requireNonNull(note, "note");
	}

	/** The sound. */
	public NoteAudio getNoteAudio() { return note; }

	@Override
	public void setTuning(KeyboardTuning tuning) { note.setTuning(tuning); }

	@Override
	public int getSampleRate(KeyPosition<?> target, DoubleFunction<PatternNoteAudio> audioSelection) {
		return note.getSampleRate(target);
	}

	@Override
	public double getDuration(KeyPosition<?> target, DoubleFunction<PatternNoteAudio> audioSelection) {
		return note.getDuration(target);
	}

	@Override
	public Producer<PackedCollection> getAudio(KeyPosition<?> target, int channel,
											   DoubleFunction<PatternNoteAudio> audioSelection) {
		return note.getAudio(target, channel);
	}

	@Override
	public Producer<PackedCollection> getAudio(KeyPosition<?> target, int channel, double noteDuration,
											   Factor<PackedCollection> automationLevel,
											   DoubleFunction<PatternNoteAudio> audioSelection,
											   PackedCollection offset, int frameCount) {
		return NoteAudioSupport.finish(NoteAudioSupport.frames(note.getAudio(target, channel)),
				automationLevel, offset, frameCount);
	}
}
