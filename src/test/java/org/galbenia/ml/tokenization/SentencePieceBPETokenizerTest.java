/*
 * Checks SentencePiece BPE over a small model file that the test writes: merges by score, the
 * whitespace rules, byte fallback, special tokens, and the files it refuses.
 */
package org.galbenia.ml.tokenization;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import com.google.protobuf.CodedOutputStream;
import org.junit.Test;

public class SentencePieceBPETokenizerTest {

	/** One piece message: its text, score and type. */
	private static byte[] piece(String text, float score, int type) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		CodedOutputStream out = CodedOutputStream.newInstance(bytes);
		out.writeString(1, text);
		out.writeFloat(2, score);
		out.writeEnum(3, type);
		out.flush();
		return bytes.toByteArray();
	}

	/** A model file of the given model type holding the given piece messages. */
	private static String model(int modelType, byte[]... pieces) throws IOException {
		ByteArrayOutputStream trainer = new ByteArrayOutputStream();
		CodedOutputStream spec = CodedOutputStream.newInstance(trainer);
		spec.writeEnum(3, modelType);
		spec.flush();

		Path file = Files.createTempFile("spm", ".model");
		file.toFile().deleteOnExit();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		CodedOutputStream out = CodedOutputStream.newInstance(bytes);
		for (byte[] piece : pieces) out.writeByteArray(1, piece);
		out.writeByteArray(2, trainer.toByteArray());
		out.flush();
		return Files.write(file, bytes.toByteArray()).toString();
	}

	@Test
	public void encodesByScoreWithByteFallback() throws IOException {
		SentencePieceBPETokenizer tokenizer = new SentencePieceBPETokenizer(model(2,
				piece("<unk>", 0, 2), piece("<s>", 0, 3), piece("</s>", 0, 3),
				piece("\u2581", -3, 1), piece("a", -4, 1), piece("b", -5, 1),
				piece("ab", -1, 1), piece("\u2581ab", -2, 1), piece("ba", -0.5f, 1),
				piece("<0xC3>", 0, 6), piece("<0xA9>", 0, 6)));
		assertEquals(11, tokenizer.getVocabSize());

		// "▁aba": ba (-0.5) outscores ab (-1), leaving ▁, a, ba
		assertArrayEquals(new int[] { 3, 4, 8 }, tokenizer.encode("aba", false));
		// "▁ab▁ab" once the spaces are trimmed and collapsed: ab, ab, then ▁ab, ▁ab; BOS and EOS around
		assertArrayEquals(new int[] { 1, 7, 7, 2 }, tokenizer.encode(" ab   ab ", true));
		// é has no piece, so it becomes its two byte pieces; decoding joins them and drops the prefix
		int[] ids = tokenizer.encode("é ab", true);
		assertArrayEquals(new int[] { 1, 3, 9, 10, 7, 2 }, ids);
		assertEquals("é ab", tokenizer.decode(ids));
	}

	@Test
	public void unknownCharactersAndRefusedFiles() throws IOException {
		SentencePieceBPETokenizer tokenizer = new SentencePieceBPETokenizer(model(2,
				piece("<unk>", 0, 2), piece("<s>", 0, 3), piece("</s>", 0, 3), piece("\u2581a", -1, 1)));
		// Without byte pieces a character with no piece is the unknown piece, which decodes to " ⁇ "
		assertArrayEquals(new int[] { 3, 0 }, tokenizer.encode("az", false));
		assertEquals("a \u2047 ", tokenizer.decode(new int[] { 3, 0 }));
		assertThrows(IllegalArgumentException.class, () -> tokenizer.decode(new int[] { 4 }));

		// A unigram model, a file that is no model and a model without pieces are refused
		assertThrows(IOException.class, () -> new SentencePieceBPETokenizer(model(1, piece("a", 0, 1))));
		Path garbage = Files.createTempFile("spm", ".model");
		garbage.toFile().deleteOnExit();
		Files.write(garbage, new byte[] { 10, 100, 1 });
		assertThrows(IOException.class, () -> new SentencePieceBPETokenizer(garbage.toString()));
		assertThrows(IOException.class, () -> new SentencePieceBPETokenizer(model(2)));
	}
}
