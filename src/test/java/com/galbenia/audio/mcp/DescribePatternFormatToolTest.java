/*
 * Checks that describe_pattern_format answers with the bundled guide to the pattern text format.
 */
package com.galbenia.audio.mcp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Test;

public class DescribePatternFormatToolTest {
	@Test
	public void returnsTheGuide() {
		// The tool is called with an empty arguments object, so the guide must come back without
		// any input.
		ToolResult result = new DescribePatternFormatTool().call(new ObjectMapper().createObjectNode());
		// A missing isError field reads as false here, so it counts as success.
		assertFalse(result.path("isError").asBoolean(false));
		String text = result.path("content").get(0).path("text").asText();
		// Passing the text as the message shows the whole guide when the check fails.
		assertTrue(text, text.startsWith("# The Rings pattern text format"));
		assertTrue(text, text.contains("note MAIN { choices [0.0] }"));
	}
}
