package org.galbenia.util;

import java.util.Locale;

/**
 * Pure functions backing the SMS compliance program: message formatting and
 * inbound keyword handling.
 *
 * <p>Three concerns live here:</p>
 * <ul>
 *   <li><b>Message framing</b>: {@link #PREFIX} and {@link #OPT_OUT_SUFFIX}.</li>
 *   <li><b>Alerts</b>: {@link #formatAlert(String)}, which formats and
 *       truncates an alert body into a single GSM-7 segment.</li>
 *   <li><b>Keyword replies</b>: {@link #classifyInbound(String)} and
 *       {@link #replyFor(Keyword)}.</li>
 * </ul>
 *
 * @see Gsm7
 */
public final class SmsComplianceProgram {

	/**
	 * Brand identifier prepended to every message so the recipient knows the
	 * sender.
	 */
	public static final String BRAND = "Brightfield Labs";

	/**
	 * Sender-identification prefix that every message starts with.
	 */
	public static final String PREFIX = BRAND + ": ";

	/**
	 * Mandatory opt-out instruction appended to every message {@link #formatAlert(String)}
	 * produces.
	 */
	public static final String OPT_OUT_SUFFIX = " Reply STOP to unsubscribe, HELP for assistance.";

	/** The single-segment ceiling, in GSM-7 septets. */
	public static final int MAX_SEGMENT_SEPTETS = 160;

	/** Marker appended when the body must be truncated to fit one segment. */
	private static final String ELLIPSIS = "...";

	/**
	 * The STOP reply text. It confirms the unsubscribe only.
	 */
	public static final String STOP_REPLY =
			"Brightfield Labs: You have been unsubscribed and will receive no further messages."
					+ " Reply START to resubscribe.";

	/** The START (re-subscribe) reply text. */
	public static final String START_REPLY =
			"Brightfield Labs: You are resubscribed to work updates. Msg frequency varies."
					+ " Msg&data rates may apply. Reply HELP for help, STOP to unsubscribe.";

	/** The HELP reply text. */
	public static final String HELP_REPLY =
			"Brightfield Labs: Automated work updates for developers."
					+ " Help: https://www.brightfield.example/privacy."
					+ " Msg&data rates may apply. Reply STOP to unsubscribe.";

	private SmsComplianceProgram() { }

	/**
	 * An inbound message's keyword classification.
	 *
	 * <p>Matching is case-insensitive and trims whitespace, so {@code "Stop"},
	 * {@code "stop"} and {@code " STOP "} all classify the same. {@link #NONE}
	 * means the message is not a keyword and gets no reply.</p>
	 */
	public enum Keyword {
		/** Unsubscribe — stop all messages. */
		STOP,
		/** Re-subscribe — resume messages. */
		START,
		/** Provide help / contact information. */
		HELP,
		/** Not a keyword — no reply. */
		NONE
	}

	/**
	 * Formats an alert body into an outbound SMS.
	 *
	 * <p>The result is the brand prefix plus the body plus the mandatory opt-out
	 * suffix. If the combined message would exceed {@link #MAX_SEGMENT_SEPTETS},
	 * the body is truncated and an ellipsis is appended so the prefix and opt-out
	 * are never lost.</p>
	 *
	 * @param alertText the alert body, normalized via {@link Gsm7#normalize(String)}.
	 *                  {@code null} is treated as empty.
	 * @return the formatted alert
	 */
	public static String formatAlert(String alertText) {
		// Trimming happens before normalization, so surrounding whitespace never consumes septets;
		// a null body yields just the prefix followed by the opt-out suffix.
		String core = Gsm7.normalize(alertText == null ? "" : alertText.trim());
		// Prefix and suffix are measured in septets rather than chars, so any extended-table
		// character they contain is counted at its real cost.
		int fixedOverhead = Gsm7.septetLength(PREFIX) + Gsm7.septetLength(OPT_OUT_SUFFIX);
		// Septets left for the body; only this portion is ever shortened, which keeps the prefix
		// and opt-out intact.
		int budget = MAX_SEGMENT_SEPTETS - fixedOverhead;

		// Bodies of exactly the budget length pass unchanged; the ellipsis appears only when the
		// body is strictly longer.
		if (Gsm7.septetLength(core) > budget) {
			core = truncate(core, budget);
		}

		return PREFIX + core + OPT_OUT_SUFFIX;
	}

	/**
	 * Truncates {@code text} so that appending {@link #ELLIPSIS} keeps the result
	 * within {@code maxSeptets}. Walks character-by-character, measuring each
	 * character's septet cost, so no character is split.
	 */
	private static String truncate(String text, int maxSeptets) {
		// The ellipsis is counted by char length, which equals its septet length because '.' is a
		// single basic-table septet.
		int ellipsisLength = ELLIPSIS.length();
		if (maxSeptets <= ellipsisLength) {
			// With a budget of three or fewer septets the result is only part of the ellipsis, and
			// an empty string when the budget is zero or negative.
			return ELLIPSIS.substring(0, Math.max(0, maxSeptets));
		}

		int contentBudget = maxSeptets - ellipsisLength;
		StringBuilder out = new StringBuilder();
		int used = 0;

		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// Each char is measured separately so a two-septet extended character either fits
			// whole or stops the loop, never leaving half an escape sequence.
			int charLength = Gsm7.septetLength(String.valueOf(c));
			// Stops at the first char that overflows instead of skipping it, so the kept text is
			// always an unbroken prefix of the body.
			if (used + charLength > contentBudget) break;
			out.append(c);
			used += charLength;
		}

		// Trailing whitespace is dropped before the ellipsis, so the result never reads "word
		// ..."; this only shortens the result, so it stays within budget.
		return out.toString().stripTrailing() + ELLIPSIS;
	}

	/**
	 * Classifies an inbound message as a keyword.
	 *
	 * <p>Matching is case-insensitive and trimmed, covering the unsubscribe words
	 * (STOP/STOPALL/UNSUBSCRIBE/CANCEL/END/QUIT), the re-subscribe words
	 * (START/UNSTOP/YES), and the help words (HELP/INFO). Anything else is
	 * {@link Keyword#NONE}.</p>
	 *
	 * @param body the raw inbound message body; {@code null} is treated as empty
	 * @return the classified keyword
	 */
	public static Keyword classifyInbound(String body) {
		// Locale.ROOT keeps upper-casing stable across default locales, so keyword matching does
		// not depend on the host locale.
		String normalized = body == null ? "" : body.trim().toUpperCase(Locale.ROOT);

		// Only an exact whole-message match counts; "STOP please" or "stop." classify as NONE.
		switch (normalized) {
			case "STOP":
			case "STOPALL":
			case "UNSUBSCRIBE":
			case "CANCEL":
			case "END":
			case "QUIT":
				return Keyword.STOP;

			case "START":
			case "UNSTOP":
			case "YES":
				return Keyword.START;

			case "HELP":
			case "INFO":
				return Keyword.HELP;

			default:
				return Keyword.NONE;
		}
	}

	/**
	 * Returns the reply for a {@link Keyword}, or {@code null} for
	 * {@link Keyword#NONE} (which gets no reply).
	 */
	public static String replyFor(Keyword keyword) {
		// A null keyword throws NullPointerException here, because switching on an enum
		// dereferences it.
		switch (keyword) {
			case STOP: return STOP_REPLY;
			case START: return START_REPLY;
			case HELP: return HELP_REPLY;
			case NONE:
			default: return null;
		}
	}
}
