/*
 * Converts pattern elements to an indented, line-oriented text form and reads that form back into
 * new objects. The format side walks each element, its notes, their audio layers and filters, and
 * writes one line per field. It can also throw IllegalArgumentException for object types it has no
 * syntax for. The parse side runs in two stages: a tokenizer turns the whole string into tokens
 * that end with an END token, then a recursive-descent parser consumes them by advancing one
 * shared position. Each parse entry point then checks that only END remains, so trailing text is
 * an error. The two sides use the same keywords, block nesting and list separators, so formatted
 * output parses back.
 */
package org.galbenia.music.pattern;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.galbenia.audio.notes.NoteAudioFilter;
import org.galbenia.collect.PackedCollection;
import org.galbenia.music.data.ChannelInfo;
import org.galbenia.music.data.MultipleParameterFunction;
import org.galbenia.music.data.ParameterFunction;
import org.galbenia.music.data.ParameterSet;
import org.galbenia.music.filter.ParameterizedEnvelope;
import org.galbenia.music.filter.ParameterizedEnvelopeAdapter;
import org.galbenia.music.filter.ParameterizedEnvelopeFilter;
import org.galbenia.music.filter.ParameterizedEnvelopeLayers;
import org.galbenia.music.filter.ParameterizedFilterEnvelope;
import org.galbenia.music.filter.ParameterizedLayerEnvelope;
import org.galbenia.music.filter.ParameterizedVolumeEnvelope;
import org.galbenia.music.notes.PatternNote;
import org.galbenia.music.notes.PatternNoteAudio;
import org.galbenia.music.notes.PatternNoteAudioChoice;
import org.galbenia.music.notes.PatternNoteLayer;

/**
 * Text serialization for pattern data: {@link PatternElement}s and the notes,
 * layers and filters they contain.
 *
 * <p>
 * The format is a typed key-value text syntax - quantities are explicit,
 * enumerations are named, and every structural element is a labelled block:
 *
 * <pre>{@code
 * pattern {
 *   element {
 *     position 0.0
 *     note PITCH {
 *       layers [
 *         layer {
 *           delegate { choice 0.0 }
 *           filter { ... }
 *         }
 *       ]
 *     }
 *   }
 * }
 * }</pre>
 *
 * <p>
 * Parsing is total: any input is either understood in full or rejected with a
 * {@link ParseException} carrying a line and column - unknown fields, duplicate
 * fields, unknown enum values and malformed numbers are all errors, never
 * silently ignored.
 */
public final class PatternText {
	/**
	 * Written wherever a nullable value is absent, and accepted by the parser in the same places;
	 * enum fields also read it as null.
	 */
	private static final String NONE = "none";

	/**
	 * One indent step; nesting depth n is written as n copies of this string.
	 */
	private static final String INDENT = "  ";

	private PatternText() { }

	/** Formats a pattern as a {@code pattern { ... }} block. */
	public static String format(List<PatternElement> pattern) {
		StringBuilder out = new StringBuilder();
		out.append("pattern {\n");
		// Elements are written at depth 1 so they nest inside the pattern braces; an empty list
		// yields just the opening and closing lines.
		pattern.forEach(e -> appendElement(out, e, 1));
		out.append("}\n");
		return out.toString();
	}

	/** Formats a single pattern element block. */
	public static String format(PatternElement element) {
		StringBuilder out = new StringBuilder();
		// Depth 0 gives a top-level element block, which is the input parseElement expects.
		appendElement(out, element, 0);
		return out.toString();
	}

	/**
	 * Parses a {@code pattern { ... }} block.
	 *
	 * @throws ParseException if the text is not a valid pattern
	 */
	public static List<PatternElement> parse(String text) {
		// Tokenizing covers the whole string before parsing starts, and the final END token lets
		// the parser peek without running off the list.
		Parser parser = new Parser(Tokenizer.tokenize(text));
		List<PatternElement> pattern = parser.parsePattern();
		// Without this check, input such as a valid pattern block followed by a stray word would
		// parse and the extra text would be ignored.
		parser.expectEnd();
		return pattern;
	}

	/**
	 * Parses a single pattern element block.
	 *
	 * @throws ParseException if the text is not a valid element
	 */
	public static PatternElement parseElement(String text) {
		Parser parser = new Parser(Tokenizer.tokenize(text));
		// Takes the same tokens as an element nested inside a pattern, but with no enclosing
		// pattern block.
		PatternElement element = parser.parseElement();
		parser.expectEnd();
		return element;
	}

