/*
 * Handles save_pattern by checking the name, parsing the pattern text, and passing the parsed
 * pattern to the PatternSaveSink through ComposedPattern.saveTo. The sink is the tool's only state
 * and decides where the pattern is stored. A null identifier from it becomes a
 * PatternRequestException. On success the tool returns a JSON summary with the identifier, the
 * trimmed name and the element count.
 */
package com.galbenia.audio.mcp;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Saves a pattern, written in the Rings pattern text format, into the library.
 *
 * <p>The text is parsed before it is saved, so an invalid pattern is rejected
 * with an error instead of being written out.</p>
 */
public class SavePatternTool extends ComposerTool {
	/** The tool name. */
	public static final String NAME = "save_pattern";

	private final PatternSaveSink sink;

	/**
	 * @param sink the library destination the pattern is written to
	 */
	public SavePatternTool(PatternSaveSink sink) {
		super(NAME,
			"Save a pattern written in the Rings pattern text format into the "
				+ "library under a name, so it can be found and opened like any "
				+ "other library content. Stores the pattern itself (its elements); "
				+ "the sounds are chosen when it is opened into a channel. Use the "
				+ "same 'pattern { element { ... } }' text as render_pattern. An "
				+ "invalid pattern returns an error naming what is wrong.",
			"{\"type\": \"object\", \"required\": [\"name\", \"pattern\"], "
				+ "\"properties\": {\n"
				+ "  \"name\": {\"type\": \"string\", \"description\": \"The name to "
				+ "store and display the pattern under.\"},\n"
				+ "  \"pattern\": {\"type\": \"string\", \"description\": "
				+ "\"The pattern text: a 'pattern { element { ... } ... }' block.\"}\n"
				+ "}}\n");
		this.sink = sink;
	}

	@Override
	protected ToolResult apply(ToolArguments args) {
		String name = args.text("name");
		// Checked before parsing, so a missing or blank name is reported even when the pattern
		// text is also invalid.
		if (name == null || name.isBlank()) {
			throw new PatternRequestException("A non-empty 'name' is required to save the pattern.");
		}

		// Parsing happens before any save, so invalid text fails without reaching the sink.
		ComposedPattern pattern = ComposedPattern.parse(args.text("pattern"), null);
		// The trimmed name is used both for saving and in the summary, so the two always agree.
		String id = pattern.saveTo(sink, name.trim());
		// The sink signals that it could not save by returning null, which is turned into an error
		// here instead of a success summary.
		if (id == null) {
			throw new PatternRequestException("The pattern could not be saved; "
					+ "no library location is set.");
		}

		ObjectNode summary = JsonNodeFactory.instance.objectNode();
		summary.put("saved", true);
		summary.put("identifier", id);
		summary.put("name", name.trim());
		summary.put("elements", pattern.getElementCount());
		return ToolResult.json(summary);
	}
}
