/*
 * A source of sounds for a note audio choice: a file, a group of files or a library tree. The
 * choice gathers the notes of its sources into the list that choice values select from.
 */
package org.galbenia.music.notes;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.List;

import org.galbenia.audio.tone.KeyboardTuning;

/**
 * Supplies the sounds of a {@link NoteAudioChoice}.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
public interface NoteAudioSource {
	/** The sounds this source offers, each playable at any key. */
	@JsonIgnore
	List<PatternNoteAudio> getPatternNotes();

	/**
	 * Where the sounds come from (a file path, a folder or a group key), or null when the source
	 * cannot say.
	 */
	default String getOrigin() { return null; }

	/**
	 * The name shown for the source: by default the last part of its origin, or the kind of
	 * source when it has no origin.
	 */
	default String getName() {
		String origin = getOrigin();
		if (origin == null || origin.isEmpty()) return getClass().getSimpleName();
		return new java.io.File(origin).getName();
	}

	/** True when the source plays the file at the path. False by default. */
	default boolean checkResourceUsed(String path) { return false; }

	/** Sets the tuning of the sounds. Does nothing by default. */
	default void setTuning(KeyboardTuning tuning) { }
}