	private static void appendElement(StringBuilder out, PatternElement element, int indent) {
		// Uses an exact class comparison, so subclasses are also rejected, even though their extra
		// state would still not be written.
		if (element.getClass() != PatternElement.class) {
			throw unsupported("pattern element", element);
		}

		line(out, indent, "element {");
		// Fields are written in a fixed order, but the parser accepts them in any order, each at
		// most once.
		line(out, indent + 1, "position " + num(element.getPosition()));
		// Writes the strategy name, or none, followed by the selection number, e.g. "duration none
		// 0.5"; the parser reads the two tokens in that order.
		line(out, indent + 1, "duration " +
				nameOrNone(element.getDurationStrategy()) + " " +
				num(element.getNoteDurationSelection()));
		line(out, indent + 1, "scale " +
				nameOrNone(element.getScaleTraversalStrategy()) + " " +
				doubleList(element.getScalePositions()));
		line(out, indent + 1, "direction " + nameOrNone(element.getDirection()));
		// The count is read back with Integer.parseInt, and the literal "every" separates it from
		// the duration, e.g. "repeat 4 every 2.0".
		line(out, indent + 1, "repeat " + element.getRepeatCount() +
				" every " + num(element.getRepeatDuration()));

		// The dimension list comes first and then the flattened values, e.g. "automation [2, 3]
		// [six numbers]"; the parser checks that the count of values equals the product of the
		// dimensions.
		PackedCollection automation = element.getAutomationParameters();
		if (automation != null) {
			line(out, indent + 1, "automation " +
					shapeDims(automation.getShape()) +
					" " + doubleArray(automation.doubleStream().toArray()));
		}

		// Sorted so the output is stable regardless of map iteration order
		sortedNotes(element.getNotes()).forEach(entry ->
				appendNoteEntry(out, entry.getKey(), entry.getValue(), indent + 1));

		line(out, indent, "}");
	}

	/**
	 * Returns a sorted copy of the entries, ordered by the Voicing enum's natural (declaration)
	 * order, with a null voicing first, so the map is left unchanged.
	 */
	private static List<Map.Entry<ChannelInfo.Voicing, PatternNote>> sortedNotes(Map<ChannelInfo.Voicing, PatternNote> notes) {
		List<Map.Entry<ChannelInfo.Voicing, PatternNote>> entries =
				new ArrayList<>(notes.entrySet());
		entries.sort(Map.Entry.comparingByKey(java.util.Comparator.nullsFirst(
				java.util.Comparator.<ChannelInfo.Voicing>naturalOrder())));
		return entries;
	}

	private static void appendNoteEntry(StringBuilder out, ChannelInfo.Voicing voicing,
										PatternNote note, int indent) {
		// A null note is still written, as "note VOICING none", so the map entry with a null value
		// survives a round trip.
		if (note == null) {
			line(out, indent, "note " + nameOrNone(voicing) + " " + NONE);
			return;
		}

		line(out, indent, "note " + nameOrNone(voicing) + " {");
		appendNoteBody(out, note, indent + 1);
		line(out, indent, "}");
	}

	/**
	 * Writes one of two shapes: a layer list, or a delegate and filter pair. The parser rejects a
	 * note that mixes keywords from both shapes.
	 */
	private static void appendNoteBody(StringBuilder out, PatternNote note, int indent) {
		line(out, indent, "aggregation " + num(note.getAggregationChoice()));

		List<PatternNoteAudio> layers = note.getLayers();
		if (layers != null) {
			// When every layer is a plain choice, the list is written compactly as "choices [a,
			// b]". An empty list also matches here and becomes "choices []", which parses back to
			// an empty layer list.
			if (layers.stream().allMatch(l -> l instanceof PatternNoteAudioChoice)) {
				line(out, indent, "choices " + doubleArray(layers.stream()
						.mapToDouble(l -> ((PatternNoteAudioChoice) l).getNoteAudioSelection())
						.toArray()));
			} else {
				// Entries in a layers block are separate blocks with no commas between them;
				// parseAudioList reads them the same way.
				line(out, indent, "layers [");
				layers.forEach(l -> appendAudio(out, l, indent + 1));
				line(out, indent, "]");
			}
		} else {
			// Both lines are written even when null, so the output keeps the delegate form and
			// never falls back to a note with no fields.
			appendDelegate(out, note.getDelegate(), indent);
			appendFilter(out, note.getFilter(), indent);
		}
	}

	private static void appendDelegate(StringBuilder out, PatternNoteAudio delegate, int indent) {
		if (delegate == null) {
			line(out, indent, "delegate " + NONE);
			return;
		}

		line(out, indent, "delegate {");
		appendAudio(out, delegate, indent + 1);
		line(out, indent, "}");
	}

	private static void appendAudio(StringBuilder out, PatternNoteAudio audio, int indent) {
		// The type checks run in order and the first match wins, so a choice is written as
		// "choice" before any other test is made.
		if (audio instanceof PatternNoteAudioChoice) {
			line(out, indent, "choice " + num(((PatternNoteAudioChoice) audio).getNoteAudioSelection()));
		} else if (audio instanceof PatternNote) {
			line(out, indent, "note {");
			appendNoteBody(out, (PatternNote) audio, indent + 1);
			line(out, indent, "}");
		} else if (audio instanceof PatternNoteLayer) {
			line(out, indent, "layer {");
			appendDelegate(out, ((PatternNoteLayer) audio).getDelegate(), indent + 1);
			appendFilter(out, ((PatternNoteLayer) audio).getFilter(), indent + 1);
			line(out, indent, "}");
		} else {
			throw unsupported("note audio", audio);
		}
	}

