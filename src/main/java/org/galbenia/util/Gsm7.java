/*
 * The GSM 03.38 seven-bit alphabet used by SMS: measures text in septets (characters of the
 * extension table cost two) and normalises text so that it can be sent in that alphabet.
 */
package org.galbenia.util;

/**
 * Septet counting and normalisation for the GSM-7 SMS alphabet.
 *
 * <p>A single SMS segment holds 160 septets. Characters of the basic table cost one septet,
 * characters of the extension table ({@code ^ { } \ [ ] ~ | €} and form feed) cost two, and any
 * other character cannot be sent in GSM-7 at all; {@link #normalize(String)} replaces those.</p>
 */
public final class Gsm7 {
	/** The basic character table, in code order. */
	private static final String BASIC =
			"@£$¥èéùìòÇ\nØø\rÅåΔ_ΦΓΛΩΠΨΣΘΞ\u001BÆæßÉ !\"#¤%&'()*+,-./0123456789:;<=>?"
			+ "¡ABCDEFGHIJKLMNOPQRSTUVWXYZÄÖÑÜ§¿abcdefghijklmnopqrstuvwxyzäöñüà";

	/** Characters reached through the escape code, each costing two septets. */
	private static final String EXTENSION = "\f^{}\\[~]|€";

	private Gsm7() { }

	/**
	 * Whether the character can be sent in GSM-7.
	 *
	 * @param c the character
	 * @return true for characters of the basic or extension table (escape excluded)
	 */
	public static boolean isEncodable(char c) {
		return c != '\u001B' && (BASIC.indexOf(c) >= 0 || EXTENSION.indexOf(c) >= 0);
	}

	/**
	 * The length of the text in septets.
	 *
	 * @param text the text, which should already be {@link #normalize normalised}
	 * @return one septet per basic character and two per extension character; a character
	 *         outside GSM-7 is counted as one (it is replaced by one character when normalised)
	 */
	public static int septetLength(String text) {
		if (text == null) return 0;
		int septets = 0;
		for (int i = 0; i < text.length(); i++) {
			septets += EXTENSION.indexOf(text.charAt(i)) >= 0 ? 2 : 1;
		}
		return septets;
	}

	/**
	 * Rewrites text into the GSM-7 alphabet: typographic quotes, dashes, ellipses and special
	 * spaces become their plain forms, accented letters outside the table lose their accent, tabs
	 * become spaces, and anything still unencodable becomes {@code ?}.
	 *
	 * @param text the text; null gives the empty string
	 * @return text made only of GSM-7 characters
	 */
	public static String normalize(String text) {
		if (text == null) return "";
		StringBuilder out = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			String plain = switch (c) {
				case '\u2018', '\u2019', '\u201A', '\u2032', '`', '\u00B4' -> "'";
				case '\u201C', '\u201D', '\u201E', '\u2033', '\u00AB', '\u00BB' -> "\"";
				case '\u2010', '\u2011', '\u2012', '\u2013', '\u2014', '\u2015', '\u2212' -> "-";
				case '\u2026' -> "...";
				case '\u00A0', '\u2002', '\u2003', '\u2009', '\u202F', '\t' -> " ";
				case '\u2192' -> "->";
				case '\u2190' -> "<-";
				case '\u200B', '\u200C', '\u200D', '\uFEFF' -> "";
				default -> null;
			};
			if (plain != null) {
				out.append(plain);
			} else if (isEncodable(c)) {
				out.append(c);
			} else {
				String stripped = java.text.Normalizer.normalize(String.valueOf(c), java.text.Normalizer.Form.NFD)
						.replaceAll("\\p{M}", "");
				boolean ok = !stripped.isEmpty();
				for (int j = 0; j < stripped.length(); j++) ok &= isEncodable(stripped.charAt(j));
				out.append(ok ? stripped : "?");
			}
		}
		return out.toString();
	}
}
