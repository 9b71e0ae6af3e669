/*
 * Checks the pieces that the whole-text pre-tokenizer gives.
 */
package org.galbenia.ml.tokenization;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

public class PreTokenizerTest {

	@Test
	public void wholeTextKeepsTheInputAsOneSegment() {
		assertEquals(List.of("Hello, world!  It's 2026."),
				PreTokenizer.WHOLE_TEXT.preTokenize("Hello, world!  It's 2026."));
		// Even an empty text gives one segment rather than none.
		assertEquals(List.of(""), PreTokenizer.WHOLE_TEXT.preTokenize(""));
	}
}
