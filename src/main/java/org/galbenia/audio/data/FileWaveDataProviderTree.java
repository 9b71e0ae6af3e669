/*
 * A tree over a folder of audio files, each node of which can supply the FileWaveDataProvider of
 * its file (folders supply null). A node reports whether it is active (included in the library),
 * a signature that changes when anything below it changes, and paths relative to its folder.
 */
package org.galbenia.audio.data;

import io.galbenia.relation.Tree;

import java.io.File;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/**
 * A tree of audio files.
 *
 * @param <T> the type of the nodes
 */
public interface FileWaveDataProviderTree<T extends FileWaveDataProviderTree<T> & Supplier<FileWaveDataProvider>>
		extends Tree<T>, PathResource {

	/** Whether this node is included; by default every node is. */
	default BooleanSupplier active() { return () -> true; }

	/**
	 * A text that changes whenever this node or anything below it changes, or null when the
	 * node cannot tell (then it must be assumed changed).
	 */
	default String signature() { return null; }

	/**
	 * The given path relative to this node's path, with '/' separators; the path itself when it
	 * does not lie below this node.
	 */
	default String getRelativePath(String path) {
		String root = getResourcePath();
		return root == null ? path : getRelativePath(new File(root), path);
	}

	/**
	 * The given path relative to the folder {@code root}, with '/' separators; an empty text
	 * for the folder itself, and the path unchanged when it does not lie below the folder.
	 */
	static String getRelativePath(File root, String path) {
		if (path == null) return null;

		Path base = root.toPath().toAbsolutePath().normalize();
		Path target = Path.of(path).toAbsolutePath().normalize();
		if (!target.startsWith(base)) return path;

		return base.relativize(target).toString().replace(File.separatorChar, '/');
	}
}
