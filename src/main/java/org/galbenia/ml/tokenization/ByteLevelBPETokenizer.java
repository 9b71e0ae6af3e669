/*
 * Byte-level BPE: the text is split into segments by a PreTokenizer, each segment becomes its
 * UTF-8 bytes written as ByteLevelEncoder characters, and adjacent symbols are merged, the pair of
 * lowest merge priority first, until no pair can be merged. Each remaining symbol is looked up in
 * vocabMap. Subclasses fill the vocabulary (vocabMap from token to id, vocab from id to token),
 * give the merge priority of a pair and name the special tokens; decoding joins the tokens of the
 * ids and turns the characters back into bytes and the bytes into UTF-8 text.
 */
package org.galbenia.ml.tokenization;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.galbenia.ml.Tokenizer;

/**
 * Base class of byte-level BPE tokenizers.
 *
 * <p>Tokens are strings of {@link ByteLevelEncoder} characters, one
 * character per byte, so every text can be encoded as long as the vocabulary
 * holds every single byte that occurs.</p>
 */
public abstract class ByteLevelBPETokenizer implements Tokenizer {
	/** The id of each token, keyed by the token's byte-level characters. */
	protected final Map<String, Integer> vocabMap;

	/** The token of each id, indexed by id; an id no token holds is null. */
	protected String[] vocab;

	private final PreTokenizer preTokenizer;

	/**
	 * Creates a tokenizer with an empty vocabulary, which the subclass fills.
	 *
	 * @param preTokenizer Splits the text into the segments that are merged separately
	 */
	protected ByteLevelBPETokenizer(PreTokenizer preTokenizer) {
		this.preTokenizer = preTokenizer;
		this.vocabMap = new HashMap<>();
		this.vocab = new String[0];
	}

	/**
	 * Splits a segment into the symbols merging starts from: by default one
	 * byte-level character per UTF-8 byte of the segment.
	 *
	 * @param segment A segment of the text, as the pre-tokenizer gave it
	 * @return The symbols, in order
	 */
	protected List<String> toSymbols(String segment) {
		String encoded = ByteLevelEncoder.encode(segment);
		List<String> symbols = new ArrayList<>(encoded.length());
		for (int i = 0; i < encoded.length(); i++) symbols.add(String.valueOf(encoded.charAt(i)));
		return symbols;
	}

	/**
	 * The priority of merging two adjacent symbols: the lower, the sooner.
	 *
	 * @return The priority, or {@link Integer#MAX_VALUE} if the pair is never merged
	 */
	protected abstract int getMergePriority(String symbol1, String symbol2);

	/** The id put before the text's tokens, or -1 for none. */
	protected abstract int getBOSToken();

	/** The id put after the text's tokens, or -1 for none. */
	protected abstract int getEOSToken();

	/** The id that pads a token sequence, or -1 for none. */
	protected abstract int getPADToken();

	/** The id of a symbol missing from the vocabulary, or -1 if a missing symbol is an error. */
	protected abstract int getUNKToken();

	/**
	 * Encodes a text, segment by segment.
	 *
	 * @throws IllegalArgumentException if a symbol is not in the vocabulary and
	 *         there is no unknown token
	 */
	@Override
	public int[] encode(String text, boolean addSpecialTokens) {
		List<Integer> ids = new ArrayList<>();
		if (addSpecialTokens && getBOSToken() >= 0) ids.add(getBOSToken());

		for (String segment : preTokenizer.preTokenize(text)) {
			if (segment.isEmpty()) continue;

			for (String symbol : merge(new ArrayList<>(toSymbols(segment)))) {
				Integer id = vocabMap.get(symbol);
				if (id == null) {
					if (getUNKToken() < 0) {
						throw new IllegalArgumentException("The symbol \"" + symbol + "\" of the segment \"" +
								segment + "\" is not in the vocabulary");
					}
					id = getUNKToken();
				}
				ids.add(id);
			}
		}

		if (addSpecialTokens && getEOSToken() >= 0) ids.add(getEOSToken());
		return ids.stream().mapToInt(Integer::intValue).toArray();
	}

	/**
	 * Merges adjacent symbols in place, always the pair of lowest priority
	 * (the leftmost of equal ones), until no pair has a priority below
	 * {@link Integer#MAX_VALUE}.
	 */
	private List<String> merge(List<String> symbols) {
		while (symbols.size() > 1) {
			int best = Integer.MAX_VALUE;
			int at = -1;
			for (int i = 0; i + 1 < symbols.size(); i++) {
				int priority = getMergePriority(symbols.get(i), symbols.get(i + 1));
				if (priority < best) {
					best = priority;
					at = i;
				}
			}

			if (at < 0) break;
			symbols.set(at, symbols.get(at) + symbols.get(at + 1));
			symbols.remove(at + 1);
		}

		return symbols;
	}

	/**
	 * Decodes ids into text; the BOS, EOS and PAD ids add nothing.
	 *
	 * @throws IllegalArgumentException if an id holds no token
	 */
	@Override
	public String decode(int[] tokens) {
		StringBuilder encoded = new StringBuilder();
		for (int id : tokens) {
			if (id >= 0 && (id == getBOSToken() || id == getEOSToken() || id == getPADToken())) continue;
			if (id < 0 || id >= vocab.length || vocab[id] == null) {
				throw new IllegalArgumentException("Token id " + id + " is not in the vocabulary");
			}
			encoded.append(vocab[id]);
		}

		// Tokens may end inside a multi-byte character, so the bytes are joined before the text is
		// decoded.
		return new String(ByteLevelEncoder.decode(encoded.toString()), StandardCharsets.UTF_8);
	}

	@Override
	public int getVocabSize() {
		return vocab.length;
	}
}
