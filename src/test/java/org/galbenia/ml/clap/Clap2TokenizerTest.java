/*
 * Checks CLAP-2 caption tokens over a rank file that the test writes: BOS and EOS around the
 * caption, the context limit, and a vocabulary that reaches the control tokens.
 */
package org.galbenia.ml.clap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

public class Clap2TokenizerTest {
	/** a, b, c, space, bc, ab. */
	private static Path rankFile(String content) throws IOException {
		Path file = Files.createTempFile("clap2", ".tiktoken");
		file.toFile().deleteOnExit();
		return Files.writeString(file, content);
	}

	@Test
	public void captionIsWrappedInBosAndEos() throws IOException {
		Clap2Tokenizer tokenizer = new Clap2Tokenizer(rankFile("YQ== 0\nYg== 1\nYw== 2\nIA== 3\nYmM= 4\nYWI= 5\n"));

		// BOS 50259, "abc" as a and bc, " ab", EOS 50257; decoding drops the markers
		int[] ids = tokenizer.encodeCaption("abc ab");
		assertArrayEquals(new int[] { 50259, 0, 4, 3, 5, 50257 }, ids);
		assertEquals("abc ab", tokenizer.decode(ids));

		// 254 unmerged c's and the two markers fill the context of 256 exactly; one more is too many
		assertEquals(256, tokenizer.encodeCaption("c".repeat(254)).length);
		assertThrows(IllegalArgumentException.class, () -> tokenizer.encodeCaption("c".repeat(255)));
	}

	@Test
	public void vocabularyMustEndBeforeTheControlTokens() throws IOException {
		// Ranks up to 50256 give a vocabulary of 50257, the EOS id, which still fits
		assertEquals(50257, new Clap2Tokenizer(rankFile("YQ== 50256\n")).getVocabSize());
		assertThrows(IOException.class, () -> new Clap2Tokenizer(rankFile("YQ== 50257\n")));
	}
}
