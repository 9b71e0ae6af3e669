package com.galbenia.audio.mcp;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Base64;

/**
 * The MCP result of one tool invocation: a content array, starting with a text part,
 * plus an {@code isError} flag. Audio parts can be appended with
 * {@link #addAudio(String, byte[])}.
 */
public class ToolResult extends ObjectNode {
	protected ToolResult(String text, boolean isError) {
		super(JsonNodeFactory.instance);
		// The text part is always the first content entry; audio parts are appended after it.
		ObjectNode content = putArray("content").addObject();
		content.put("type", "text");
		content.put("text", text);
		// isError marks a failed call; a failure is reported inside the result rather than thrown.
		put("isError", isError);
	}

	/**
	 * Appends a base64-encoded audio content part to the result's content array.
	 *
	 * @param mimeType MIME type of the audio data, e.g. {@code "audio/wav"}.
	 * @param data     Raw audio bytes to be base64-encoded.
	 */
	public void addAudio(String mimeType, byte[] data) {
		// The cast holds because the constructor always creates "content" as an array.
		ObjectNode audio = ((ArrayNode) get("content")).addObject();
		audio.put("type", "audio");
		audio.put("mimeType", mimeType);
		// Base64 grows data by a third: 3 bytes become 4 characters.
		audio.put("data", Base64.getEncoder().encodeToString(data));
	}

	/** A successful result whose only content is {@code text}. */
	public static ToolResult text(String text) {
		return new ToolResult(text, false);
	}

	/** A successful result whose text is the pretty-printed {@code value}. */
	public static ToolResult json(JsonNode value) {
		return text(value.toPrettyString());
	}

	/** An error result carrying {@code message} as its text. */
	public static ToolResult error(String message) {
		return new ToolResult(message, true);
	}
}
