/*
 * A parsed layer script: its layer definitions, each a name, the names of the arguments it needs
 * and a body of statements, and the expression and statement nodes the bodies are made of. Every
 * node keeps the line it starts on, for error messages.
 */
package org.galbenia.dsl;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The layers defined by one script.
 */
public class PdslProgram {
	private final String origin;
	private final Map<String, Layer> layers = new LinkedHashMap<>();

	/**
	 * @param origin where the script came from, for error messages
	 */
	public PdslProgram(String origin, List<Layer> layers) {
		this.origin = origin;
		for (Layer layer : layers) {
			if (this.layers.put(layer.name, layer) != null) {
				throw new PdslParseException(origin + ", line " + layer.line + ": layer " + layer.name
						+ " is defined twice");
			}
		}
	}

	/** Where the script came from. */
	public String getOrigin() { return origin; }

	/** The names of the layers, in the order they are defined. */
	public Set<String> getLayerNames() { return Collections.unmodifiableSet(layers.keySet()); }

	/** The layer of the given name, or null. */
	public Layer getLayer(String name) { return layers.get(name); }

	/** A layer definition. */
	public static final class Layer {
		final String name;
		final List<String> parameters;
		final List<Statement> body;
		final int line;

		Layer(String name, List<String> parameters, List<Statement> body, int line) {
			this.name = name;
			this.parameters = List.copyOf(parameters);
			this.body = List.copyOf(body);
			this.line = line;
		}

		/** The layer's name. */
		public String getName() { return name; }

		/** The names of the arguments the layer needs. */
		public List<String> getParameters() { return parameters; }
	}

	/** A statement of a layer body. */
	abstract static class Statement {
		final int line;

		Statement(int line) { this.line = line; }
	}

	/** {@code let name = value}: names a value without changing the current tensor. */
	static final class Let extends Statement {
		final String name;
		final Expression value;

		Let(int line, String name, Expression value) {
			super(line);
			this.name = name;
			this.value = value;
		}
	}

	/** {@code for name in values { ... }}: runs the body once per value, threading the tensor. */
	static final class For extends Statement {
		final String name;
		final Expression values;
		final List<Statement> body;

		For(int line, String name, Expression values, List<Statement> body) {
			super(line);
			this.name = name;
			this.values = values;
			this.body = body;
		}
	}

	/** An expression used as a step: applied to the current tensor, or replacing it. */
	static final class Step extends Statement {
		final Expression value;

		Step(int line, Expression value) {
			super(line);
			this.value = value;
		}
	}

	/** An expression. */
	abstract static class Expression {
		final int line;

		Expression(int line) { this.line = line; }
	}

	/** A number, string or null. */
	static final class Literal extends Expression {
		final Object value;

		Literal(int line, Object value) {
			super(line);
			this.value = value;
		}
	}

	/** A name: an argument, a {@code let} name, a loop variable, or {@code x}, the current tensor. */
	static final class Name extends Expression {
		final String name;

		Name(int line, String name) {
			super(line);
			this.name = name;
		}
	}

	/** A call of a layer of the script or of a primitive. */
	static final class Call extends Expression {
		final String name;
		final List<Expression> arguments;

		Call(int line, String name, List<Expression> arguments) {
			super(line);
			this.name = name;
			this.arguments = arguments;
		}
	}

	/** {@code target[key]}: a weight by name, or an element of a list. */
	static final class Index extends Expression {
		final Expression target;
		final Expression key;

		Index(int line, Expression target, Expression key) {
			super(line);
			this.target = target;
			this.key = key;
		}
	}

	/** An arithmetic operation: {@code + - * /}, or negation when {@code left} is null. */
	static final class Operation extends Expression {
		final char operator;
		final Expression left;
		final Expression right;

		Operation(int line, char operator, Expression left, Expression right) {
			super(line);
			this.operator = operator;
			this.left = left;
			this.right = right;
		}
	}

	/** {@code branch { ... }}: the tensor the statements make from the current one, which stays. */
	static final class Branch extends Expression {
		final List<Statement> body;

		Branch(int line, List<Statement> body) {
			super(line);
			this.body = body;
		}
	}
}
