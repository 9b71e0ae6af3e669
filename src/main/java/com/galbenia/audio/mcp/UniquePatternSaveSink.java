package com.galbenia.audio.mcp;

import java.util.List;

import org.galbenia.music.pattern.PatternElement;

/**
 * A {@link PatternSaveSink} that can also save a pattern under a name that is
 * not yet taken, instead of failing on a collision with an existing item.
 */
public interface UniquePatternSaveSink extends PatternSaveSink {
	/**
	 * Save a pattern, choosing an available name if {@code desired}
	 * is already taken.
	 *
	 * @param desired the name to try first
	 * @param elements the parsed pattern elements
	 */
	String saveUnderAvailableName(String desired, List<PatternElement> elements);
}
