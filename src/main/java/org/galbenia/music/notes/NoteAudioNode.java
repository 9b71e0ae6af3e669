/*
 * A node of the tree of audio a scene plays, as the project audio view shows it: scenes, the
 * notes of their patterns and, as leaves, the sound files those notes play.
 */
package org.galbenia.music.notes;

import io.galbenia.relation.Tree;
import io.galbenia.uml.Named;

import java.util.List;

/**
 * A named node of the note audio tree.
 */
public interface NoteAudioNode extends Tree<NoteAudioNode>, Named {
	/** The nodes below this one; leaves have none. */
	@Override
	List<NoteAudioNode> getChildren();
}