	/**
	 * Only envelope-based filters have a text form; a filter is written as its envelope block
	 * followed by params and voicing.
	 */
	private static void appendFilter(StringBuilder out, NoteAudioFilter filter, int indent) {
		if (filter == null) {
			line(out, indent, "filter " + NONE);
			return;
		}

		if (filter instanceof ParameterizedEnvelopeFilter) {
			ParameterizedEnvelopeFilter pef = (ParameterizedEnvelopeFilter) filter;

			line(out, indent, "filter {");
			appendEnvelope(out, pef.getEnvelope(), indent + 1);
			// Writes the parameter set as a parenthesised triple, e.g. "(0.1, 0.2, 0.3)", or none.
			line(out, indent + 1, "params " + paramSet(pef.getParameters()));
			line(out, indent + 1, "voicing " + nameOrNone(pef.getVoicing()));
			line(out, indent, "}");
		} else {
			throw unsupported("note audio filter", filter);
		}
	}

	/**
	 * Each of the three envelope kinds gets its own keyword, and parseFilterBody allows only one
	 * of them per filter.
	 */
	private static void appendEnvelope(StringBuilder out, ParameterizedEnvelope envelope, int indent) {
		if (envelope instanceof ParameterizedVolumeEnvelope) {
			ParameterizedVolumeEnvelope env = (ParameterizedVolumeEnvelope) envelope;
			line(out, indent, "volume_envelope " + nameOrNone(env.getMode()) + " {");
			appendAdsr(out, env, indent + 1);
			line(out, indent, "}");
		} else if (envelope instanceof ParameterizedFilterEnvelope) {
			ParameterizedFilterEnvelope env = (ParameterizedFilterEnvelope) envelope;
			line(out, indent, "filter_envelope " + nameOrNone(env.getMode()) + " {");
			appendAdsr(out, env, indent + 1);
			line(out, indent, "}");
		} else if (envelope instanceof ParameterizedLayerEnvelope) {
			ParameterizedLayerEnvelope env = (ParameterizedLayerEnvelope) envelope;
			// The layer index comes before the brace and is read back with parseInt; this block
			// has no decay line, and it adds four volume function lists.
			line(out, indent, "layer_envelope " + env.getLayer() + " {");
			line(out, indent + 1, "attack " + function(env.getAttackSelection()));
			line(out, indent + 1, "sustain " + function(env.getSustainSelection()));
			line(out, indent + 1, "release " + function(env.getReleaseSelection()));
			line(out, indent + 1, "volume0 " + functions(env.getVolume0()));
			line(out, indent + 1, "volume1 " + functions(env.getVolume1()));
			line(out, indent + 1, "volume2 " + functions(env.getVolume2()));
			line(out, indent + 1, "volume3 " + functions(env.getVolume3()));
			line(out, indent, "}");
		} else {
			throw unsupported("envelope", envelope);
		}
	}

	/**
	 * Shared by the volume and filter envelopes, which both expose the same four ADSR selections.
	 */
	private static void appendAdsr(StringBuilder out, ParameterizedEnvelopeAdapter adapter, int indent) {
		line(out, indent, "attack " + function(adapter.getAttackSelection()));
		line(out, indent, "decay " + function(adapter.getDecaySelection()));
		line(out, indent, "sustain " + function(adapter.getSustainSelection()));
		line(out, indent, "release " + function(adapter.getReleaseSelection()));
	}

	private static void line(StringBuilder out, int indent, String text) {
		out.append(INDENT.repeat(indent)).append(text).append('\n');
	}

	private static String nameOrNone(Enum<?> value) {
		// Uses the constant name as-is, which is the same text Enum.valueOf needs when the value
		// is parsed back.
		return value == null ? NONE : value.name();
	}

	private static String num(double value) {
		// Double.toString output, including exponent forms such as 1.0E-4 for 0.0001 and NaN or
		// Infinity, is accepted again by Double.parseDouble, so values round-trip exactly.
		return Double.toString(value);
	}

	/**
	 * Lists the length of each dimension in order, e.g. a 2 by 3 shape gives "[2, 3]".
	 */
	private static String shapeDims(io.galbenia.collect.TraversalPolicy shape) {
		StringBuilder out = new StringBuilder("[");
		for (int i = 0; i < shape.getDimensions(); i++) {
			if (i > 0) out.append(", ");
			out.append(shape.length(i));
		}
		return out.append(']').toString();
	}

	private static String doubleList(List<Double> values) {
		StringBuilder out = new StringBuilder("[");
		for (int i = 0; i < values.size(); i++) {
			if (i > 0) out.append(", ");
			out.append(num(values.get(i)));
		}
		return out.append(']').toString();
	}

	private static String doubleArray(double[] values) {
		StringBuilder out = new StringBuilder("[");
		for (int i = 0; i < values.length; i++) {
			if (i > 0) out.append(", ");
			out.append(num(values[i]));
		}
		return out.append(']').toString();
	}

	private static String paramSet(ParameterSet params) {
		if (params == null) return NONE;
		return "(" + num(params.getX()) + ", " + num(params.getY()) +
				", " + num(params.getZ()) + ")";
	}

	/**
	 * Writes the four components x, y, z, c as a parenthesised tuple; parseFunctionOrNone expects
	 * them in the same order.
	 */
	private static String function(ParameterFunction function) {
		if (function == null) return NONE;
		return "(" + num(function.getX()) + ", " + num(function.getY()) +
				", " + num(function.getZ()) + ", " + num(function.getC()) + ")";
	}

