/*
 * A node of the note audio tree for a scene (or one rendered pattern of it): under it are the
 * notes that the scene's patterns on the chosen channels place within a range of measures, each
 * with the sound files it plays. An empty node (no scene) stands for an empty slot.
 */
package org.galbenia.studio.notes;

import java.util.ArrayList;
import java.util.List;

import org.galbenia.music.data.ChannelInfo;
import org.galbenia.music.notes.NoteAudioChoice;
import org.galbenia.music.notes.NoteAudioContext;
import org.galbenia.music.notes.NoteAudioNode;
import org.galbenia.music.notes.PatternNote;
import org.galbenia.music.notes.PatternNoteNode;
import org.galbenia.music.pattern.PatternElement;
import org.galbenia.music.pattern.PatternLayerManager;
import org.galbenia.studio.AudioScene;

/**
 * A {@link NoteAudioNode} for the notes of a scene's channels.
 */
public class SceneAudioNode implements NoteAudioNode {
	private final String key;
	private final String name;
	private final AudioScene<?> scene;
	private final List<Integer> channels;
	private double start;
	private double end;

	/** An empty node: no scene, no notes. */
	public SceneAudioNode() {
		this(null, null, null, List.of());
	}

	/**
	 * @param key      the key of what the node stands for (a pattern's key)
	 * @param name     the name shown
	 * @param scene    the scene
	 * @param channels the channels whose notes are shown
	 */
	public SceneAudioNode(String key, String name, AudioScene<?> scene, List<Integer> channels) {
		this.key = key;
		this.name = name;
		this.scene = scene;
		this.channels = channels == null ? List.of() : List.copyOf(channels);
		this.start = 0.0;
		this.end = Double.POSITIVE_INFINITY;
	}

	/** The key, or null. */
	public String getKey() { return key; }

	@Override
	public String getName() { return name; }

	/** The scene, or null. */
	public AudioScene<?> getScene() { return scene; }

	/**
	 * Sets the range of measures whose notes are shown.
	 *
	 * @param start the first measure
	 * @param end   the measure after the last
	 */
	public void setRange(double start, double end) {
		this.start = start;
		this.end = end;
	}

	/**
	 * The notes of the scene's patterns on the channels, whose pattern positions fall in the
	 * range, in pattern order and then position order; each is named by its channel and position.
	 */
	@Override
	public List<NoteAudioNode> getChildren() {
		List<NoteAudioNode> nodes = new ArrayList<>();
		if (scene == null) return nodes;

		for (PatternLayerManager pattern : scene.getPatternManager().getPatterns()) {
			if (!channels.contains(pattern.getChannel())) continue;
			NoteAudioChoice choice = pattern.getElementChoice();
			NoteAudioContext context = new NoteAudioContext(ChannelInfo.Voicing.MAIN, ChannelInfo.StereoChannel.LEFT,
					choice == null ? List.of() : choice.getValidPatternNotes(), null);

			for (PatternElement element : pattern.getAllElements(start, end)) {
				PatternNote note = element.getNote(ChannelInfo.Voicing.MAIN);
				if (note == null) continue;
				nodes.add(new PatternNoteNode("Channel " + (pattern.getChannel() + 1) + " @ " + element.getPosition(),
						note, context::selectAudio));
			}
		}
		return nodes;
	}
}
