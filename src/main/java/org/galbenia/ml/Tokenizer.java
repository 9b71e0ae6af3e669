/*
 * The common face of the framework's text tokenizers: text to token ids and back, and the size of
 * the vocabulary the ids index. Byte-level BPE (ByteLevelBPETokenizer and its rank-file subclasses)
 * and SentencePiece BPE (SentencePieceBPETokenizer) both implement it, so a model that conditions
 * on text can be handed either.
 */
package org.galbenia.ml;

/**
 * Turns text into token ids for a model, and token ids back into text.
 */
public interface Tokenizer {

	/**
	 * Encodes a text as token ids.
	 *
	 * @param text The text to encode
	 * @param addSpecialTokens Whether to put the tokenizer's begin-of-sequence
	 *        token before the text's tokens and its end-of-sequence token after
	 *        them (each only where the tokenizer has one)
	 * @return The token ids, in order
	 */
	int[] encode(String text, boolean addSpecialTokens);

	/**
	 * Decodes token ids back into text. Special tokens (begin, end and
	 * padding) add no text.
	 *
	 * @param tokens The token ids
	 * @return The text they stand for
	 * @throws IllegalArgumentException if an id is not in the vocabulary
	 */
	String decode(int[] tokens);

	/**
	 * The number of ids in the vocabulary: one more than the highest id that
	 * a vocabulary entry holds.
	 */
	int getVocabSize();
}
