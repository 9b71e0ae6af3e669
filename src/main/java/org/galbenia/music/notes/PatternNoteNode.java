/*
 * A node of the note audio tree for one note of a pattern: its children are the sound files the
 * note plays, found by following its layers, delegates and filters down to the samples, choice
 * values being resolved against the sounds of the pattern's choice.
 */
package org.galbenia.music.notes;

import java.util.ArrayList;
import java.util.List;
import java.util.function.DoubleFunction;

import org.galbenia.audio.notes.NoteAudio;
import org.galbenia.audio.notes.NoteAudioProvider;

/**
 * A {@link NoteAudioNode} for a pattern note.
 */
public class PatternNoteNode implements NoteAudioNode {
	private final String name;
	private final List<NoteAudioNode> children;

	/**
	 * @param name           the name shown
	 * @param note           the note
	 * @param audioSelection turns a choice value into a sound, or null when there are none
	 */
	public PatternNoteNode(String name, PatternNoteAudio note, DoubleFunction<PatternNoteAudio> audioSelection) {
		this.name = name;
		this.children = new ArrayList<>();
		collect(note, audioSelection, children);
	}

	@Override
	public String getName() { return name; }

	/** The sound files the note plays, in layer order. */
	@Override
	public List<NoteAudioNode> getChildren() { return children; }

	/** Adds the file nodes of the samples under a sound. */
	private static void collect(PatternNoteAudio audio, DoubleFunction<PatternNoteAudio> selection,
								List<NoteAudioNode> out) {
		if (audio instanceof SimplePatternNote s) {
			NoteAudio n = s.getNoteAudio();
			if (n instanceof NoteAudioProvider p) {
				AudioProviderNode node = AudioProviderNode.create(p.getProvider());
				if (node != null) out.add(node);
			}
		} else if (audio instanceof PatternNote p) {
			if (p.getLayers() != null) {
				p.getLayers().forEach(l -> collect(l, selection, out));
			} else {
				collect(p.getDelegate(), selection, out);
			}
		} else if (audio instanceof PatternNoteLayer l) {
			collect(l.getDelegate(), selection, out);
		} else if (audio instanceof PatternNoteAudioChoice c) {
			PatternNoteAudio chosen = selection == null ? null : selection.apply(c.getNoteAudioSelection());
			if (chosen != null && chosen != c) collect(chosen, selection, out);
		} else if (audio instanceof GroupNoteSource.GroupNote g) {
			g.getSounds().forEach(s -> collect(s, selection, out));
		}
	}
}
