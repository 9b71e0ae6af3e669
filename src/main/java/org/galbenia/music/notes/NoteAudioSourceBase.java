/*
 * The shared part of note sources that draw on library samples: the tuning their notes are
 * played in, where the pitch each sample was recorded at comes from (a pitch source, such as the
 * captured pitches of layer groups, else the source's own root), and an optional synthesizer
 * factory that, when the source asks for it, replaces each sample by a resynthesised sound.
 */
package org.galbenia.music.notes;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.function.Function;

import org.galbenia.audio.data.FileWaveDataProvider;
import org.galbenia.audio.data.WaveDataProvider;
import org.galbenia.audio.notes.NoteAudio;
import org.galbenia.audio.notes.NoteAudioProvider;
import org.galbenia.audio.sources.StatelessSource;
import org.galbenia.audio.tone.KeyPosition;
import org.galbenia.audio.tone.KeyboardTuning;

/**
 * Base of the {@link NoteAudioSource}s made of library samples.
 */
public abstract class NoteAudioSourceBase implements NoteAudioSource {
	private KeyboardTuning tuning;
	private Function<FileWaveDataProvider, KeyPosition<?>> pitchSource;
	private Function<NoteAudio, StatelessSource> synthesizerFactory;
	private boolean useSynthesizer;

	/** The tuning notes are played in, or null for the default. */
	@JsonIgnore
	public KeyboardTuning getTuning() { return tuning; }

	@Override
	public void setTuning(KeyboardTuning tuning) { this.tuning = tuning; }

	/**
	 * Sets where the recorded pitch of a sample is looked up; a null answer falls back to the
	 * source's root.
	 */
	public void setPitchSource(Function<FileWaveDataProvider, KeyPosition<?>> pitchSource) {
		this.pitchSource = pitchSource;
	}

	/**
	 * Sets the factory that gives the synthesizer for a sample's sound (the library's
	 * getSynthesizer), used when {@link #isUseSynthesizer()}.
	 */
	public void setSynthesizerFactory(Function<NoteAudio, StatelessSource> synthesizerFactory) {
		this.synthesizerFactory = synthesizerFactory;
	}

	/** True when samples are replaced by resynthesised sounds. */
	public boolean isUseSynthesizer() { return useSynthesizer; }

	/** Sets whether samples are replaced by resynthesised sounds. */
	public void setUseSynthesizer(boolean useSynthesizer) { this.useSynthesizer = useSynthesizer; }

	/**
	 * The sound of a sample: the synthesizer's when asked for and available, else the sample
	 * resampled from its recorded pitch (the pitch source's answer, else {@code root}).
	 */
	protected NoteAudio noteAudio(FileWaveDataProvider provider, KeyPosition<?> root) {
		return noteAudio(provider, provider, root);
	}

	/**
	 * The sound of part of a sample file, as {@link #noteAudio(FileWaveDataProvider, KeyPosition)};
	 * the synthesizer, which works on whole files, is given the file.
	 *
	 * @param audio the audio played (the file, or a slice of it)
	 * @param file  the file the audio comes from, whose recorded pitch is looked up
	 * @param root  the pitch to assume when the pitch source has none
	 */
	protected NoteAudio noteAudio(WaveDataProvider audio, FileWaveDataProvider file, KeyPosition<?> root) {
		KeyPosition<?> recorded = pitchSource == null ? null : pitchSource.apply(file);
		NoteAudio note = new NoteAudioProvider(audio, recorded != null ? recorded : root);
		if (useSynthesizer && synthesizerFactory != null) {
			// A synthesizer that is itself playable note audio replaces the sample.
			StatelessSource synth = synthesizerFactory.apply(note);
			if (synth instanceof NoteAudio resynthesised) note = resynthesised;
		}
		if (tuning != null) note.setTuning(tuning);
		return note;
	}
}
