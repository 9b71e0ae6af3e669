/*
 * Answers the list_tags tool call by copying the composer's tag labels, in vocabulary order, into
 * a JSON array. When no vocabulary is installed the array is empty, and a note sends the client to
 * path-based listing so the empty result is not read as a failure.
 */
package com.galbenia.audio.mcp;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;

/**
 * Lists the descriptive tags of the sample library, which {@code list_samples}
 * can filter by without the client knowing any file paths.
 */
public class ListTagsTool extends ComposerTool {
	/** The tool name. */
	public static final String NAME = "list_tags";

	private final PatternComposer composer;

	public ListTagsTool(PatternComposer composer) {
		super(NAME,
			"List the descriptive tags of the Rings sample library (such as "
				+ "'kick', 'snare', 'hi hat', 'pad'). Pass one as 'tag' to "
				+ "list_samples to find samples that sound like it, ordered by how "
				+ "strongly they match, without knowing any paths.",
			"{\"type\": \"object\", \"properties\": {}}\n");
		this.composer = composer;
	}

	@Override
	protected ToolResult apply(ToolArguments args) {
		// Comes from the composer's TagContext, so with TagContext.NONE this is always an empty
		// list.
		List<String> labels = composer.tagLabels();
		ObjectNode result = JsonNodeFactory.instance.objectNode();
		ArrayNode list = result.putArray("tags");
		labels.forEach(list::add);
		if (labels.isEmpty()) {
			result.put("note",
				"No descriptive-tag vocabulary is installed in this build, so no "
					+ "tags can be requested; list samples by path with list_samples, "
					+ "or use list_instruments.");
		}
		return ToolResult.json(result);
	}
}
