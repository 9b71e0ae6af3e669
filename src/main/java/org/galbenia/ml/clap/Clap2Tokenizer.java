/*
 * Tokenizes CLAP-2 captions with byte-level BPE. The parent class does the r50k pre-splitting and
 * the rank-file merging; this class supplies the BOS, EOS and PAD ids from Clap2Config and checks
 * that the file's vocabulary stops below them. encodeCaption adds both markers and enforces
 * CONTEXT_LENGTH.
 */
package org.galbenia.ml.clap;

import java.io.IOException;
import java.nio.file.Path;

import org.galbenia.ml.tokenization.RegexPreTokenizer;
import org.galbenia.ml.tokenization.TiktokenBPETokenizer;

/**
 * CLAP-2's caption tokenizer: byte-level BPE with the r50k pre-tokenizer,
 * read from a tiktoken rank file. {@code encode(caption, true)} yields BOS,
 * the caption's tokens, then EOS.
 *
 * @see Clap2TextEncoder
 */
public class Clap2Tokenizer extends TiktokenBPETokenizer {

	/**
	 * @param rankFile The vocabulary, as a tiktoken rank file
	 */
	public Clap2Tokenizer(Path rankFile) throws IOException {
		// A vocabulary size equal to EOS_TOKEN passes, since its ranks then run only up to
		// EOS_TOKEN - 1. One more rank would collide with the control token ids.
		super(RegexPreTokenizer.r50k(), rankFile);

		// The rank file's vocabulary must end before the control tokens
		if (getVocabSize() > Clap2Config.EOS_TOKEN)
			throw new IOException("The rank file assigns rank " + (getVocabSize() - 1) +
					", but the tower's control tokens begin at " + Clap2Config.EOS_TOKEN);
	}

	/**
	 * The caption as a token sequence, topped and tailed with its special
	 * tokens.
	 *
	 * @throws IllegalArgumentException if the sequence does not fit the
	 *         context
	 */
	public int[] encodeCaption(String caption) {
		int[] ids = encode(caption, true);
		// The limit counts BOS and EOS, so the caption's own text may take at most CONTEXT_LENGTH
		// - 2 tokens.
		if (ids.length > Clap2Config.CONTEXT_LENGTH)
			throw new IllegalArgumentException("Caption of " + ids.length +
					" tokens, BOS and EOS included, exceeds the context of " +
					Clap2Config.CONTEXT_LENGTH);
		return ids;
	}

	@Override
	protected int getBOSToken() {
		return Clap2Config.BOS_TOKEN;
	}

	@Override
	protected int getEOSToken() {
		return Clap2Config.EOS_TOKEN;
	}

	@Override
	protected int getPADToken() {
		return Clap2Config.PAD_TOKEN;
	}

	@Override
	protected int getUNKToken() {
		// Byte-level BPE has no unknown token
		return -1;
	}
}
