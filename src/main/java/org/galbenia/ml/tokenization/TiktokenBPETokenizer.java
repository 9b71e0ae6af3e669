/*
 * Loads a byte-level BPE vocabulary from a rank file and uses the ranks as merge priorities. The
 * constructor reads the file line by line, recording each token both in the inherited vocabMap
 * (token to rank) and in a list indexed by rank that becomes vocab. Segmentation then consults
 * vocabMap first, so a segment that is itself a token is kept whole, and otherwise falls back to
 * the inherited symbol splitting with merges ordered by the rank of the joined pair.
 */
package org.galbenia.ml.tokenization;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * Base class for Tiktoken-style tokenizers whose vocabulary is read from a
 * Tiktoken rank file.
 *
 * <p>A Tiktoken rank file has one entry per line: the base64 encoding of a
 * token's byte sequence, a space, and the token's decimal rank. The line
 * order need not match the rank, so each token is placed at the index of its
 * rank. Segment handling then runs as ordinary byte-level BPE, except that a
 * segment which is itself a vocabulary token is returned whole.</p>
 */
public abstract class TiktokenBPETokenizer extends ByteLevelBPETokenizer {

	/**
	 * Creates a tokenizer from a Tiktoken rank file.
	 *
	 * @param preTokenizer The PreTokenizer used to break input into segments
	 * @param rankFile The rank file to read the vocabulary from
	 * @throws IOException if the file cannot be read, or is not a Tiktoken rank file
	 */
	protected TiktokenBPETokenizer(PreTokenizer preTokenizer, Path rankFile) throws IOException {
		// The superclass has to be built first, because readRank fills its vocabMap while the file
		// is read.
		super(preTokenizer);

		List<String> tokens = new ArrayList<>();
		// Base64 text and decimal ranks are all ASCII, so US-ASCII is enough to read the file.
		try (BufferedReader reader = Files.newBufferedReader(rankFile, StandardCharsets.US_ASCII)) {
			int number = 0;
			for (String line; (line = reader.readLine()) != null; ) {
				number++;
				readRank(line, number, tokens);
			}
		}

		// Ranks that no line supplied remain null entries in vocab, because the list is padded
		// with nulls up to the highest rank read.
		vocab = tokens.toArray(new String[0]);
	}

	/**
	 * Reads one rank file line, recording it as the token of that rank.
	 *
	 * @param line The line to read
	 * @param number The number of the line in the file, counted from 1
	 * @param tokens The tokens read so far, indexed by rank
	 * @throws IOException if the line is not a base64 token followed by a rank,
	 *         or repeats a token or a rank
	 */
	private void readRank(String line, int number, List<String> tokens) throws IOException {
		// A blank line carries no token, so there is nothing to record
		if (line.trim().isEmpty()) return;

		// Splitting on a single space means two spaces between fields produce an empty extra part,
		// and the line is rejected as not having two fields.
		String[] parts = line.trim().split(" ");
		if (parts.length != 2) {
			throw new IOException("Line " + number + " of the rank file is not a token and a rank");
		}

		String token;
		int rank;
		try {
			token = ByteLevelEncoder.encode(Base64.getDecoder().decode(parts[0]));
			rank = Integer.parseInt(parts[1]);
		} catch (IllegalArgumentException e) {
			throw new IOException("Line " + number + " of the rank file is malformed: " + e.getMessage(), e);
		}

		if (rank < 0) {
			throw new IOException("Line " + number + " of the rank file has the negative rank " + rank);
		}
		// put returns the rank already stored for the token, so any non-null result means the
		// decoded token was seen on an earlier line.
		if (vocabMap.put(token, rank) != null) {
			throw new IOException("The token on line " + number + " of the rank file appears twice");
		}

		while (tokens.size() <= rank) tokens.add(null);
		// set returns the previous occupant of that index; padding entries are null, so only a
		// rank already filled by an earlier line gives a non-null result.
		if (tokens.set(rank, token) != null) {
			throw new IOException("Rank " + rank + " on line " + number + " of the rank file is assigned twice");
		}
	}

	@Override
	protected List<String> toSymbols(String segment) {
		String encoded = ByteLevelEncoder.encode(segment);
		// The segment is compared in its byte-level encoded form, the same form in which rank file
		// tokens were stored.
		if (vocabMap.containsKey(encoded)) {
			return List.of(encoded);
		}

		return super.toSymbols(segment);
	}

	@Override
	protected int getMergePriority(String symbol1, String symbol2) {
		String merged = symbol1 + symbol2;
		// The merged token's rank is the pair's priority; a pair whose joined form is not in the
		// vocabulary gets Integer.MAX_VALUE instead.
		return vocabMap.getOrDefault(merged, Integer.MAX_VALUE);
	}
}
