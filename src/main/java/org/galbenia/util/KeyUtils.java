/*
 * Makes keys: generateKey gives a fresh random identifier in the standard lowercase UUID form
 * (used for file names, recordings and jobs), and hash gives the SHA-256 digest of a text as
 * lowercase hexadecimal, the same for the same text.
 */
package org.galbenia.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.UUID;

/**
 * Random and content-derived keys.
 */
public final class KeyUtils {
	private KeyUtils() { }

	/**
	 * A new random key: a version-4 UUID written as 36 lowercase characters, hexadecimal groups
	 * of 8-4-4-4-12 joined by hyphens.
	 *
	 * @return the key
	 */
	public static String generateKey() {
		return UUID.randomUUID().toString();
	}

	/**
	 * The SHA-256 digest of the UTF-8 bytes of a text, as 64 lowercase hexadecimal characters.
	 *
	 * @param text the text to digest
	 * @return the digest
	 */
	public static String hash(String text) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			return HexFormat.of().formatHex(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform is required to provide SHA-256.
			throw new IllegalStateException("SHA-256 is not available", e);
		}
	}
}
