/*
 * Lists every instrument of the open scene, each described by PatternInstrument.toJson with its
 * sounds placed under their middle choice values. When the scene has no instruments, the result
 * adds a note pointing callers to library samples instead. The schema declares no properties, so
 * the arguments are not read.
 */
package com.galbenia.audio.mcp;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * The list_instruments tool.
 *
 * @see ComposerTool
 * @see ListSamplesTool
 */
public class ListInstrumentsTool extends ComposerTool {
	public static final String NAME = "list_instruments";

	private final PatternComposer composer;

	/**
	 * Builds the tool over a composer of pattern audio.
	 *
	 * @param composer the composer whose instruments this tool lists
	 */
	public ListInstrumentsTool(PatternComposer composer) {
		super(NAME,
				"List the instruments of the scene open in Rings. Each instrument is a"
				+ " set of sounds from the sample library; a note's choice value c in"
				+ " [0, 1) plays sound floor(c * n) of the instrument's n sounds. The"
				+ " result gives every sound with the choice value at the middle of its"
				+ " range.",
				"""
				{"type": "object", "properties": {}}
				""");
		this.composer = composer;
	}

	@Override
	protected ToolResult apply(ToolArguments args) {
		ObjectNode result = JsonNodeFactory.instance.objectNode();
		ArrayNode list = result.putArray("instruments");
		// For example, an instrument with 4 sounds lists them at choices 0.125, 0.375, 0.625 and
		// 0.875.
		composer.getInstruments().forEach(instrument -> list.add(instrument.toJson()));
		// The note is added only after listing, because an empty array is the sign that the scene
		// has no instruments.
		if (list.isEmpty()) {
			result.put("note", "The current scene has no instruments; use list_samples"
					+ " and pass 'samples' to render_pattern instead.");
		}
		return ToolResult.json(result);
	}
}
