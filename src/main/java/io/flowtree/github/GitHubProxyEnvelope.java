/*
 * Serializes one proxied GitHub response as the envelope JSON text: the status, the Link header,
 * then the body. toJson first tries a strict UTF-8 decode through text. A body that decodes
 * becomes a JSON value through encodeText, and one that fails is written as base64 with an
 * encoding marker.
 */
package io.flowtree.github;

import io.flowtree.JsonFieldExtractor;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * The JSON envelope the pod proxy returns for each proxied GitHub call.
 *
 * <p>A text body is carried as a JSON value; a body that is not valid UTF-8 is
 * carried as base64, so binary content survives the round trip intact.</p>
 *
 * @param status      the GitHub HTTP status code
 * @param linkHeader  the {@code Link} header, for pagination, or {@code null}
 * @param body        the raw response body
 * @param contentType the response {@code Content-Type}, or {@code null}
 */
public record GitHubProxyEnvelope(int status, String linkHeader, byte[] body, String contentType) {

	/**
	 * Serializes this response as the proxy JSON envelope.
	 *
	 * @return the envelope JSON text
	 */
	public String toJson() {
		StringBuilder json = new StringBuilder();
		json.append("{\"status\":").append(status);
		// A missing Link header is written as an empty JSON string, so the link field is always
		// present.
		json.append(",\"link\":\"")
				.append(JsonFieldExtractor.escapeJson(linkHeader != null ? linkHeader : ""))
				.append("\"");

		String text = text();
		// text returns null only when the bytes are not valid UTF-8, and only then are the base64
		// form and its encoding field used.
		if (text == null) {
			json.append(",\"encoding\":\"base64\",\"body\":\"")
					.append(Base64.getEncoder().encodeToString(body)).append("\"");
		} else {
			json.append(",\"body\":").append(encodeText(text));
		}

		json.append("}");
		return json.toString();
	}

	/**
	 * Encodes a decoded body as a JSON value. An empty body becomes {@code null},
	 * a JSON body is embedded verbatim, and any other body is embedded as a JSON
	 * string.
	 *
	 * @param text the decoded body text
	 * @return the JSON value for the body
	 */
	private String encodeText(String text) {
		if (text.isEmpty()) return "null";
		// Any content type containing "json", such as application/json; charset=utf-8, is taken to
		// be JSON text already and is inserted unquoted.
		if (contentType != null && contentType.contains("json")) return text;
		return "\"" + JsonFieldExtractor.escapeJson(text) + "\"";
	}

	/**
	 * Decodes the body as UTF-8 text.
	 *
	 * @return the body text, or {@code null} when the body is not valid UTF-8
	 */
	private String text() {
		try {
			// REPORT makes malformed bytes throw instead of becoming replacement characters, so
			// binary content goes to base64 rather than being altered.
			return StandardCharsets.UTF_8.newDecoder()
					.onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT)
					.decode(ByteBuffer.wrap(body))
					.toString();
		} catch (CharacterCodingException e) {
			return null;
		}
	}
}
