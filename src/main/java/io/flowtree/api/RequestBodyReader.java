package io.flowtree.api;

import fi.iki.elonen.NanoHTTPD;

import io.flowtree.github.GitHubProxyHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.galbenia.io.ConsoleFeatures;

/**
 * Production {@link GitHubProxyHandler.BodyReader}.
 *
 * <p>Two read paths, chosen by the intercepted HTTP method:</p>
 *
 * <ul>
 *   <li><b>PATCH</b> &mdash; the body is read straight off the session input
 *       stream. A malformed body is reported, never silently truncated:
 *       a missing, unparseable, out-of-range, or unsatisfied
 *       {@code Content-Length} throws
 *       {@link GitHubProxyHandler.BodyReader.InvalidRequestBodyException}.</li>
 *   <li><b>Any other method</b> &mdash; the NanoHTTPD body map
 *       ({@code postData}, or the temp file under {@code content}).</li>
 * </ul>
 *
 * @see GitHubProxyHandler
 */
public class RequestBodyReader implements GitHubProxyHandler.BodyReader,
		ConsoleFeatures {

	/**
	 * Hard cap on an accepted PATCH body, enforced before the body is read,
	 * so a client-chosen {@code Content-Length} cannot drive an unbounded
	 * allocation.
	 */
	public static final int MAX_BODY_BYTES = 4 * 1024 * 1024;

	/**
	 * Returns null for a non-PATCH request with no readable body, but a bad PATCH body always
	 * throws rather than returning null.
	 */
	@Override
	public String read(NanoHTTPD.IHTTPSession session) {
		if (NanoHTTPD.Method.PATCH.equals(session.getMethod())) {
			try {
				return readPatchBody(session);
			} catch (IOException e) {
				// The I/O failure is rethrown as the same invalid-body exception as a bad header,
				// so callers handle one failure type for PATCH.
				throw new GitHubProxyHandler.BodyReader.InvalidRequestBodyException(
						"could not read PATCH request body: " + e.getMessage());
			}
		}

		try {
			Map<String, String> bodyMap = new HashMap<>();
			// parseBody fills the map: a non-form body lands under postData, while a body written
			// to a temp file leaves its path under content.
			session.parseBody(bodyMap);

			if (bodyMap.containsKey("postData")) {
				return bodyMap.get("postData");
			}

			String contentFile = bodyMap.get("content");
			if (contentFile == null || contentFile.isEmpty()) {
				// No body at all yields null, not an empty string.
				return null;
			}

			return Files.readString(Path.of(contentFile), StandardCharsets.UTF_8);
		} catch (IOException | NanoHTTPD.ResponseException e) {
			warn("Error reading body: " + e.getMessage());
			return null;
		}
	}

	/**
	 * Reads the PATCH body straight off the session input stream.
	 *
	 * <p>The declared {@code Content-Length} is validated up front &mdash;
	 * present, numeric, within the {@link #MAX_BODY_BYTES} cap &mdash; and the
	 * body must then be supplied in full; a short read is rejected rather than
	 * forwarded.</p>
	 *
	 * @throws InvalidRequestBodyException if the framing headers are absent,
	 *         unparseable, out of range, or the body is cut short
	 */
	private String readPatchBody(NanoHTTPD.IHTTPSession session) throws IOException {
		String lengthHeader = session.getHeaders().get("content-length");
		if (lengthHeader == null || lengthHeader.isBlank()) {
			throw new InvalidRequestBodyException(
					"a PATCH request requires a Content-Length header");
		}

		long declared;
		try {
			declared = Long.parseLong(lengthHeader.trim());
		} catch (NumberFormatException e) {
			throw new InvalidRequestBodyException(
					"unparseable Content-Length header: " + lengthHeader.trim());
		}

		// The upper bound also makes the int cast below lossless; for example, 5000000 bytes is
		// rejected before any read.
		if (declared < 0 || declared > MAX_BODY_BYTES) {
			throw new InvalidRequestBodyException("Content-Length " + declared
					+ " is outside the accepted range 0.." + MAX_BODY_BYTES + " bytes");
		}

		// readNBytes blocks until the declared count or end of stream, so a shorter array means
		// the client closed early.
		byte[] body = session.getInputStream().readNBytes((int) declared);
		if (body.length != declared) {
			throw new InvalidRequestBodyException("truncated request body: read "
					+ body.length + " of " + declared + " declared bytes");
		}

		// The bytes are decoded as UTF-8 whatever charset the request declares; invalid sequences
		// become replacement characters.
		return new String(body, StandardCharsets.UTF_8);
	}
}
