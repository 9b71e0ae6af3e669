package com.galbenia.audio.mcp;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

/**
 * The tools offered by a {@link ComposerMcpServer}, addressed by name.
 *
 * @see ComposerMcpServer
 */
public class ComposerTools {
	/**
	 * Insertion order makes tools/list follow construction order. A later tool with the same name
	 * replaces an earlier one.
	 */
	private final Map<String, ComposerTool> tools = new LinkedHashMap<>();

	/**
	 * Creates the full set of tools.
	 *
	 * @param composer the composer used to render patterns written as text
	 */
	public ComposerTools(PatternComposer composer) {
		Stream.of(
				new ListInstrumentsTool(composer),
				new ListSamplesTool(composer),
				new DescribePatternFormatTool(),
				new RenderPatternTool(composer))
				.forEach(tool -> tools.put(tool.getName(), tool));
	}

	/**
	 * The definitions of the tools, for a {@code tools/list} response.
	 */
	public ArrayNode listTools() {
		ArrayNode list = JsonNodeFactory.instance.arrayNode();
		tools.values().forEach(tool -> list.add(tool.definition()));
		return list;
	}

	/**
	 * Whether a tool with the given name is offered.
	 */
	public boolean hasTool(String name) {
		return tools.containsKey(name);
	}

	/**
	 * Calls the named tool, which must be {@link #hasTool(String) offered}.
	 */
	public ToolResult call(String name, JsonNode arguments) {
		ComposerTool tool = tools.get(name);
		// Guards callers that skip hasTool. The server checks hasTool before calling.
		if (tool == null) {
			throw new IllegalArgumentException("Unknown tool: " + name);
		}

		return tool.call(arguments);
	}
}
