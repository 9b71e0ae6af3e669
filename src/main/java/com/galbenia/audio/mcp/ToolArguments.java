package com.galbenia.audio.mcp;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;

import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.StreamSupport;

/**
 * Typed, validating access to one tool call's JSON arguments. Accessors return null for
 * absent or JSON-null values and throw {@link PatternRequestException} for values of
 * the wrong type; {@link #integer(String, int)} supplies defaults for optional numeric
 * parameters.
 */
public class ToolArguments {
	private final JsonNode arguments;

	/**
	 * @param tool      The tool name, for error messages.
	 * @param arguments The raw {@code arguments} object, or null for a call that
	 *                  supplied none.
	 * @throws PatternRequestException if {@code arguments} is present but not an object.
	 */
	public ToolArguments(String tool, JsonNode arguments) {
		// Missing arguments and JSON-null arguments become an empty object, so every accessor then
		// returns null instead of failing.
		this.arguments = arguments == null || arguments.isNull()
				? JsonNodeFactory.instance.objectNode() : arguments;
		if (!this.arguments.isObject()) {
			throw new PatternRequestException("The arguments of " + tool + " must be a JSON object");
		}
	}

	public String text(String name) {
		return argument(name, JsonNode::isTextual, "a string", JsonNode::asText);
	}

	public List<String> textList(String name) {
		// Every element must be textual; an empty array passes and yields an empty list.
		return argument(name,
				v -> v.isArray() && StreamSupport.stream(v.spliterator(), false)
						.allMatch(JsonNode::isTextual),
				"an array of strings",
				v -> StreamSupport.stream(v.spliterator(), false)
						.map(JsonNode::asText)
						.toList());
	}

	public Boolean bool(String name) {
		return argument(name, JsonNode::isBoolean, "true or false", JsonNode::asBoolean);
	}

	public Double number(String name) {
		// Integers and fractions are both accepted and widened to double.
		return argument(name, JsonNode::isNumber, "a number", JsonNode::asDouble);
	}

	public Integer integer(String name) {
		// canConvertToInt rejects integral values outside int range, such as 3000000000, so asInt
		// never truncates silently.
		return argument(name, v -> v.isIntegralNumber() && v.canConvertToInt(),
				"an integer", JsonNode::asInt);
	}

	/** The optional integer {@code name}, or {@code fallback} when absent or null. */
	public int integer(String name, int fallback) {
		Integer value = integer(name);
		return value == null ? fallback : value;
	}

	private <T> T argument(String name, Predicate<JsonNode> valid, String expected,
						   Function<JsonNode, T> convert) {
		JsonNode value = arguments.get(name);
		// An absent key and an explicit JSON null are treated the same.
		if (value == null || value.isNull()) return null;
		if (!valid.test(value)) {
			throw new PatternRequestException("'" + name + "' must be " + expected);
		}
		return convert.apply(value);
	}
}
