package com.galbenia.audio.pattern;

import java.util.HashSet;
import java.util.Set;

import org.galbenia.audio.tone.KeyboardTuning;
import org.galbenia.music.notes.GroupNoteSource;
import org.galbenia.music.notes.NoteAudioChoice;
import org.galbenia.music.notes.NoteAudioSource;
import org.galbenia.studio.persistence.AudioLayerGroupLibrary;

/**
 * Augments a scene's {@link NoteAudioChoice} with the group sources contributed by the
 * {@link AudioLayerGroupLibrary}.
 *
 * <p>The feature is gated behind {@link #enableRenderSelection}: when that flag is false
 * no group sources are added.</p>
 */
public final class SceneGroupSources {
	/** Whether group sources are added to a choice; {@code false} by default. */
	public static boolean enableRenderSelection = false;

	private SceneGroupSources() { }

	/**
	 * Appends every group source of the library that is not already present to {@code choice},
	 * unless the render-selection feature is disabled, the library is absent, or the choice or
	 * its sources are null.
	 *
	 * <p>Each added group source is assigned the scene {@link KeyboardTuning}, when one is given.</p>
	 *
	 * <p>Returns the number of group sources added (0 when the gate is off).</p>
	 */
	public static int addGroupSources(NoteAudioChoice choice, AudioLayerGroupLibrary groupLibrary,
									  KeyboardTuning tuning) {
		if (!enableRenderSelection) return 0;
		if (choice == null || groupLibrary == null || choice.getSources() == null) return 0;

		// Avoid double-adding a group that is already in the pool
		Set<String> existingOrigins = new HashSet<>();
		for (NoteAudioSource s : choice.getSources()) {
			if (s instanceof GroupNoteSource && s.getOrigin() != null) {
				existingOrigins.add(s.getOrigin());
			}
		}

		int added = 0;
		for (NoteAudioSource source : groupLibrary.groupSources()) {
			String origin = source.getOrigin();
			if (origin != null && !existingOrigins.add(origin)) continue; // already present

			if (tuning != null) source.setTuning(tuning);
			choice.getSources().add(source);
			added++;
		}

		return added;
	}

	/**
	 * The number of {@link GroupNoteSource}s currently in {@code choice}.
	 */
	public static long groupSourceCount(NoteAudioChoice choice) {
		if (choice == null || choice.getSources() == null) return 0;

		return choice.getSources().stream()
				.filter(GroupNoteSource.class::isInstance)
				.count();
	}
}
