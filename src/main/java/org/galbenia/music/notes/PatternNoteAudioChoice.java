/*
 * A note audio that names a sound by a choice value in [0, 1) instead of holding it: the renderer's
 * audio selection turns the value into one of the sounds of the channel, so one pattern can be
 * played with different sets of samples.
 */
package org.galbenia.music.notes;

import io.galbenia.relation.Factor;
import io.galbenia.relation.Producer;

import java.util.function.DoubleFunction;

import org.galbenia.audio.tone.KeyPosition;
import org.galbenia.collect.PackedCollection;

/**
 * A choice among the sounds available when the note is rendered.
 */
public class PatternNoteAudioChoice implements PatternNoteAudio {
	private double noteAudioSelection;

	/**
	 * @param noteAudioSelection the choice value, in [0, 1)
	 */
	public PatternNoteAudioChoice(double noteAudioSelection) {
		this.noteAudioSelection = noteAudioSelection;
	}

	/** The choice value. */
	public double getNoteAudioSelection() { return noteAudioSelection; }

	/** Sets the choice value. */
	public void setNoteAudioSelection(double noteAudioSelection) { this.noteAudioSelection = noteAudioSelection; }

	/**
	 * The sound the choice selects.
	 *
	 * @throws IllegalStateException if there is no selection function or it selects nothing
	 */
	public PatternNoteAudio resolve(DoubleFunction<PatternNoteAudio> audioSelection) {
		if (audioSelection == null) {
			throw new IllegalStateException("No audio to choose from for choice " + noteAudioSelection);
		}
		PatternNoteAudio audio = audioSelection.apply(noteAudioSelection);
		if (audio == null) {
			throw new IllegalStateException("Choice " + noteAudioSelection + " selects no audio");
		}
		return audio;
	}

	@Override
	public int getSampleRate(KeyPosition<?> target, DoubleFunction<PatternNoteAudio> audioSelection) {
		return resolve(audioSelection).getSampleRate(target, audioSelection);
	}

	@Override
	public double getDuration(KeyPosition<?> target, DoubleFunction<PatternNoteAudio> audioSelection) {
		return resolve(audioSelection).getDuration(target, audioSelection);
	}

	@Override
	public Producer<PackedCollection> getAudio(KeyPosition<?> target, int channel,
											   DoubleFunction<PatternNoteAudio> audioSelection) {
		return resolve(audioSelection).getAudio(target, channel, audioSelection);
	}

	@Override
	public Producer<PackedCollection> getAudio(KeyPosition<?> target, int channel, double noteDuration,
											   Factor<PackedCollection> automationLevel,
											   DoubleFunction<PatternNoteAudio> audioSelection,
											   PackedCollection offset, int frameCount) {
		return resolve(audioSelection).getAudio(target, channel, noteDuration, automationLevel,
				audioSelection, offset, frameCount);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof PatternNoteAudioChoice
				&& Double.compare(((PatternNoteAudioChoice) o).noteAudioSelection, noteAudioSelection) == 0;
	}

	@Override
	public int hashCode() { return Double.hashCode(noteAudioSelection); }

	@Override
	public String toString() { return "choice " + noteAudioSelection; }
}
