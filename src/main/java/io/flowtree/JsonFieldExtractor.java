/*
 * Small JSON helpers shared by the flowtree controller: reading single top-level fields from a
 * request body, escaping strings for hand-built JSON, and writing string and numeric maps.
 */
package io.flowtree;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads top-level fields from JSON text and writes small JSON fragments.
 *
 * <p>Every reader is lenient: text that is {@code null}, not JSON, or not an object yields the
 * "absent" answer ({@code null}, {@code false}) rather than an exception, so request handlers can
 * treat a malformed body like a body missing the field.</p>
 */
public final class JsonFieldExtractor {
	/** The shared Jackson mapper used for parsing and for building JSON trees. */
	public static final ObjectMapper MAPPER = new ObjectMapper();

	private JsonFieldExtractor() {
	}

	/** Parses the text as a JSON object, or returns null when it is not one. */
	private static JsonNode field(String json, String field) {
		if (json == null || field == null) return null;
		try {
			JsonNode root = MAPPER.readTree(json);
			if (root == null || !root.isObject()) return null;
			return root.get(field);
		} catch (JsonProcessingException e) {
			return null;
		}
	}

	/**
	 * Returns the value of a top-level field as text.
	 *
	 * @param json  the JSON object text
	 * @param field the field name
	 * @return the string value, the text form of a number or boolean, or null when the field is
	 *         absent, JSON null, an object or an array
	 */
	public static String extractString(String json, String field) {
		JsonNode node = field(json, field);
		if (node == null || node.isNull() || node.isContainerNode()) return null;
		return node.asText();
	}

	/**
	 * Returns the value of a top-level boolean field.
	 *
	 * @return true only when the field is the JSON literal {@code true} or the string "true"
	 */
	public static boolean extractBoolean(String json, String field) {
		JsonNode node = field(json, field);
		if (node == null) return false;
		if (node.isBoolean()) return node.booleanValue();
		return node.isTextual() && "true".equalsIgnoreCase(node.textValue().trim());
	}

	/** Returns true when the JSON object has the top-level field, even if its value is null. */
	public static boolean hasField(String json, String field) {
		return field(json, field) != null;
	}

	/**
	 * Returns the value of a top-level numeric field.
	 *
	 * @return the number as a double, a numeric string parsed as a double, or null when the field
	 *         is absent or not a number
	 */
	public static Double getNumber(String json, String field) {
		JsonNode node = field(json, field);
		if (node == null) return null;
		if (node.isNumber()) return node.doubleValue();
		if (node.isTextual()) {
			try {
				return Double.parseDouble(node.textValue().trim());
			} catch (NumberFormatException e) {
				return null;
			}
		}
		return null;
	}

	/**
	 * Escapes text for use inside a JSON string literal (without the surrounding quotes).
	 *
	 * @return the escaped text, or the empty string for null
	 */
	public static String escapeJson(String text) {
		if (text == null) return "";
		StringBuilder out = new StringBuilder(text.length() + 8);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '"' -> out.append("\\\"");
				case '\\' -> out.append("\\\\");
				case '\n' -> out.append("\\n");
				case '\r' -> out.append("\\r");
				case '\t' -> out.append("\\t");
				case '\b' -> out.append("\\b");
				case '\f' -> out.append("\\f");
				default -> {
					if (c < 0x20) {
						out.append(String.format("\\u%04x", (int) c));
					} else {
						out.append(c);
					}
				}
			}
		}
		return out.toString();
	}

	/** Writes a string-to-string map as a JSON object, keeping the map's order. */
	public static String toJsonObject(Map<String, String> map) {
		ObjectNode node = MAPPER.createObjectNode();
		if (map != null) {
			for (Map.Entry<String, String> e : map.entrySet()) node.put(e.getKey(), e.getValue());
		}
		return node.toString();
	}

	/**
	 * Parses a JSON object whose values are strings into a map, in document order. Non-string
	 * values are kept in their text form; text that is not a JSON object gives an empty map.
	 */
	public static Map<String, String> parseStringObject(String json) {
		Map<String, String> map = new LinkedHashMap<>();
		if (json == null) return map;
		try {
			JsonNode root = MAPPER.readTree(json);
			if (root == null || !root.isObject()) return map;
			Iterator<Map.Entry<String, JsonNode>> it = root.properties().iterator();
			while (it.hasNext()) {
				Map.Entry<String, JsonNode> e = it.next();
				map.put(e.getKey(), e.getValue().isNull() ? null : e.getValue().asText());
			}
		} catch (JsonProcessingException e) {
			// Not JSON: treated as no entries.
		}
		return map;
	}

	/** Appends {@code ,"name":{...}} with the map's numeric values to a JSON object being built. */
	public static void appendDoubleMapJson(StringBuilder json, String name, Map<String, Double> map) {
		appendMap(json, name, map);
	}

	/** Appends {@code ,"name":{...}} with the map's whole-number values to a JSON object being built. */
	public static void appendLongMapJson(StringBuilder json, String name, Map<String, Long> map) {
		appendMap(json, name, map);
	}

	private static void appendMap(StringBuilder json, String name, Map<String, ? extends Number> map) {
		json.append(",\"").append(escapeJson(name)).append("\":{");
		boolean first = true;
		if (map != null) {
			for (Map.Entry<String, ? extends Number> e : map.entrySet()) {
				if (!first) json.append(',');
				first = false;
				json.append('"').append(escapeJson(e.getKey())).append("\":");
				Number v = e.getValue();
				json.append(v == null ? "null" : v.toString());
			}
		}
		json.append('}');
	}
}
