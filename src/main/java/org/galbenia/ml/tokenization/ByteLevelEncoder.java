/*
 * The reversible map between bytes and printable characters that byte-level BPE works in. Each of
 * the 256 byte values has its own character: the printable Latin-1 characters stand for their own
 * byte, and the remaining bytes (controls, space, and a few others) are given the characters from
 * U+0100 upwards in byte order. Text is encoded through its UTF-8 bytes, so every string maps to a
 * string of these characters with one character per byte, and decode gives the bytes back.
 */
package org.galbenia.ml.tokenization;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Maps bytes to the characters byte-level BPE vocabularies are written in,
 * one character per byte, and back.
 */
public final class ByteLevelEncoder {
	/** The character of each byte value, indexed by the unsigned byte. */
	private static final char[] BYTE_TO_CHAR = new char[256];

	/** The byte of each character that stands for one, or -1; indexed by character. */
	private static final int[] CHAR_TO_BYTE;

	static {
		int next = 256;
		for (int b = 0; b < 256; b++) {
			// '!' to '~', '¡' to '¬' and '®' to 'ÿ' are printable and stand for themselves; every
			// other byte takes the next unused character from U+0100.
			boolean printable = (b >= '!' && b <= '~') || (b >= 0xA1 && b <= 0xAC) || (b >= 0xAE && b <= 0xFF);
			BYTE_TO_CHAR[b] = printable ? (char) b : (char) next++;
		}

		CHAR_TO_BYTE = new int[next];
		Arrays.fill(CHAR_TO_BYTE, -1);
		for (int b = 0; b < 256; b++) CHAR_TO_BYTE[BYTE_TO_CHAR[b]] = b;
	}

	private ByteLevelEncoder() { }

	/**
	 * Encodes bytes as their byte-level characters.
	 *
	 * @param bytes The bytes to encode
	 * @return A string with one character per byte
	 */
	public static String encode(byte[] bytes) {
		char[] chars = new char[bytes.length];
		for (int i = 0; i < bytes.length; i++) chars[i] = BYTE_TO_CHAR[bytes[i] & 0xFF];
		return new String(chars);
	}

	/**
	 * Encodes a text's UTF-8 bytes as their byte-level characters.
	 *
	 * @param text The text to encode
	 * @return A string with one character per UTF-8 byte of the text
	 */
	public static String encode(String text) {
		return encode(text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Gives back the bytes that a string of byte-level characters stands for.
	 *
	 * @param encoded A string of byte-level characters
	 * @return One byte per character
	 * @throws IllegalArgumentException if a character stands for no byte
	 */
	public static byte[] decode(String encoded) {
		byte[] bytes = new byte[encoded.length()];
		for (int i = 0; i < bytes.length; i++) {
			char c = encoded.charAt(i);
			int b = c < CHAR_TO_BYTE.length ? CHAR_TO_BYTE[c] : -1;
			if (b < 0) {
				throw new IllegalArgumentException("Character U+" + String.format("%04X", (int) c) +
						" at position " + i + " stands for no byte");
			}
			bytes[i] = (byte) b;
		}
		return bytes;
	}
}
