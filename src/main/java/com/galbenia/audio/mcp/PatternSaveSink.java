package com.galbenia.audio.mcp;

import java.util.List;

import org.galbenia.music.pattern.PatternElement;

/**
 * Destination for patterns saved by the MCP server.
 */
@FunctionalInterface
public interface PatternSaveSink {
	/**
	 * Save a pattern under {@code name} and return its identifier.
	 *
	 * @param name the name to store the pattern under
	 * @param elements the parsed pattern elements
	 * @return the identifier, or {@code null} if the pattern could not be saved
	 */
	String savePattern(String name, List<PatternElement> elements);
}
