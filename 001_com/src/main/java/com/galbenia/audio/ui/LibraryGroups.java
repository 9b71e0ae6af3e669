package com.galbenia.audio.ui;

import java.io.File;
import java.util.List;

import org.galbenia.audio.api.Audio;

/**
 * A snapshot of the library's multi-layer groups: the directories that hold
 * any, which group files the library claims, and a generation counter.
 */
public interface LibraryGroups {

	/** A snapshot with no groups. */
	LibraryGroups NONE = new LibraryGroups() {
		@Override
		public List<Audio.AudioLayerGroup> groupsIn(File directory) { return List.of(); }

		// Nothing is claimed in the empty snapshot.
		@Override
		public boolean isClaimed(String canonicalPath) { return false; }
	};

	/**
	 * The groups found in {@code directory}.
	 */
	List<Audio.AudioLayerGroup> groupsIn(File directory);

	/**
	 * Whether {@code canonicalPath} names a file the library claims as part
	 * of a group.
	 */
	boolean isClaimed(String canonicalPath);

	/**
	 * An identity for the group state a snapshot reflects, so callers can tell
	 * whether groups changed between a cached listing and the present.
	 */
	default long generation() { return 0; }
}
