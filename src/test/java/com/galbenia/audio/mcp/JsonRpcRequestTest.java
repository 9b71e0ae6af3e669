/*
 * Checks the JSON-RPC answers the composer server sends: results and errors echo the request's id
 * in the compact form, and an unreadable message is answered without one.
 */
package com.galbenia.audio.mcp;

import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Test;

public class JsonRpcRequestTest {
	@Test
	public void answersEchoTheIdInCompactForm() throws Exception {
		ObjectMapper mapper = new ObjectMapper();
		JsonRpcRequest request = new JsonRpcRequest(mapper.readTree("{\"jsonrpc\":\"2.0\",\"id\":\"a7\",\"method\":\"ping\"}"));

		assertEquals("{\"jsonrpc\":\"2.0\",\"id\":\"a7\",\"result\":{\"ok\":true}}",
				request.respond(mapper.readTree("{\"ok\":true}")).toString());
		assertEquals("{\"jsonrpc\":\"2.0\",\"id\":\"a7\",\"error\":{\"code\":-32601,\"message\":\"Method not found: x\"}}",
				request.fail(-32601, "Method not found: x").toString());
		assertEquals("{\"jsonrpc\":\"2.0\",\"id\":null,\"error\":{\"code\":-32700,\"message\":\"bad\"}}",
				JsonRpcResponse.error(-32700, "bad").toString());
	}
}
