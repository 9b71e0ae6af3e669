/*
 * A node of the similarity tree of a library: a sound, and as children the sounds most similar
 * to it, most similar first. Sounds already on the path from the root are left out, so walking
 * down the tree keeps finding new sounds. Children are found on first need (prepareChildren may
 * be called ahead, off the user interface thread).
 */
package org.galbenia.audio.data;

import io.galbenia.relation.Tree;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.galbenia.audio.AudioLibrary;

/**
 * A sound and the sounds most similar to it.
 */
public class WaveDetailsNode implements Tree<WaveDetailsNode>, PathResource {
	/** The number of children of each node. */
	public static int childCount = 12;

	private final AudioLibrary library;
	private final WaveDetailsNode parent;
	private final String identifier;
	private final String resourcePath;
	private final double similarity;
	private volatile List<WaveDetailsNode> children;

	/**
	 * The root of the similarity tree of the sound in the given file.
	 *
	 * @param library the library whose sounds are compared
	 * @param key     the path of the sound's file
	 */
	public WaveDetailsNode(AudioLibrary library, String key) {
		this(library, null, new FileWaveDataProvider(key).getIdentifier(), key, 1.0);
	}

	private WaveDetailsNode(AudioLibrary library, WaveDetailsNode parent, String identifier,
							String resourcePath, double similarity) {
		this.library = library;
		this.parent = parent;
		this.identifier = identifier;
		this.resourcePath = resourcePath;
		this.similarity = similarity;
	}

	/** The identifier of the sound, or null when its file cannot be read. */
	public String getIdentifier() { return identifier; }

	/** The path of the sound's file. */
	@Override
	public String getResourcePath() { return resourcePath; }

	/** The similarity of this sound to its parent's (1 for the root). */
	public double getSimilarity() { return similarity; }

	/** The details of the sound, or null when the library has none. */
	public WaveDetails getDetails() { return library.get(identifier); }

	/** Finds the children, if they have not been found yet. */
	public void prepareChildren() {
		if (children != null) return;

		synchronized (this) {
			if (children != null) return;
			if (identifier == null) {
				children = List.of();
				return;
			}

			Set<String> path = new HashSet<>();
			for (WaveDetailsNode n = this; n != null; n = n.parent) path.add(n.identifier);

			WaveDetails self = library.get(identifier);
			children = library.getSimilar(identifier, childCount, path).stream()
					.map(id -> {
						File f = library.indexedFileFor(id);
						WaveDetails other = library.get(id);
						double s = self == null || other == null ? 0.0
								: library.getWaveDetailsFactory().similarity(self, other);
						return new WaveDetailsNode(library, this, id, f == null ? null : f.getPath(), s);
					})
					.toList();
		}
	}

	/** The most similar sounds, most similar first. */
	@Override
	public List<WaveDetailsNode> getChildren() {
		prepareChildren();
		return children;
	}

	/**
	 * This node and its children, without going deeper: the tree has no end, as every sound has
	 * similar sounds.
	 */
	@Override
	public Stream<WaveDetailsNode> children(boolean includeThis) {
		Stream<WaveDetailsNode> below = getChildren().stream();
		return includeThis ? Stream.concat(Stream.of(this), below) : below;
	}

	@Override
	public String toString() {
		return resourcePath == null ? String.valueOf(identifier) : new File(resourcePath).getName();
	}
}
