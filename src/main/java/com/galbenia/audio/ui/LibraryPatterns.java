package com.galbenia.audio.ui;

import java.io.File;
import java.util.List;

/**
 * The set of patterns shown in the library tree.
 *
 * <p>Patterns are listed inside the directory nodes of the tree, as leaves next
 * to files and groups.</p>
 *
 * @see PatternLibrary
 * @see LibraryNode.PatternNode
 */
public interface LibraryPatterns {

	/** No patterns anywhere — the default for a tree with no backing store. */
	LibraryPatterns NONE = directory -> List.of();

	/** The pattern leaves under {@code directory}, or an empty list when none belong to it. */
	List<LibraryNode.PatternNode> patternsIn(File directory);

	/**
	 * A counter that increases whenever the patterns under some directory may have changed.
	 * The tree compares it before reusing a built level, so a change shows up on the next
	 * expansion. The default stays constant for providers that never change.
	 */
	default long generation() {
		// Zero never changes, so a tree built once against this provider is never rebuilt because
		// of it.
		return 0;
	}
}
