package com.galbenia.audio.mcp;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * A single JSON-RPC 2.0 message received from a client.
 *
 * <p>This describes only what the message structurally is; its answers are
 * built as {@link JsonRpcResponse}s.</p>
 *
 * @see JsonRpcResponse
 */
public class JsonRpcRequest {
	private final JsonNode message;

	/**
	 * Wraps a message found in the request stream.
	 *
	 * @param message the message; must be a JSON object
	 */
	public JsonRpcRequest(JsonNode message) {
		// A null or non-object node is rejected here, so every accessor below can use get and path
		// on an object without checking.
		if (message == null || !message.isObject()) {
			throw new IllegalArgumentException("A JSON-RPC message must be an object");
		}

		this.message = message;
	}

	/**
	 * Returns true when this message is a response rather than a request: it
	 * has no method but carries a result or an error.
	 *
	 * @return true when this message is a response
	 */
	public boolean isResponse() {
		// A message carrying both a method and a result counts as a request, since the method
		// wins.
		return !message.has("method") && (message.has("result") || message.has("error"));
	}

	/**
	 * Describes what is wrong with this message, or returns null when it is a
	 * well-formed JSON-RPC 2.0 request.
	 *
	 * @return a description of the problem; null when there is none
	 */
	public String getProblem() {
		JsonNode method = message.get("method");
		if (method == null) {
			return "The message has no method";
		} else if (!method.isTextual() || !"2.0".equals(message.path("jsonrpc").asText())) {
			return "Expected a JSON-RPC 2.0 request with a method name";
		}

		return null;
	}

	/**
	 * Returns true when the message carries no id, requiring no response.
	 *
	 * @return true when this message is a notification
	 */
	public boolean isNotification() {
		JsonNode id = message.get("id");
		// An explicit JSON null id is treated like an absent one, so neither gets a response.
		return id == null || id.isNull();
	}

	/**
	 * Returns the method the message asks the server to perform.
	 *
	 * @return the method name
	 */
	public String getMethod() {
		return message.path("method").asText();
	}

	/**
	 * Returns the parameters of this message, a missing node when there were none.
	 *
	 * @return the parameters, or a missing node
	 */
	public JsonNode getParams() {
		return message.path("params");
	}

	/**
	 * Builds the successful answer to this message.
	 *
	 * @param result the result
	 * @return the answer
	 */
	public JsonRpcResponse respond(JsonNode result) {
		// The id is echoed as given, so a string id stays a string; a notification passes null
		// here.
		return new JsonRpcResponse(message.get("id"), result);
	}

	/**
	 * Builds the JSON-RPC error answer to this message.
	 *
	 * @param code the error code
	 * @param message the error message
	 * @return the answer
	 */
	public JsonRpcResponse fail(int code, String message) {
		// this.message is needed because the parameter named message shadows the field.
		return new JsonRpcResponse(this.message.get("id"), code, message);
	}
}