	/**
	 * Writes a comma-separated bracket list of tuples, which parseFunctionsOrNone reads back
	 * element by element.
	 */
	private static String functions(MultipleParameterFunction functions) {
		if (functions == null) return NONE;

		List<ParameterFunction> list = functions.getFunctions();
		StringBuilder out = new StringBuilder("[");
		for (int i = 0; i < list.size(); i++) {
			if (i > 0) out.append(", ");
			out.append(function(list.get(i)));
		}
		return out.append(']').toString();
	}

	/**
	 * The exception is returned rather than thrown, so callers write "throw unsupported(...)" and
	 * the compiler sees that the branch ends.
	 */
	private static IllegalArgumentException unsupported(String kind, Object value) {
		return new IllegalArgumentException("Cannot represent " + kind +
				" of type " + value.getClass().getName() + " as text");
	}

	/** Token kinds for the pattern text syntax. */
	private enum TokenType {
		/**
		 * END is added once, after the last real token, and marks the end of input.
		 */
		LBRACE, RBRACE, LBRACKET, RBRACKET, LPAREN, RPAREN, COMMA, ATOM, END
	}

	/**
	 * A lexical token with its source position.
	 *
	 * @see Tokenizer
	 */
	private static final class Token {
		/**
		 * Line and column are both 1-based and point at the token's first character;
		 * ParseException reports them.
		 */
		private final TokenType type;
		private final String text;
		private final int line;
		private final int column;

		private Token(TokenType type, String text, int line, int column) {
			this.type = type;
			this.text = text;
			this.line = line;
			this.column = column;
		}
	}

	/**
	 * Splits pattern text into {@link Token}s. Atoms are maximal runs of
	 * non-whitespace, non-punctuation characters, so words and numbers both
	 * arrive as atoms; {@code #} starts a comment that runs to the end of the line.
	 *
	 * @see Parser
	 */
	private static final class Tokenizer {
		/**
		 * Scans the string once, keeping line and column counters for every character it consumes,
		 * including whitespace and comment characters.
		 */
		private static List<Token> tokenize(String text) {
			List<Token> tokens = new ArrayList<>();
			int line = 1;
			int column = 1;
			int i = 0;

			while (i < text.length()) {
				char c = text.charAt(i);
				// A newline is checked before general whitespace so that it resets the column and
				// advances the line counter, instead of just adding one to the column.
				if (c == '\n') {
					line++;
					column = 1;
					i++;
					continue;
				}

				// A carriage return or tab counts as one column, like a space.
				if (Character.isWhitespace(c)) {
					column++;
					i++;
					continue;
				}

				// Stops before the newline without consuming it, so the next pass of the loop
				// handles it and updates the line count.
				if (c == '#') {
					while (i < text.length() && text.charAt(i) != '\n') {
						i++;
						column++;
					}
					continue;
				}

				// Each punctuation character is its own one-character token, even when it follows
				// an atom with no space.
				TokenType punctuation = punctuation(c);
				if (punctuation != null) {
					tokens.add(new Token(punctuation, Character.toString(c), line, column));
					i++;
					column++;
					continue;
				}

				// This point is always reached on an atom character, because whitespace, '#' and
				// punctuation are handled above, so the loop consumes at least one character and
				// makes progress.
				int start = i;
				int startColumn = column;
				while (i < text.length() && isAtomChar(text.charAt(i))) {
					i++;
					column++;
				}
				tokens.add(new Token(TokenType.ATOM, text.substring(start, i), line, startColumn));
			}

			// Placed at the position just after the last character, so "end of input" errors point
			// there.
			tokens.add(new Token(TokenType.END, "", line, column));
			return tokens;
		}

		private static TokenType punctuation(char c) {
			return switch (c) {
				case '{' -> TokenType.LBRACE;
				case '}' -> TokenType.RBRACE;
				case '[' -> TokenType.LBRACKET;
				case ']' -> TokenType.RBRACKET;
				case '(' -> TokenType.LPAREN;
				case ')' -> TokenType.RPAREN;
				case ',' -> TokenType.COMMA;
				default -> null;
			};
		}

		/**
		 * Includes '-', '.', '+' and letters, so "-1.5E3", "NaN" and enum names each arrive as one
		 * atom.
		 */
		private static boolean isAtomChar(char c) {
			return !Character.isWhitespace(c) && punctuation(c) == null && c != '#';
		}
	}

	/**
	 * Recursive-descent parser over pattern {@link Token}s.
	 *
	 * @see PatternText
	 */
	private static final class Parser {
		private final List<Token> tokens;
		/**
		 * Index of the next unread token. It starts at 0 and never moves past END, because only a
		 * matching expect or consume advances it and END never matches either.
		 */
		private int position;

		private Parser(List<Token> tokens) {
			this.tokens = tokens;
		}

