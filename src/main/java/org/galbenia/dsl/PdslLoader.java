/*
 * Reads layer scripts and builds layers from them. A script is a list of layer definitions:
 *
 *     # a comment
 *     layer name(argument, argument) {
 *         let value = expression      # names a value
 *         for item in values { ... }  # repeats statements for each value
 *         expression                  # a step
 *     }
 *
 * A step that gives a block, or a function from the current shape to a block, is applied to the
 * current tensor x; a step that gives a tensor replaces x. Expressions are numbers, "strings",
 * null, names, calls name(arguments) of layers of the script or of primitives, indexing
 * target[key], the operators + - * / and parentheses, and branch { ... }, the tensor that the
 * statements make from x while x itself stays. Statements may end with ';'. Scripts read from the
 * classpath are parsed once and kept.
 */
package org.galbenia.dsl;

import io.galbenia.collect.TraversalPolicy;
import io.galbenia.compute.ComputeRequirement;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.galbenia.model.Block;

/**
 * Parses layer scripts and builds blocks from them.
 */
public class PdslLoader {
	private static final Map<String, PdslProgram> RESOURCES = new ConcurrentHashMap<>();

	private final PdslInterpreter interpreter;

	/** A loader with the built-in primitives and the installed extensions. */
	public PdslLoader() {
		this(new PdslInterpreter());
	}

	/** A loader that builds with the given interpreter. */
	public PdslLoader(PdslInterpreter interpreter) {
		this.interpreter = interpreter;
	}

	/** The interpreter that builds the layers. */
	public PdslInterpreter getInterpreter() { return interpreter; }

	/**
	 * The script at the given classpath location, parsed.
	 *
	 * @throws IllegalArgumentException if there is no such resource
	 * @throws PdslParseException       if the script has an error
	 */
	public PdslProgram parseResource(String path) {
		return RESOURCES.computeIfAbsent(path, p -> {
			try (InputStream in = PdslLoader.class.getResourceAsStream(p)) {
				if (in == null) throw new IllegalArgumentException("No layer script at " + p);
				return parse(new String(in.readAllBytes(), StandardCharsets.UTF_8), p);
			} catch (IOException e) {
				throw new IllegalArgumentException("Cannot read the layer script at " + p, e);
			}
		});
	}

	/**
	 * Parses a script.
	 *
	 * @param source the text of the script
	 * @param origin where it came from, for error messages
	 * @throws PdslParseException if the script has an error
	 */
	public PdslProgram parse(String source, String origin) {
		return new Parser(source, origin).program();
	}

	/**
	 * Builds a layer of a script for inputs of the given shape.
	 *
	 * @param program   the script
	 * @param layer     the name of the layer
	 * @param inputShape the shape of its input
	 * @param arguments the layer's arguments by name; every name the layer declares must be present
	 * @param requirements accepted for the callers' sake; every layer runs on the CPU
	 * @throws PdslParseException if the layer is unknown, lacks an argument or cannot be built
	 */
	public Block buildLayer(PdslProgram program, String layer, TraversalPolicy inputShape,
							Map<String, Object> arguments, ComputeRequirement... requirements) {
		return interpreter.build(program, layer, inputShape, arguments);
	}

	/** A recursive-descent parser of one script. */
	private static final class Parser {
		private final String source;
		private final String origin;
		private int pos;
		private int line = 1;
		private int column = 1;

		/** The current token: its kind, text and where it starts. */
		private char kind;
		private String text;
		private int tokenLine;
		private int tokenColumn;

		private static final char IDENT = 'i', NUMBER = 'n', STRING = 's', END = '$';

		Parser(String source, String origin) {
			this.source = source;
			this.origin = origin;
			advance();
		}

		PdslProgram program() {
			List<PdslProgram.Layer> layers = new ArrayList<>();
			while (kind != END) {
				if (!isWord("layer")) throw error("expected 'layer'");
				int at = tokenLine;
				advance();
				String name = identifier("a layer name");
				expect('(');
				List<String> parameters = new ArrayList<>();
				if (kind != ')') {
					parameters.add(identifier("an argument name"));
					while (kind == ',') {
						advance();
						parameters.add(identifier("an argument name"));
					}
				}
				expect(')');
				layers.add(new PdslProgram.Layer(name, parameters, block(), at));
			}

			return new PdslProgram(origin, layers);
		}

		private List<PdslProgram.Statement> block() {
			expect('{');
			List<PdslProgram.Statement> statements = new ArrayList<>();
			while (kind != '}') {
				if (kind == END) throw error("expected '}'");
				statements.add(statement());
				while (kind == ';') advance();
			}
			advance();
			return statements;
		}

		private PdslProgram.Statement statement() {
			int at = tokenLine;
			if (isWord("let")) {
				advance();
				String name = identifier("a name");
				expect('=');
				return new PdslProgram.Let(at, name, expression());
			}

			if (isWord("for")) {
				advance();
				String name = identifier("a loop variable");
				if (!isWord("in")) throw error("expected 'in'");
				advance();
				PdslProgram.Expression values = expression();
				return new PdslProgram.For(at, name, values, block());
			}

			return new PdslProgram.Step(at, expression());
		}

		private PdslProgram.Expression expression() {
			PdslProgram.Expression left = term();
			while (kind == '+' || kind == '-') {
				char op = kind;
				int at = tokenLine;
				advance();
				left = new PdslProgram.Operation(at, op, left, term());
			}
			return left;
		}

