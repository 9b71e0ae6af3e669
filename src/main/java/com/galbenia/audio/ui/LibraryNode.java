package com.galbenia.audio.ui;

import io.galbenia.uml.Named;

import java.io.File;

import org.galbenia.audio.api.Audio;

/**
 * A node displayed in the library tree.
 *
 * <p>The tree holds three kinds of node side by side: plain filesystem
 * entities ({@link FileNode}, a directory or a sample), workspace groups
 * ({@link GroupNode}, a {@link Audio.AudioLayerGroup}) and saved patterns
 * ({@link PatternNode}). Groups and patterns are listed inside each directory
 * node next to its files, so a single tree shows the whole library and a
 * single filter checks every kind.</p>
 *
 * @see LibraryTreeItem
 * @see LibraryGroups
 */
public interface LibraryNode extends Named {

	/**
	 * A plain filesystem entity: a directory or a sample file.
	 *
	 * @param file the backing file, or {@code null}
	 */
	record FileNode(File file) implements LibraryNode {
		@Override
		public String getName() {
			// A node built with a null file shows an empty name rather than failing.
			return file == null ? "" : file.getName();
		}
	}

	/**
	 * A workspace {@link Audio.AudioLayerGroup} displayed as a folder.
	 *
	 * @param group the backing group
	 */
	record GroupNode(Audio.AudioLayerGroup group) implements LibraryNode {
		@Override
		public String getName() {
			// Example: a group keyed "Drums" with one layer shows "Drums (1 layer)", with three
			// shows "Drums (3 layers)".
			int count = group.getLayersCount();
			return group.getKey() + " (" + count +
					(count == 1 ? " layer)" : " layers)");
		}
	}

	/**
	 * A saved pattern displayed as a leaf in the tree.
	 */
	record PatternNode(String identifier, String name) implements LibraryNode {
		@Override
		public String getName() {
			return name;
		}
	}

	/**
	 * Resolve the backing file of a node, or {@code null} when the node is not
	 * a {@link FileNode}.
	 *
	 * @param node the node
	 * @return the file, or {@code null}
	 */
	static File fileOf(LibraryNode node) {
		return node instanceof FileNode f ? f.file() : null;
	}

	/**
	 * The audio reference carried by a layer, or {@code null} when the layer
	 * has no non-blank reference or identifier.
	 *
	 * @param layer the layer
	 * @return its audio reference, or {@code null}
	 */
	static String audioRef(Audio.AudioLayer layer) {
		String ref = null;

		// An explicit audio reference takes precedence over the identifier of embedded audio.
		if (layer.getContentCase() == Audio.AudioLayer.ContentCase.AUDIO_REF) {
			ref = layer.getAudioRef();
		} else if (layer.hasAudio() && !layer.getAudio().getIdentifier().isBlank()) {
			ref = layer.getAudio().getIdentifier();
		}

		// A blank explicit reference is treated the same as none, so callers only check for null.
		return ref == null || ref.isBlank() ? null : ref;
	}
}