		private List<PatternElement> parsePattern() {
			expectAtom("pattern");
			expect(TokenType.LBRACE);

			List<PatternElement> pattern = new ArrayList<>();
			// On unclosed input this loop does not spin: at END, parseElement's first expect
			// throws.
			while (peek().type != TokenType.RBRACE) {
				pattern.add(parseElement());
			}
			expect(TokenType.RBRACE);
			return pattern;
		}

		private PatternElement parseElement() {
			expectAtom("element");
			expect(TokenType.LBRACE);

			PatternElement element = new PatternElement();
			// Tracks keywords already read in this element only, so each element gets a fresh set.
			Set<String> seen = new TreeSet<>();
			// Note entries are not checked by keyword but by voicing text, so many notes are
			// allowed as long as each voicing appears once, with none counted as one voicing.
			Set<String> voicings = new TreeSet<>();

			while (peek().type != TokenType.RBRACE) {
				Token keyword = expect(TokenType.ATOM);
				switch (keyword.text) {
					case "position" -> {
						once(seen, keyword);
						element.setPosition(parseNumber());
					}
					case "duration" -> {
						once(seen, keyword);
						element.setDurationStrategy(parseEnumOrNone(NoteDurationStrategy.class));
						element.setNoteDurationSelection(parseNumber());
					}
					case "scale" -> {
						once(seen, keyword);
						element.setScaleTraversalStrategy(parseEnumOrNone(ScaleTraversalStrategy.class));
						element.setScalePosition(parseDoubleList());
					}
					case "direction" -> {
						once(seen, keyword);
						element.setDirection(parseEnumOrNone(PatternDirection.class));
					}
					case "repeat" -> {
						once(seen, keyword);
						element.setRepeatCount(parseInt());
						expectAtom("every");
						element.setRepeatDuration(parseNumber());
					}
					case "automation" -> {
						once(seen, keyword);
						element.setAutomationParameters(parseAutomation());
					}
					case "note" -> parseNoteEntry(element, voicings);
					default -> throw error(keyword, "unknown element field '" + keyword.text + "'");
				}
			}
			expect(TokenType.RBRACE);
			return element;
		}

		private void parseNoteEntry(PatternElement element, Set<String> voicings) {
			Token voicingToken = expect(TokenType.ATOM);
			ChannelInfo.Voicing voicing = asEnumOrNone(ChannelInfo.Voicing.class, voicingToken);
			// The check uses the raw token text, which is the enum name or none, so after
			// asEnumOrNone has accepted it, equal text means an equal voicing.
			if (!voicings.add(voicingToken.text)) {
				throw error(voicingToken, "duplicate note voicing '" + voicingToken.text + "'");
			}

			// A "none" here after the voicing makes a null note, mirroring appendNoteEntry's
			// output for null values.
			if (consume(NONE)) {
				element.setNote(voicing, null);
				return;
			}

			expect(TokenType.LBRACE);
			element.setNote(voicing, parseNoteBody());
			expect(TokenType.RBRACE);
		}

		/**
		 * The two mode flags record which shape any keyword selected; they are set even when the
		 * value is none, so "delegate none" together with "choices" is still rejected.
		 */
		private PatternNote parseNoteBody() {
			Set<String> seen = new TreeSet<>();
			Double aggregation = null;
			List<PatternNoteAudio> layers = null;
			boolean layerMode = false;
			PatternNoteAudio delegate = null;
			NoteAudioFilter filter = null;
			boolean delegateMode = false;

			while (peek().type != TokenType.RBRACE) {
				Token keyword = expect(TokenType.ATOM);
				switch (keyword.text) {
					case "aggregation" -> {
						once(seen, keyword);
						aggregation = parseNumber();
					}
					case "choices" -> {
						once(seen, keyword);
						// Each number becomes a plain choice, so "choices [0.0, 1.0]" gives the
						// same layers as a layers block with two choice entries.
						layerMode = true;
						layers = new ArrayList<>();
						for (double selection : parseDoubleArray()) {
							layers.add(new PatternNoteAudioChoice(selection));
						}
					}
					case "layers" -> {
						once(seen, keyword);
						layerMode = true;
						layers = parseAudioList();
					}
					case "delegate" -> {
						once(seen, keyword);
						delegateMode = true;
						delegate = parseDelegate();
					}
					case "filter" -> {
						once(seen, keyword);
						delegateMode = true;
						filter = parseFilter();
					}
					default -> throw error(keyword, "unknown note field '" + keyword.text + "'");
				}
			}

			// The error points at the note's closing brace, since both keywords were already
			// accepted by then.
			if (layerMode && delegateMode) {
				throw error(peek(), "a note cannot have both layers and a delegate");
			}

			// A body with no layer or delegate keywords takes the delegate constructor with a null
			// delegate and a null filter.
			PatternNote note = layerMode ? new PatternNote(layers) : new PatternNote(delegate, filter);
			// When no aggregation is given, the note keeps whatever value its constructor set.
			if (aggregation != null) {
				note.setAggregationChoice(aggregation);
			}
			return note;
		}

		/**
		 * Unlike number lists, audio entries have no commas; each entry begins with its own
		 * keyword.
		 */
		private List<PatternNoteAudio> parseAudioList() {
			List<PatternNoteAudio> layers = new ArrayList<>();
			expect(TokenType.LBRACKET);
			while (peek().type != TokenType.RBRACKET) {
				layers.add(parseAudio());
			}
			expect(TokenType.RBRACKET);
			return layers;
		}

