/*
 * Splits text into the segments that a regular expression matches, in order. r50k() gives the
 * split of the r50k byte-level BPE encoding: English contractions, runs of letters, runs of digits
 * and runs of other symbols (each run taking at most one space before it), and whitespace. Text
 * that the expression does not match is dropped, but the r50k expression matches every character.
 */
package org.galbenia.ml.tokenization;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A {@link PreTokenizer} whose segments are the successive matches of a
 * regular expression.
 */
public class RegexPreTokenizer implements PreTokenizer {
	/**
	 * The r50k split, alternatives tried in order: a contraction suffix; a
	 * run of letters, of digits, or of anything else but whitespace, each with
	 * at most one leading space; whitespace up to, but not including, the last
	 * whitespace character before a non-space (which then leads the next
	 * run); and whitespace at the end of the text.
	 */
	private static final String R50K =
			"'s|'t|'re|'ve|'m|'ll|'d| ?\\p{L}+| ?\\p{N}+| ?[^\\s\\p{L}\\p{N}]+|\\s+(?!\\S)|\\s+";

	private final Pattern pattern;
	private final String description;

	private RegexPreTokenizer(Pattern pattern, String description) {
		this.pattern = pattern;
		this.description = description;
	}

	/**
	 * The pre-tokenizer of the r50k encoding.
	 */
	public static RegexPreTokenizer r50k() {
		return new RegexPreTokenizer(Pattern.compile(R50K),
				"r50k: contractions, letter, digit and symbol runs with one leading space, whitespace");
	}

	@Override
	public List<String> preTokenize(String text) {
		List<String> segments = new ArrayList<>();
		Matcher matcher = pattern.matcher(text);
		while (matcher.find()) segments.add(matcher.group());
		return segments;
	}

	@Override
	public String getDescription() {
		return description;
	}
}