		private PdslProgram.Expression term() {
			PdslProgram.Expression left = unary();
			while (kind == '*' || kind == '/') {
				char op = kind;
				int at = tokenLine;
				advance();
				left = new PdslProgram.Operation(at, op, left, unary());
			}
			return left;
		}

		private PdslProgram.Expression unary() {
			if (kind == '-') {
				int at = tokenLine;
				advance();
				return new PdslProgram.Operation(at, '-', null, unary());
			}

			PdslProgram.Expression e = primary();
			while (kind == '[') {
				int at = tokenLine;
				advance();
				PdslProgram.Expression key = expression();
				expect(']');
				e = new PdslProgram.Index(at, e, key);
			}
			return e;
		}

		private PdslProgram.Expression primary() {
			int at = tokenLine;
			switch (kind) {
				case NUMBER: {
					String t = text;
					if (t.matches("\\d+")) {
						try {
							Integer.parseInt(t);
						} catch (NumberFormatException e) {
							throw error("expected a whole number within the int range");
						}
					}
					advance();
					if (t.matches("\\d+")) return new PdslProgram.Literal(at, Integer.parseInt(t));
					return new PdslProgram.Literal(at, Double.parseDouble(t));
				}
				case STRING: {
					String t = text;
					advance();
					return new PdslProgram.Literal(at, t);
				}
				case '(': {
					advance();
					PdslProgram.Expression e = expression();
					expect(')');
					return e;
				}
				case IDENT: {
					String name = text;
					advance();
					if (name.equals("null")) return new PdslProgram.Literal(at, null);
					if (name.equals("branch")) return new PdslProgram.Branch(at, block());
					if (kind != '(') return new PdslProgram.Name(at, name);
					advance();
					List<PdslProgram.Expression> args = new ArrayList<>();
					if (kind != ')') {
						args.add(expression());
						while (kind == ',') {
							advance();
							args.add(expression());
						}
					}
					expect(')');
					return new PdslProgram.Call(at, name, args);
				}
				default:
					throw error("expected a value");
			}
		}

		private boolean isWord(String word) {
			return kind == IDENT && text.equals(word);
		}

		private String identifier(String what) {
			if (kind != IDENT) throw error("expected " + what);
			String t = text;
			advance();
			return t;
		}

		private void expect(char c) {
			if (kind != c) throw error("expected '" + c + "'");
			advance();
		}

		private PdslParseException error(String message) {
			String found = kind == END ? "the end of the script" : "'" + text + "'";
			return new PdslParseException(origin + ", line " + tokenLine + ", column " + tokenColumn + ": "
					+ message + " but found " + found);
		}

		/** Reads the next token. */
		private void advance() {
			while (pos < source.length()) {
				char c = source.charAt(pos);
				if (c == '#' || (c == '/' && pos + 1 < source.length() && source.charAt(pos + 1) == '/')) {
					while (pos < source.length() && source.charAt(pos) != '\n') next();
				} else if (Character.isWhitespace(c)) {
					next();
				} else {
					break;
				}
			}

			tokenLine = line;
			tokenColumn = column;
			if (pos >= source.length()) {
				kind = END;
				text = "";
				return;
			}

			int start = pos;
			char c = source.charAt(pos);
			if (Character.isLetter(c) || c == '_') {
				while (pos < source.length() && (Character.isLetterOrDigit(source.charAt(pos)) || source.charAt(pos) == '_')) next();
				kind = IDENT;
				text = source.substring(start, pos);
			} else if (Character.isDigit(c)) {
				while (pos < source.length() && (Character.isDigit(source.charAt(pos)) || source.charAt(pos) == '.')) next();
				if (pos < source.length() && (source.charAt(pos) == 'e' || source.charAt(pos) == 'E')) {
					next();
					if (pos < source.length() && (source.charAt(pos) == '-' || source.charAt(pos) == '+')) next();
					while (pos < source.length() && Character.isDigit(source.charAt(pos))) next();
				}
				kind = NUMBER;
				text = source.substring(start, pos);
				try {
					Double.parseDouble(text);
				} catch (NumberFormatException e) {
					throw new PdslParseException(origin + ", line " + tokenLine + ", column " + tokenColumn
							+ ": malformed number '" + text + "'");
				}
			} else if (c == '"') {
				next();
				StringBuilder b = new StringBuilder();
				while (pos < source.length() && source.charAt(pos) != '"' && source.charAt(pos) != '\n') {
					b.append(source.charAt(pos));
					next();
				}
				if (pos >= source.length() || source.charAt(pos) != '"') {
					throw new PdslParseException(origin + ", line " + tokenLine + ", column " + tokenColumn
							+ ": unterminated string");
				}
				next();
				kind = STRING;
				text = b.toString();
			} else if ("(){}[],=+-*/;".indexOf(c) >= 0) {
				next();
				kind = c;
				text = String.valueOf(c);
			} else {
				throw new PdslParseException(origin + ", line " + tokenLine + ", column " + tokenColumn
						+ ": unexpected character '" + c + "'");
			}
		}

		private void next() {
			if (source.charAt(pos) == '\n') {
				line++;
				column = 1;
			} else {
				column++;
			}
			pos++;
		}
	}
}