		/**
		 * A nested "note" takes no voicing, unlike the note entries of an element, and its body
		 * may itself contain layers, so nesting can recurse to any depth.
		 */
		private PatternNoteAudio parseAudio() {
			Token keyword = expect(TokenType.ATOM);
			switch (keyword.text) {
				case "choice":
					return new PatternNoteAudioChoice(parseNumber());
				case "note": {
					expect(TokenType.LBRACE);
					PatternNote note = parseNoteBody();
					expect(TokenType.RBRACE);
					return note;
				}
				case "layer":
					return parseLayer();
				default:
					throw error(keyword, "unknown note audio '" + keyword.text + "'");
			}
		}

		private PatternNoteLayer parseLayer() {
			expect(TokenType.LBRACE);
			Set<String> seen = new TreeSet<>();
			PatternNoteAudio delegate = null;
			NoteAudioFilter filter = null;

			while (peek().type != TokenType.RBRACE) {
				Token keyword = expect(TokenType.ATOM);
				switch (keyword.text) {
					case "delegate" -> {
						once(seen, keyword);
						delegate = parseDelegate();
					}
					case "filter" -> {
						once(seen, keyword);
						filter = parseFilter();
					}
					default -> throw error(keyword, "unknown layer field '" + keyword.text + "'");
				}
			}
			expect(TokenType.RBRACE);

			// An absent delegate or filter keyword leaves that argument null, the same as writing
			// none.
			return PatternNoteLayer.create(delegate, filter);
		}

		/**
		 * A delegate block holds exactly one audio entry; a second entry before the brace is an
		 * error.
		 */
		private PatternNoteAudio parseDelegate() {
			if (consume(NONE)) return null;

			expect(TokenType.LBRACE);
			PatternNoteAudio audio = parseAudio();
			expect(TokenType.RBRACE);
			return audio;
		}

		private NoteAudioFilter parseFilter() {
			if (consume(NONE)) return null;

			expect(TokenType.LBRACE);
			NoteAudioFilter filter = parseFilterBody();
			expect(TokenType.RBRACE);
			return filter;
		}

		/**
		 * Params and voicing may come before or after the envelope; the filter is built only after
		 * the closing brace is in view.
		 */
		private NoteAudioFilter parseFilterBody() {
			Set<String> seen = new TreeSet<>();
			ParameterizedEnvelope envelope = null;
			ParameterSet params = null;
			ChannelInfo.Voicing voicing = null;

			while (peek().type != TokenType.RBRACE) {
				Token keyword = expect(TokenType.ATOM);
				switch (keyword.text) {
					case "volume_envelope" -> {
						// All three envelope keywords share the single "envelope" key, so a second
						// envelope of any kind is reported as a duplicate.
						once(seen, "envelope", keyword);
						envelope = parseVolumeEnvelope();
					}
					case "filter_envelope" -> {
						once(seen, "envelope", keyword);
						envelope = parseFilterEnvelope();
					}
					case "layer_envelope" -> {
						once(seen, "envelope", keyword);
						envelope = parseLayerEnvelope();
					}
					case "params" -> {
						once(seen, keyword);
						params = parseParamSetOrNone();
					}
					case "voicing" -> {
						once(seen, keyword);
						voicing = parseEnumOrNone(ChannelInfo.Voicing.class);
					}
					default -> throw error(keyword, "unknown filter field '" + keyword.text + "'");
				}
			}

			// The error points at the closing brace of the filter body.
			if (envelope == null) {
				throw error(peek(), "filter has no envelope");
			}

			// The filter comes from the envelope's own factory, so its concrete type depends on
			// the envelope kind that was parsed.
			return envelope.createFilter(params, voicing);
		}

		private ParameterizedVolumeEnvelope parseVolumeEnvelope() {
			ParameterizedVolumeEnvelope.Mode mode =
					parseEnumOrNone(ParameterizedVolumeEnvelope.Mode.class);
			ParameterFunction[] adsr = parseAdsr();
			return new ParameterizedVolumeEnvelope(mode, adsr[0], adsr[1], adsr[2], adsr[3]);
		}

		private ParameterizedFilterEnvelope parseFilterEnvelope() {
			ParameterizedFilterEnvelope.Mode mode =
					parseEnumOrNone(ParameterizedFilterEnvelope.Mode.class);
			ParameterFunction[] adsr = parseAdsr();
			return new ParameterizedFilterEnvelope(mode, adsr[0], adsr[1], adsr[2], adsr[3]);
		}

		/**
		 * Returns attack, decay, sustain and release in that order; any field left out stays null.
		 */
		private ParameterFunction[] parseAdsr() {
			expect(TokenType.LBRACE);
			Set<String> seen = new TreeSet<>();
			ParameterFunction attack = null, decay = null, sustain = null, release = null;

			while (peek().type != TokenType.RBRACE) {
				Token keyword = expect(TokenType.ATOM);
				switch (keyword.text) {
					case "attack" -> {
						once(seen, keyword);
						attack = parseFunctionOrNone();
					}
					case "decay" -> {
						once(seen, keyword);
						decay = parseFunctionOrNone();
					}
					case "sustain" -> {
						once(seen, keyword);
						sustain = parseFunctionOrNone();
					}
					case "release" -> {
						once(seen, keyword);
						release = parseFunctionOrNone();
					}
					default -> throw error(keyword, "unknown envelope field '" + keyword.text + "'");
				}
			}
			expect(TokenType.RBRACE);
			return new ParameterFunction[] { attack, decay, sustain, release };
		}

