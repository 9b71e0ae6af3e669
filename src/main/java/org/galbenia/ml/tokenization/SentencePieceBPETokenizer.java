/*
 * Reads a SentencePiece model file (the serialized ModelProto: its pieces with their scores and
 * types, the trainer's special token ids and model type, and the normalizer's whitespace rules)
 * and tokenizes with it the way a SentencePiece BPE model does. The text's spaces are normalized
 * and written as U+2581, the text is split into characters, and the adjacent pair whose joined
 * form is the highest-scoring piece is merged until no pair joins into a piece. A symbol that is
 * no piece becomes its UTF-8 bytes' byte pieces where the model has them, else the unknown piece.
 * Decoding joins the pieces, turns byte pieces back into text and U+2581 back into spaces.
 */
package org.galbenia.ml.tokenization;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.WireFormat;
import org.galbenia.ml.Tokenizer;

/**
 * A SentencePiece BPE tokenizer read from a SentencePiece model file.
 *
 * <p>Only the parts of the model file that BPE encoding needs are read:
 * the pieces (text, score, type), the trainer's model type and its
 * unknown, begin, end and padding ids, and the normalizer's
 * {@code add_dummy_prefix}, {@code remove_extra_whitespaces} and
 * {@code escape_whitespaces} flags. A character normalization map in the
 * file is not applied.</p>
 */
public class SentencePieceBPETokenizer implements Tokenizer {
	/** The character SentencePiece writes spaces as. */
	private static final String SPACE = "\u2581";

	/** The text an unknown piece decodes to, as SentencePiece gives it. */
	private static final String UNKNOWN_SURFACE = " \u2047 ";

	/* Piece types of the model file. */
	private static final int NORMAL = 1;
	private static final int UNKNOWN = 2;
	private static final int CONTROL = 3;
	private static final int USER_DEFINED = 4;
	private static final int BYTE = 6;

	/** The trainer's model type that marks a BPE model. */
	private static final int BPE = 2;

	private final List<String> pieces = new ArrayList<>();
	private final List<Float> scores = new ArrayList<>();
	private final List<Integer> types = new ArrayList<>();

	/** The id of each piece that merging may produce (normal and user-defined pieces). */
	private final Map<String, Integer> mergeable = new HashMap<>();

	/** The id of the byte piece of each byte value, or -1 where the model has none. */
	private final int[] bytePieces = new int[256];
	private boolean byteFallback;

	private int unkId = 0;
	private int bosId = 1;
	private int eosId = 2;
	private int padId = -1;

	private boolean addDummyPrefix = true;
	private boolean removeExtraWhitespaces = true;
	private boolean escapeWhitespaces = true;

	/**
	 * Reads a SentencePiece model file.
	 *
	 * @param path The path of the model file
	 * @throws IOException if the file cannot be read, is not a SentencePiece
	 *         model file, or holds a model other than BPE
	 */
	public SentencePieceBPETokenizer(String path) throws IOException {
		Arrays.fill(bytePieces, -1);

		try {
			readModel(CodedInputStream.newInstance(Files.readAllBytes(Path.of(path))));
		} catch (InvalidProtocolBufferException e) {
			throw new IOException(path + " is not a SentencePiece model file: " + e.getMessage(), e);
		}

		if (pieces.isEmpty()) throw new IOException(path + " holds no pieces");

		for (int id = 0; id < pieces.size(); id++) {
			int type = types.get(id);
			if (type == NORMAL || type == USER_DEFINED) {
				mergeable.putIfAbsent(pieces.get(id), id);
			} else if (type == BYTE) {
				int value = parseByte(pieces.get(id));
				if (value < 0) throw new IOException("Byte piece " + id + " is not written <0xXX>: " + pieces.get(id));
				bytePieces[value] = id;
				byteFallback = true;
			}
		}
	}

	/** Reads the top level of the model file: pieces, trainer spec and normalizer spec. */
	private void readModel(CodedInputStream in) throws IOException {
		for (int tag; (tag = in.readTag()) != 0; ) {
			switch (WireFormat.getTagFieldNumber(tag)) {
				case 1 -> readPiece(CodedInputStream.newInstance(in.readByteArray()));
				case 2 -> readTrainerSpec(CodedInputStream.newInstance(in.readByteArray()));
				case 3 -> readNormalizerSpec(CodedInputStream.newInstance(in.readByteArray()));
				default -> in.skipField(tag);
			}
		}
	}

	/** Reads one piece: its text (field 1), score (2) and type (3, normal when absent). */
	private void readPiece(CodedInputStream in) throws IOException {
		String piece = null;
		float score = 0;
		int type = NORMAL;
		for (int tag; (tag = in.readTag()) != 0; ) {
			switch (WireFormat.getTagFieldNumber(tag)) {
				case 1 -> piece = in.readString();
				case 2 -> score = in.readFloat();
				case 3 -> type = in.readEnum();
				default -> in.skipField(tag);
			}
		}

		if (piece == null) throw new IOException("Piece " + pieces.size() + " has no text");
		pieces.add(piece);
		scores.add(score);
		types.add(type);
	}

