/*
 * One JSON-RPC 2.0 answer: the id of the message it answers and either a result or an error with
 * its code and message. toString gives the compact JSON that is sent back.
 */
package com.galbenia.audio.mcp;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * A JSON-RPC 2.0 response.
 */
public class JsonRpcResponse {
	private static final ObjectMapper MAPPER = new ObjectMapper();

	private final ObjectNode json;

	/**
	 * The successful answer to the message with the given id.
	 *
	 * @param id the id of the message answered, or null
	 * @param result the result
	 */
	public JsonRpcResponse(JsonNode id, JsonNode result) {
		json = envelope(id);
		json.set("result", result);
	}

	/**
	 * The error answer to the message with the given id.
	 *
	 * @param id the id of the message answered, or null when it could not be read
	 * @param code the JSON-RPC error code
	 * @param message what went wrong
	 */
	public JsonRpcResponse(JsonNode id, int code, String message) {
		json = envelope(id);
		ObjectNode error = json.putObject("error");
		error.put("code", code);
		error.put("message", message);
	}

	/** An error answer to a message whose id is unknown. */
	public static JsonRpcResponse error(int code, String message) {
		return new JsonRpcResponse(null, code, message);
	}

	private static ObjectNode envelope(JsonNode id) {
		ObjectNode json = MAPPER.createObjectNode();
		json.put("jsonrpc", "2.0");
		json.set("id", id == null ? NullNode.getInstance() : id);
		return json;
	}

	/** The compact JSON form of this response. */
	@Override
	public String toString() {
		return json.toString();
	}
}