		/**
		 * The layer index is read before the brace, matching appendEnvelope's "layer_envelope N {"
		 * line.
		 */
		private ParameterizedLayerEnvelope parseLayerEnvelope() {
			int layer = parseInt();
			expect(TokenType.LBRACE);
			Set<String> seen = new TreeSet<>();
			ParameterFunction attack = null, sustain = null, release = null;
			// Slot i holds the volumeI field; a slot that is missing or none stays null.
			MultipleParameterFunction[] volume = new MultipleParameterFunction[4];

			while (peek().type != TokenType.RBRACE) {
				Token keyword = expect(TokenType.ATOM);
				switch (keyword.text) {
					case "attack" -> {
						once(seen, keyword);
						attack = parseFunctionOrNone();
					}
					case "sustain" -> {
						once(seen, keyword);
						sustain = parseFunctionOrNone();
					}
					case "release" -> {
						once(seen, keyword);
						release = parseFunctionOrNone();
					}
					case "volume0" -> {
						once(seen, keyword);
						volume[0] = parseFunctionsOrNone();
					}
					case "volume1" -> {
						once(seen, keyword);
						volume[1] = parseFunctionsOrNone();
					}
					case "volume2" -> {
						once(seen, keyword);
						volume[2] = parseFunctionsOrNone();
					}
					case "volume3" -> {
						once(seen, keyword);
						volume[3] = parseFunctionsOrNone();
					}
					default -> throw error(keyword, "unknown layer envelope field '" + keyword.text + "'");
				}
			}
			expect(TokenType.RBRACE);

			ParameterizedEnvelopeLayers layers = new ParameterizedEnvelopeLayers(
					attack, sustain, release,
					volume[0], volume[1], volume[2], volume[3]);
			// The envelope is not built directly; it is taken from a layer set built from the
			// parsed functions, picked by the index.
			return layers.getEnvelope(layer);
		}

		/**
		 * Worked check: dims [2, 3] give a total size of 6, so exactly six values must follow;
		 * five values would throw here.
		 */
		private PackedCollection parseAutomation() {
			int[] dims = parseIntArray();
			double[] values = parseDoubleArray();

			io.galbenia.collect.TraversalPolicy shape =
					new io.galbenia.collect.TraversalPolicy(dims);
			if (shape.getTotalSize() != values.length) {
				throw error(peek(), "automation shape " + shape.getTotalSize() +
						" does not match " + values.length + " values");
			}

			// The values are loaded into a flat one-dimensional collection and then reshaped,
			// which keeps them in the order they were written.
			PackedCollection automation = new PackedCollection(new int[] { values.length });
			automation.set(0, values);
			return automation.reshape(shape);
		}

		private ParameterSet parseParamSetOrNone() {
			if (consume(NONE)) return null;

			expect(TokenType.LPAREN);
			double x = parseNumber();
			expect(TokenType.COMMA);
			double y = parseNumber();
			expect(TokenType.COMMA);
			double z = parseNumber();
			expect(TokenType.RPAREN);
			return new ParameterSet(x, y, z);
		}

		private ParameterFunction parseFunctionOrNone() {
			if (consume(NONE)) return null;

			expect(TokenType.LPAREN);
			double x = parseNumber();
			expect(TokenType.COMMA);
			double y = parseNumber();
			expect(TokenType.COMMA);
			double z = parseNumber();
			expect(TokenType.COMMA);
			double c = parseNumber();
			expect(TokenType.RPAREN);
			return new ParameterFunction(x, y, z, c);
		}

		/**
		 * A bracket list with commas only between tuples, e.g. "[(1, 2, 3, 4), (5, 6, 7, 8)]";
		 * "[]" gives an empty function list, not null.
		 */
		private MultipleParameterFunction parseFunctionsOrNone() {
			if (consume(NONE)) return null;

			List<ParameterFunction> functions = new ArrayList<>();
			expect(TokenType.LBRACKET);
			while (peek().type != TokenType.RBRACKET) {
				// A comma is required before every tuple after the first, so both a missing
				// separator and a trailing comma fail at the next expect.
				if (!functions.isEmpty()) expect(TokenType.COMMA);

				expect(TokenType.LPAREN);
				double x = parseNumber();
				expect(TokenType.COMMA);
				double y = parseNumber();
				expect(TokenType.COMMA);
				double z = parseNumber();
				expect(TokenType.COMMA);
				double c = parseNumber();
				expect(TokenType.RPAREN);
				functions.add(new ParameterFunction(x, y, z, c));
			}
			expect(TokenType.RBRACKET);

			MultipleParameterFunction result = new MultipleParameterFunction();
			result.setFunctions(functions);
			return result;
		}

