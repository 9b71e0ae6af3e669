/*
 * Content signatures: the SHA-256 digest of a text as lower-case hexadecimal, used where two
 * pieces of content must be recognised as identical without storing them.
 */
package io.galbenia.uml;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * Digests that identify content.
 */
public final class Signature {
	private Signature() { }

	/**
	 * The SHA-256 digest of the text's UTF-8 bytes.
	 *
	 * @param text the text; null is digested as the empty string
	 * @return 64 lower-case hexadecimal digits
	 */
	public static String sha256(String text) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			byte[] hash = digest.digest((text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
			return HexFormat.of().formatHex(hash);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException("SHA-256 is not available", e);
		}
	}
}