	/** Reads the model type (field 3) and the unknown, begin, end and padding ids (40 to 43). */
	private void readTrainerSpec(CodedInputStream in) throws IOException {
		for (int tag; (tag = in.readTag()) != 0; ) {
			switch (WireFormat.getTagFieldNumber(tag)) {
				case 3 -> {
					int modelType = in.readEnum();
					if (modelType != BPE)
						throw new IOException("The model file holds a model of type " + modelType + ", not BPE");
				}
				case 40 -> unkId = in.readInt32();
				case 41 -> bosId = in.readInt32();
				case 42 -> eosId = in.readInt32();
				case 43 -> padId = in.readInt32();
				default -> in.skipField(tag);
			}
		}
	}

	/** Reads the whitespace flags (fields 3, 4 and 5) of the normalizer. */
	private void readNormalizerSpec(CodedInputStream in) throws IOException {
		for (int tag; (tag = in.readTag()) != 0; ) {
			switch (WireFormat.getTagFieldNumber(tag)) {
				case 3 -> addDummyPrefix = in.readBool();
				case 4 -> removeExtraWhitespaces = in.readBool();
				case 5 -> escapeWhitespaces = in.readBool();
				default -> in.skipField(tag);
			}
		}
	}

	/** The value of a byte piece written {@code <0xXX>}, or -1 if it is not written so. */
	private static int parseByte(String piece) {
		if (piece.length() != 6 || !piece.startsWith("<0x") || !piece.endsWith(">")) return -1;
		try {
			return Integer.parseInt(piece.substring(3, 5), 16);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * Encodes a text as piece ids.
	 *
	 * @throws IllegalArgumentException if a character has no piece, and the
	 *         model has neither byte pieces nor an unknown piece
	 */
	@Override
	public int[] encode(String text, boolean addSpecialTokens) {
		List<Integer> ids = new ArrayList<>();
		if (addSpecialTokens && bosId >= 0) ids.add(bosId);

		String normalized = normalize(text);
		for (String symbol : merge(normalized)) {
			Integer id = mergeable.get(symbol);
			if (id != null) {
				ids.add(id);
			} else if (byteFallback) {
				for (byte b : symbol.getBytes(StandardCharsets.UTF_8)) {
					if (bytePieces[b & 0xFF] < 0)
						throw new IllegalArgumentException("The model has no piece for the byte " + (b & 0xFF));
					ids.add(bytePieces[b & 0xFF]);
				}
			} else if (unkId >= 0) {
				ids.add(unkId);
			} else {
				throw new IllegalArgumentException("\"" + symbol + "\" has no piece and the model has no unknown piece");
			}
		}

		if (addSpecialTokens && eosId >= 0) ids.add(eosId);
		return ids.stream().mapToInt(Integer::intValue).toArray();
	}

	/** Applies the model's whitespace rules; an empty text stays empty. */
	private String normalize(String text) {
		if (removeExtraWhitespaces) text = text.replaceAll("^ +| +$", "").replaceAll(" {2,}", " ");
		if (text.isEmpty()) return text;
		if (addDummyPrefix) text = " " + text;
		return escapeWhitespaces ? text.replace(" ", SPACE) : text;
	}

	/**
	 * Splits the text into characters and merges adjacent symbols, the pair
	 * that joins into the highest-scoring piece first (the leftmost of equal
	 * ones), until no pair joins into a piece.
	 */
	private List<String> merge(String text) {
		List<String> symbols = new ArrayList<>();
		text.codePoints().forEach(c -> symbols.add(new String(Character.toChars(c))));

		while (symbols.size() > 1) {
			int at = -1;
			float best = Float.NEGATIVE_INFINITY;
			for (int i = 0; i + 1 < symbols.size(); i++) {
				Integer id = mergeable.get(symbols.get(i) + symbols.get(i + 1));
				if (id != null && (at < 0 || scores.get(id) > best)) {
					best = scores.get(id);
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
	 * Decodes piece ids into text; control pieces (begin, end, padding) add
	 * nothing and the unknown piece gives {@code " \u2047 "}.
	 *
	 * @throws IllegalArgumentException if an id is outside the vocabulary
	 */
	@Override
	public String decode(int[] tokens) {
		StringBuilder text = new StringBuilder();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (int id : tokens) {
			if (id < 0 || id >= pieces.size())
				throw new IllegalArgumentException("Token id " + id + " is not in the vocabulary");

			int type = types.get(id);
			if (type == BYTE) {
				// Consecutive byte pieces may together make one multi-byte character
				bytes.write(parseByte(pieces.get(id)));
				continue;
			}

			flush(bytes, text);
			if (type == UNKNOWN) {
				text.append(UNKNOWN_SURFACE);
			} else if (type != CONTROL) {
				text.append(pieces.get(id));
			}
		}
		flush(bytes, text);

		String decoded = escapeWhitespaces ? text.toString().replace(SPACE, " ") : text.toString();
		return addDummyPrefix && decoded.startsWith(" ") ? decoded.substring(1) : decoded;
	}

	/** Appends the pending byte pieces to the text as UTF-8, and empties them. */
	private static void flush(ByteArrayOutputStream bytes, StringBuilder text) {
		if (bytes.size() == 0) return;
		text.append(bytes.toString(StandardCharsets.UTF_8));
		bytes.reset();
	}

	@Override
	public int getVocabSize() {
		return pieces.size();
	}
}
