/*
 * A note source of one sound file: the file's audio, recorded at a root key, played at any key by
 * resampling (NoteAudioProvider). Its one pattern note is made on first use and keeps the tuning
 * last set.
 */
package org.galbenia.music.notes;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.File;
import java.util.List;
import java.util.Objects;

import org.galbenia.audio.data.FileWaveDataProvider;
import org.galbenia.audio.notes.NoteAudioProvider;
import org.galbenia.audio.tone.KeyPosition;
import org.galbenia.audio.tone.KeyboardTuning;

/**
 * A {@link NoteAudioSource} of a single file.
 */
public class FileNoteSource implements NoteAudioSource {
	private final String origin;
	private KeyPosition<?> root;
	private KeyboardTuning tuning;
	private SimplePatternNote note;

	/**
	 * @param origin the path of the sound file
	 * @param root   the key the sound was recorded at, or null to play it as recorded
	 */
	@JsonCreator
	public FileNoteSource(@JsonProperty("origin") String origin, @JsonProperty("root") KeyPosition<?> root) {
		this.origin = Objects.requireNonNull(origin, "origin");
		this.root = root;
	}

	/** The path of the sound file. */
	@Override
	public String getOrigin() { return origin; }

	/** The name of the sound file. */
	public String getName() { return new File(origin).getName(); }

	/** The key the sound was recorded at, or null. */
	public KeyPosition<?> getRoot() { return root; }

	/** Sets the key the sound was recorded at; the note is made again on next use. */
	public void setRoot(KeyPosition<?> root) {
		this.root = root;
		this.note = null;
	}

	/** True when the path names this source's file. */
	public boolean checkResourceUsed(String path) {
		return path != null && new File(path).getAbsoluteFile().equals(new File(origin).getAbsoluteFile());
	}

	@Override
	public void setTuning(KeyboardTuning tuning) {
		this.tuning = tuning;
		if (note != null) note.setTuning(tuning);
	}

	@Override
	public List<PatternNoteAudio> getPatternNotes() {
		if (note == null) {
			NoteAudioProvider provider = new NoteAudioProvider(new FileWaveDataProvider(origin), root);
			if (tuning != null) provider.setTuning(tuning);
			note = new SimplePatternNote(provider);
		}
		return List.of(note);
	}
}
