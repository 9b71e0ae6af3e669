/*
 * Checks byte-level BPE over a tiktoken rank file that the test writes: merges by rank, the byte
 * join on decoding, and the rank file, vocabulary and id errors.
 */
package org.galbenia.ml.tokenization;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

public class TiktokenBPETokenizerTest {
	/** a, b, c, space, bc, ab, then the two UTF-8 bytes of é (C3 A9), listed out of rank order. */
	static final String RANKS = "YQ== 0\nYg== 1\nYw== 2\nIA== 3\nYWI= 5\nYmM= 4\n\nww== 6\nqQ== 7\n";

	/** A tokenizer with the r50k split and no special tokens. */
	static class Plain extends TiktokenBPETokenizer {
		Plain(Path rankFile) throws IOException { super(RegexPreTokenizer.r50k(), rankFile); }
		@Override protected int getBOSToken() { return -1; }
		@Override protected int getEOSToken() { return -1; }
		@Override protected int getPADToken() { return -1; }
		@Override protected int getUNKToken() { return -1; }
	}

	static Path rankFile(String content) throws IOException {
		Path file = Files.createTempFile("ranks", ".tiktoken");
		file.toFile().deleteOnExit();
		return Files.writeString(file, content);
	}

	@Test
	public void encodesByRankAndDecodesBack() throws IOException {
		Plain tokenizer = new Plain(rankFile(RANKS));
		assertEquals(8, tokenizer.getVocabSize());

		// "abc" joins bc (rank 4) before ab (rank 5), and "abc" is no token: a, bc. " ab" is the
		// space then ab. " é" is the space and the two bytes of é, which decode joins again.
		int[] ids = tokenizer.encode("abc ab é", false);
		assertArrayEquals(new int[] { 0, 4, 3, 5, 3, 6, 7 }, ids);
		assertEquals("abc ab é", tokenizer.decode(ids));
	}

	@Test
	public void rejectsBadRankFilesUnknownBytesAndIds() throws IOException {
		assertThrows(IOException.class, () -> new Plain(rankFile("YQ==\n")));
		assertThrows(IOException.class, () -> new Plain(rankFile("YQ== 0\nYg== 0\n")));
		assertThrows(IOException.class, () -> new Plain(rankFile("YQ== 0\nYQ== 1\n")));
		assertThrows(IOException.class, () -> new Plain(rankFile("Y!Q= 0\n")));
		assertThrows(IOException.class, () -> new Plain(rankFile("YQ== -1\n")));

		// A rank that no line gives leaves a hole that decoding refuses, as it refuses ids past the end
		Plain tokenizer = new Plain(rankFile("YQ== 0\nYg== 2\n"));
		assertEquals(3, tokenizer.getVocabSize());
		assertThrows(IllegalArgumentException.class, () -> tokenizer.decode(new int[] { 1 }));
		assertThrows(IllegalArgumentException.class, () -> tokenizer.decode(new int[] { 3 }));
		// With no unknown token, a byte missing from the vocabulary cannot be encoded
		assertThrows(IllegalArgumentException.class, () -> tokenizer.encode("ac", false));
	}
}
