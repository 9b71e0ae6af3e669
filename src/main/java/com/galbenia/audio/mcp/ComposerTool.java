package com.galbenia.audio.mcp;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.galbenia.io.ConsoleFeatures;

/**
 * A tool offered by the {@link ComposerMcpServer}, which may be called by
 * name with arguments conforming to an input schema.
 *
 * <p>Subclasses implement {@link #apply(ToolArguments)}, returning the result
 * for the client, or throwing a {@link PatternRequestException} when the
 * request itself cannot be rendered. Any other error is reported to the
 * client as a tool failure rather than as a protocol error.</p>
 *
 * @see ComposerTools
 * @see ComposerMcpServer
 */
public abstract class ComposerTool implements ConsoleFeatures {
	private static final ObjectMapper mapper = new ObjectMapper();

	private final String name;
	private final String description;
	private final ObjectNode schema;

	/**
	 * @param name the name of the tool, as it is called
	 * @param description an explanation of what the tool does, for the client
	 * @param schema the JSON schema of the tool's arguments, as JSON text
	 */
	protected ComposerTool(String name, String description, String schema) {
		this.name = name;
		this.description = description;
		try {
			// The schema must be a JSON object. Other JSON fails this cast with
			// ClassCastException, not IllegalStateException.
			this.schema = (ObjectNode) mapper.readTree(schema);
		} catch (JsonProcessingException e) {
			throw new IllegalStateException("Invalid schema for tool " + name, e);
		}
	}

	/**
	 * The name of the tool, as it is called.
	 */
	public String getName() { return name; }

	/**
	 * The definition of the tool, for a {@code tools/list} response.
	 */
	public ObjectNode definition() {
		ObjectNode definition = JsonNodeFactory.instance.objectNode();
		definition.put("name", name);
		definition.put("description", description);
		// A deep copy, so changes to a returned definition cannot alter the stored schema.
		definition.set("inputSchema", schema.deepCopy());
		return definition;
	}

	/**
	 * Calls the tool with the given arguments.
	 */
	public ToolResult call(JsonNode arguments) {
		try {
			return apply(new ToolArguments(name, arguments));
		} catch (PatternRequestException e) {
			return ToolResult.error(e.getMessage());
		} catch (RuntimeException e) {
			warn("Tool " + name + " failed", e);
			return ToolResult.error(name + " failed inside Rings: " + e +
					". The request was valid; retrying may not help.");
		}
	}

	/**
	 * Performs the tool.
	 *
	 * @param args the arguments of the call
	 * @return the result for the client
	 * @throws PatternRequestException if the request cannot be rendered,
	 *                                 naming what is wrong with it
	 */
	protected abstract ToolResult apply(ToolArguments args);
}
