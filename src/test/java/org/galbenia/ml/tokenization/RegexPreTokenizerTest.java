/*
 * Checks the segments of the r50k pre-tokenizer.
 */
package org.galbenia.ml.tokenization;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

public class RegexPreTokenizerTest {

	@Test
	public void r50kSplitsContractionsRunsAndWhitespace() {
		// Each run takes one space before it; of two spaces, the first stands alone. A contraction
		// suffix is its own segment, letters and digits part, symbols run together.
		assertEquals(List.of("Hello", ",", " world", "!", " ", " It", "'s", " 2026", "abc", " ?!", "\n"),
				RegexPreTokenizer.r50k().preTokenize("Hello, world!  It's 2026abc ?!\n"));
		// Trailing whitespace is one segment; a tab does not lead a run as a space does
		assertEquals(List.of("don", "'t", "\t", "go", "  "),
				RegexPreTokenizer.r50k().preTokenize("don't\tgo  "));
	}
}
