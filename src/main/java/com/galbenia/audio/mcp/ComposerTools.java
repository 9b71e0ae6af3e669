/*
 * Registers the server's tools by name and dispatches calls to them. The constructor fills an
 * insertion-ordered map, adding the save tool only when a save sink is given. `listTools` reports
 * the definitions in that order. `hasTool` and `call` look tools up by the same name keys.
 */
package com.galbenia.audio.mcp;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

/**
 * The tools offered by the composer server, and their dispatch.
 *
 * <p>Every tool is a {@link ComposerTool}, kept by name in the order it is
 * offered.</p>
 */
public class ComposerTools {
	/**
	 * Insertion order is the order offered to clients; a later tool with the same name would
	 * replace the earlier one while keeping its place.
	 */
	private final Map<String, ComposerTool> tools = new LinkedHashMap<>();

	/**
	 * @param composer the composer the tools operate on
	 */
	public ComposerTools(PatternComposer composer) {
		this(composer, null);
	}

	/**
	 * A composer which may also save the patterns it composes.
	 *
	 * @param composer the composer the tools operate on
	 * @param saveSink where patterns composed here can be saved, or {@code null}
	 *                 when there is nowhere to save to
	 */
	public ComposerTools(PatternComposer composer, PatternSaveSink saveSink) {
		Stream.<ComposerTool>of(
				new ListInstrumentsTool(composer),
				new ListSamplesTool(composer),
				new ListTagsTool(composer),
				new DescribePatternFormatTool(),
				new RenderPatternTool(composer)
		).forEach(tool -> tools.put(tool.getName(), tool));

		// Without a sink there is no save tool, so clients neither see nor can call it.
		if (saveSink != null) {
			SavePatternTool save = new SavePatternTool(saveSink);
			tools.put(save.getName(), save);
		}
	}

	/** The definitions of every tool offered, in the order they should be offered. */
	public ArrayNode listTools() {
		ArrayNode list = JsonNodeFactory.instance.arrayNode();
		// Definitions are rebuilt on each call into a new array, so callers may modify the result.
		tools.values().forEach(tool -> list.add(tool.definition()));
		return list;
	}

	/** Whether the named tool is offered. */
	public boolean hasTool(String name) { return tools.containsKey(name); }

	/**
	 * Runs the named tool.
	 *
	 * @param name      the tool to call
	 * @param arguments the arguments the client sent, or {@code null} for none
	 * @return the outcome of the call
	 * @throws IllegalArgumentException when no such tool is offered
	 */
	public ToolResult call(String name, JsonNode arguments) {
		ComposerTool tool = tools.get(name);

		// The server checks `hasTool` first, so through it this exception is not reached.
		if (tool == null) {
			throw new IllegalArgumentException("Unknown tool: " + name);
		}

		return tool.call(arguments);
	}
}
