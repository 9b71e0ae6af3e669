/*
 * The root of the project audio tree: a row of slots, one per player (slot 0 the selection, the
 * others the channels), each holding a scene node or a single sound.
 */
package org.galbenia.studio.notes;

import java.util.ArrayList;
import java.util.List;

import org.galbenia.music.notes.AudioProviderNode;
import org.galbenia.music.notes.NoteAudioNode;

/**
 * A {@link NoteAudioNode} of slots.
 */
public class MultiSceneAudioNode implements NoteAudioNode {
	private final List<NoteAudioNode> slots;

	/**
	 * @param count the number of slots, each starting empty
	 */
	public MultiSceneAudioNode(int count) {
		slots = new ArrayList<>();
		for (int i = 0; i < count; i++) slots.add(new SceneAudioNode());
	}

	/** Puts a scene into a slot. */
	public void setScene(int index, SceneAudioNode node) { slots.set(index, node); }

	/** Puts a single sound into a slot. */
	public void setNote(int index, AudioProviderNode node) { slots.set(index, node); }

	@Override
	public String getName() { return "Project audio"; }

	/** The slots, in order. */
	@Override
	public List<NoteAudioNode> getChildren() { return slots; }
}