		private List<Double> parseDoubleList() {
			List<Double> values = new ArrayList<>();
			for (double value : parseDoubleArray()) {
				values.add(value);
			}
			return values;
		}

		/**
		 * Examples: "[1, 2]" parses; "[1 2]" fails expecting COMMA; "[1, ]" fails because
		 * parseNumber finds ']'; and "[, 1]" fails because no comma is allowed before the first
		 * value.
		 */
		private double[] parseDoubleArray() {
			List<Double> values = new ArrayList<>();
			expect(TokenType.LBRACKET);
			while (peek().type != TokenType.RBRACKET) {
				if (!values.isEmpty()) expect(TokenType.COMMA);
				values.add(parseNumber());
			}
			expect(TokenType.RBRACKET);
			return values.stream().mapToDouble(Double::doubleValue).toArray();
		}

		private int[] parseIntArray() {
			List<Integer> values = new ArrayList<>();
			expect(TokenType.LBRACKET);
			while (peek().type != TokenType.RBRACKET) {
				if (!values.isEmpty()) expect(TokenType.COMMA);
				values.add(parseInt());
			}
			expect(TokenType.RBRACKET);
			return values.stream().mapToInt(Integer::intValue).toArray();
		}

		/**
		 * Any atom Double.parseDouble rejects becomes a ParseException at that token, so keywords
		 * in a number position are reported rather than skipped.
		 */
		private double parseNumber() {
			Token token = expect(TokenType.ATOM);
			try {
				return Double.parseDouble(token.text);
			} catch (NumberFormatException e) {
				throw error(token, "expected a number but found '" + token.text + "'");
			}
		}

		/**
		 * Accepts only whole-number text; for example "3.0" is rejected even though it has an
		 * integer value.
		 */
		private int parseInt() {
			Token token = expect(TokenType.ATOM);
			try {
				return Integer.parseInt(token.text);
			} catch (NumberFormatException e) {
				throw error(token, "expected an integer but found '" + token.text + "'");
			}
		}

		private <E extends Enum<E>> E parseEnumOrNone(Class<E> type) {
			return asEnumOrNone(type, expect(TokenType.ATOM));
		}

		/**
		 * The none check comes first, so none is never looked up as a constant name.
		 */
		private <E extends Enum<E>> E asEnumOrNone(Class<E> type, Token token) {
			if (NONE.equals(token.text)) return null;

			try {
				// The lookup is case-sensitive and exact, matching the name() text that formatting
				// writes.
				return Enum.valueOf(type, token.text);
			} catch (IllegalArgumentException e) {
				throw error(token, "'" + token.text + "' is not a value of " + type.getSimpleName());
			}
		}

		private void once(Set<String> seen, Token keyword) {
			once(seen, keyword.text, keyword);
		}

		/**
		 * The key can differ from the keyword, which lets several keywords share one slot, while
		 * the message still names the keyword actually written.
		 */
		private void once(Set<String> seen, String name, Token keyword) {
			if (!seen.add(name)) {
				throw error(keyword, "duplicate field '" + keyword.text + "'");
			}
		}

		/**
		 * Only an atom with exactly this text is taken; otherwise the position stays put so the
		 * caller can try another form.
		 */
		private boolean consume(String atom) {
			if (peek().type == TokenType.ATOM && peek().text.equals(atom)) {
				position++;
				return true;
			}
			return false;
		}

		private Token peek() {
			return tokens.get(position);
		}

		/**
		 * Advances only on a match, so a failed expect leaves the position at the offending token
		 * for the error report.
		 */
		private Token expect(TokenType type) {
			Token token = peek();
			if (token.type != type) {
				throw error(token, "expected " + type + " but found " + describe(token));
			}
			position++;
			return token;
		}

		private void expectAtom(String text) {
			Token token = expect(TokenType.ATOM);
			if (!token.text.equals(text)) {
				throw error(token, "expected '" + text + "' but found '" + token.text + "'");
			}
		}

		/**
		 * Checks without consuming; at this point the only valid token is the END added by the
		 * tokenizer.
		 */
		private void expectEnd() {
			if (peek().type != TokenType.END) {
				throw error(peek(), "unexpected trailing input " + describe(peek()));
			}
		}

		private String describe(Token token) {
			return token.type == TokenType.END ? "end of input" : "'" + token.text + "'";
		}

		/**
		 * Copies the token's 1-based position into the exception.
		 */
		private ParseException error(Token token, String message) {
			return new ParseException(message, token.line, token.column);
		}
	}

	/** Thrown by {@link PatternText#parse(String)} and {@link PatternText#parseElement(String)}. */
	public static final class ParseException extends IllegalArgumentException {
		private final int line;
		private final int column;

		public ParseException(String message, int line, int column) {
			// The position is also added to the message, so code that only logs getMessage still
			// sees where parsing failed.
			super(message + " (line " + line + ", column " + column + ")");
			this.line = line;
			this.column = column;
		}

		/**
		 * @return the 1-based line of the offending token
		 */
		public int getLine() {
			return line;
		}

		/**
		 * @return the 1-based column of the offending token
		 */
		public int getColumn() {
			return column;
		}
	}
}
