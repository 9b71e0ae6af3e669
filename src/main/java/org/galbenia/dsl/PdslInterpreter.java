/*
 * Builds blocks from parsed layer scripts. Building a layer binds its arguments, runs its body
 * once on a stand-in input of the given shape to learn the output shape, and gives a layer whose
 * forward pass runs the body again on the real input, so that every step becomes part of the
 * deferred computation of the output. The interpreter holds the primitives that scripts call:
 * the built-in ones registered here - projections, normalizations, activations, reshaping,
 * embedding lookup, pooling and loops over weight groups - and those of every extension listed in
 * META-INF/services/org.galbenia.dsl.PdslExtension.
 */
package org.galbenia.dsl;

import io.galbenia.collect.Shape;
import io.galbenia.collect.TraversalPolicy;
import io.galbenia.relation.Producer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.function.Function;

import org.galbenia.collect.CollectionProducer;
import org.galbenia.collect.PackedCollection;
import org.galbenia.collect.computations.CollectionComputation;
import org.galbenia.layers.LayerFeatures;
import org.galbenia.ml.AdaptiveLayerNormFeatures;
import org.galbenia.ml.StateDictionary;
import org.galbenia.model.Block;

/**
 * Evaluates layer scripts into blocks.
 */
public class PdslInterpreter implements LayerFeatures, AdaptiveLayerNormFeatures {
	/**
	 * Maps each name to its primitive. Because registerPrimitive replaces on a duplicate name, an
	 * extension registered after the built-ins can override one of them, and a later extension can
	 * override an earlier one.
	 */
	private final Map<String, PdslPrimitive> primitives = new HashMap<>();
	/**
	 * Shared by every primitive call and by apply and operate, which use it to turn evaluated
	 * values into producers.
	 */
	private final PdslPrimitiveContext context = new PdslPrimitiveContext();

	/** An interpreter with the built-in primitives and the installed extensions. */
	public PdslInterpreter() {
		// The built-ins go in first, so an extension that registers the same name replaces the
		// built-in rather than being replaced by it.
		registerBuiltIns();
		// Extensions are looaded again for each new interpreter, and each one registers straight
		// into this interpreter's map.
		for (PdslExtension extension : ServiceLoader.load(PdslExtension.class)) {
			extension.registerWith(this);
		}
	}

	/** Adds or replaces a primitive. */
	public void registerPrimitive(String name, PdslPrimitive primitive) {
		primitives.put(name, primitive);
	}

	/** Whether a primitive of the given name is registered. */
	public boolean hasPrimitive(String name) { return primitives.containsKey(name); }

	/**
	 * Builds a layer of a script.
	 *
	 * @throws PdslParseException if the layer is unknown, lacks an argument or cannot be built
	 */
	public Block build(PdslProgram program, String layer, TraversalPolicy inputShape, Map<String, Object> arguments) {
		// A layer defined in the script is looked up by name, and the error lists the names that
		// do exist.
		PdslProgram.Layer definition = program.getLayer(layer);
		if (definition == null) {
			throw new PdslParseException(program.getOrigin() + " defines no layer " + layer
					+ "; it defines " + program.getLayerNames());
		}

		// Only the presence of each parameter is checked. Values are not type-checked here, and
		// extra arguments are kept, so the body can still read them by name.
		for (String parameter : definition.parameters) {
			if (!arguments.containsKey(parameter)) {
				throw new PdslParseException("Layer " + layer + " needs the argument " + parameter);
			}
		}

		// The arguments are copied into the root scope, which the forward pass reads every time it
		// runs, so later edits to the caller's map do not reach the built layer.
		return build(program, definition, inputShape, new Scope(null, new HashMap<>(arguments)));
	}

	private Block build(PdslProgram program, PdslProgram.Layer layer, TraversalPolicy inputShape, Scope scope) {
		// Evaluating this input throws. The body is run on it only to read the shape of the
		// result, so every step must be able to find its shape without data.
		CollectionProducer<PackedCollection> standIn = new CollectionComputation("input", inputShape, (in, args) -> {
			throw new IllegalStateException("The stand-in input of " + layer.name + " is not evaluated");
		}, List.of());
		// Each run gets a fresh child scope, so lets bound while finding the shape do not leak
		// into forward passes, and lets from one forward pass do not leak into the next.
		TraversalPolicy outputShape = run(program, layer.body, new Scope(scope, new HashMap<>()), standIn, layer.name).getShape();

		// Each forward pass runs the body again on the real input, building new blocks for every
		// step, so the output is one deferred computation.
		return layer(layer.name, inputShape, outputShape,
				input -> run(program, layer.body, new Scope(scope, new HashMap<>()), c(input), layer.name));
	}

	private CollectionProducer<PackedCollection> run(PdslProgram program, List<PdslProgram.Statement> body,
													 Scope scope, CollectionProducer<PackedCollection> x, String layer) {
		// Statements run in order and pass the current tensor along. A let binds a name and leaves
		// x as it is, a step replaces x, and a for runs its body once per value, each iteration
		// starting from the x the previous one left.
		for (PdslProgram.Statement statement : body) {
			try {
				if (statement instanceof PdslProgram.Let) {
					PdslProgram.Let let = (PdslProgram.Let) statement;
					// The let goes into the innermost scope. Inside a for body that scope belongs
					// to one iteration, so the binding is gone after it.
					scope.values.put(let.name, evaluate(program, let.value, scope, x, layer));
				} else if (statement instanceof PdslProgram.For) {
					PdslProgram.For loop = (PdslProgram.For) statement;
					Object values = evaluate(program, loop.values, scope, x, layer);
					// range() gives a list, so for i in range(3) runs the body three times with i
					// bound to 0, 1 and 2.
					if (!(values instanceof Iterable)) {
						throw new PdslParseException("for needs a list, not " + PdslPrimitiveContext.describe(values));
					}

					for (Object value : (Iterable<?>) values) {
						// The loop name is bound in a new scope for each iteration, shadowing any
						// outer binding of the same name.
						Map<String, Object> bound = new HashMap<>();
						bound.put(loop.name, value);
						x = run(program, loop.body, new Scope(scope, bound), x, layer);
					}
				} else {
					// Any other statement is treated as a step whose value is applied to the
					// current tensor.
					x = apply(evaluate(program, ((PdslProgram.Step) statement).value, scope, x, layer), x);
				}
			} catch (PdslParseException e) {
				// Errors that already carry a location, such as those from an inner loop or
				// branch, pass through unchanged instead of being wrapped again with an outer
				// line.
				throw e;
			} catch (RuntimeException e) {
				throw new PdslParseException(program.getOrigin() + ", line " + statement.line + ", layer "
						+ layer + ": " + e.getMessage(), e);
			}
		}

		return x;
	}

	/** Applies a step's value to the current tensor. */
	private CollectionProducer<PackedCollection> apply(Object value, CollectionProducer<PackedCollection> x) {
		// Layer calls and most primitives give a function from a shape to a block, which is built
		// here from the shape x has at this step.
		if (value instanceof Function) {
			value = ((Function<TraversalPolicy, ?>) value).apply(x.getShape());
		}

		if (value instanceof Block) {
			Block block = (Block) value;
			// Only the element counts must agree. For example, a block taking [4, 8] accepts x of
			// shape [32] or [2, 16], which is reshaped to [4, 8] first.
			if (block.getInputShape().getTotalSize() != x.getShape().getTotalSize()) {
				throw new PdslParseException(block + " cannot take " + x.getShape());
			}

			return block.forward(block.getInputShape().equals(x.getShape()) ? x : x.reshape(block.getInputShape()));
		}

		// Values that are not blocks, such as a branch's result or an arithmetic result, become
		// the new x through the context.
		return context.toProducer(value, null, "A step");
	}

	private Object evaluate(PdslProgram program, PdslProgram.Expression e, Scope scope,
							CollectionProducer<PackedCollection> x, String layer) {
		if (e instanceof PdslProgram.Literal) return ((PdslProgram.Literal) e).value;

		if (e instanceof PdslProgram.Name) {
			String name = ((PdslProgram.Name) e).name;
			// The name x always means the current tensor, even if a let binds x.
			if (name.equals("x")) return x;
			// The nearest enclosing scope holding the name wins. Since containsKey is used, a name
			// bound to null resolves to null rather than being unknown.
			Scope s = scope.find(name);
			if (s == null) throw new PdslParseException("line " + e.line + ": unknown name " + name);
			return s.values.get(name);
		}

		if (e instanceof PdslProgram.Branch) {
			// A branch runs its sub-body on the current x and yields the result without replacing
			// x. Lets inside the branch stay local to it.
			return run(program, ((PdslProgram.Branch) e).body, new Scope(scope, new HashMap<>()), x, layer);
		}

		if (e instanceof PdslProgram.Index) {
			PdslProgram.Index index = (PdslProgram.Index) e;
			return index(evaluate(program, index.target, scope, x, layer), evaluate(program, index.key, scope, x, layer));
		}

		if (e instanceof PdslProgram.Operation) {
			PdslProgram.Operation op = (PdslProgram.Operation) e;
			// The right operand is evaluated before the left. Unary minus has no left operand and
			// becomes 0 minus the right, so -3 gives the Integer -3.
			Object right = evaluate(program, op.right, scope, x, layer);
			if (op.left == null) return operate('-', 0, right);
			return operate(op.operator, evaluate(program, op.left, scope, x, layer), right);
		}

		PdslProgram.Call call = (PdslProgram.Call) e;
		List<Object> args = new ArrayList<>();
		// Arguments are evaluated left to right before it is known whether the call names a layer
		// or a primitive.
		for (PdslProgram.Expression a : call.arguments) args.add(evaluate(program, a, scope, x, layer));

		// A script layer takes precedence over a primitive of the same name.
		PdslProgram.Layer callee = program.getLayer(call.name);
		if (callee != null) {
			if (args.size() != callee.parameters.size()) {
				throw new PdslParseException("line " + call.line + ": layer " + call.name + " takes "
						+ callee.parameters.size() + " arguments, got " + args.size());
			}

			Map<String, Object> bound = new HashMap<>();
			for (int i = 0; i < args.size(); i++) bound.put(callee.parameters.get(i), args.get(i));
			// Arguments bind by position. The callee's scope hangs from the root, so it sees the
			// build arguments and its own parameters but not the caller's lets or loop names.
			Scope calleeScope = new Scope(scope.root(), bound);
			// Building is deferred until apply supplies the current shape. Each application runs
			// the callee's body once to learn its shape.
			return (Function<TraversalPolicy, Block>) shape -> build(program, callee, shape, calleeScope);
		}

		PdslPrimitive primitive = primitives.get(call.name);
		if (primitive == null) throw new PdslParseException("line " + call.line + ": unknown function " + call.name);
		return primitive.apply(args, context);
	}

	private Object index(Object target, Object key) {
		// Weight dictionaries and groups are indexed by string through require, and lists by
		// number. For example, the members of a group can be indexed by a loop variable.
		if (target instanceof StateDictionary && key instanceof String) return ((StateDictionary) target).require((String) key);
		if (target instanceof StateDictionary.Group && key instanceof String) {
			return ((StateDictionary.Group) target).require((String) key);
		}
		if (target instanceof List && key instanceof Number) return ((List<?>) target).get(PdslPrimitiveContext.toInt(key));
		throw new PdslParseException("Cannot index " + PdslPrimitiveContext.describe(target) + " by "
				+ PdslPrimitiveContext.describe(key));
	}

	private Object operate(char op, Object a, Object b) {
		// A string on either side turns + into concatenation, so "layers." + 3 gives "layers.3".
		if (op == '+' && (a instanceof String || b instanceof String)) return text(a) + text(b);

		if (a instanceof Number && b instanceof Number) {
			double x = ((Number) a).doubleValue(), y = ((Number) b).doubleValue();
			// The result stays an Integer only when both operands are Integers: 2 + 3 gives 5 but
			// 2 + 3.0 gives 5.0. Division and any other operator always give a double, so 7 / 2
			// gives 3.5.
			boolean whole = a instanceof Integer && b instanceof Integer;
			switch (op) {
				// The cast to Object stops the conditional from promoting the int to double, which
				// would lose the Integer result.
				case '+': return whole ? (Object) (int) (x + y) : x + y;
				case '-': return whole ? (Object) (int) (x - y) : x - y;
				case '*': return whole ? (Object) (int) (x * y) : x * y;
				default: return x / y;
			}
		}

		// Anything other than two numbers, including a number paired with a tensor, is converted
		// to producers and combined element-wise.
		CollectionProducer<PackedCollection> p = context.toProducer(a, null, "The left operand of " + op);
		CollectionProducer<PackedCollection> q = context.toProducer(b, null, "The right operand of " + op);
		switch (op) {
			case '+': return p.add(q);
			case '-': return p.subtract(q);
			case '*': return p.multiply(q);
			default: return p.divide(q);
		}
	}

	private static String text(Object v) {
		// Whole doubles print without a fraction, so "blocks." + 2.0 gives "blocks.2". Groups
		// print as their prefix.
		if (v instanceof Double && (Double) v == Math.rint((Double) v)) return String.valueOf(((Double) v).longValue());
		if (v instanceof StateDictionary.Group) return ((StateDictionary.Group) v).getPrefix();
		return String.valueOf(v);
	}

	/** Requires {@code count} arguments of a primitive. */
	private static void arity(String name, List<Object> args, int... counts) {
		for (int c : counts) if (args.size() == c) return;
		// For example, dense with three arguments reads "dense() expects 1 or 2 arguments, got 3",
		// after the brackets from Arrays.toString are stripped and each comma is made "or".
		throw new PdslParseException(name + "() expects " + Arrays.toString(counts).replaceAll("[\\[\\]]", "")
				.replace(", ", " or ") + " arguments, got " + args.size());
	}

	private static PackedCollection collection(Object value, String what) {
		// Null passes through, and anything else that is not a weight is rejected.
		if (value == null) return null;
		if (value instanceof PackedCollection) return (PackedCollection) value;
		throw new PdslParseException(what + " must be a weight, not " + PdslPrimitiveContext.describe(value));
	}

	private static int[] dims(List<Object> args, int from) {
		// Each argument from index from onward is converted to an int, so reshape(2, -1) gives [2,
		// -1].
		int[] d = new int[args.size() - from];
		for (int i = 0; i < d.length; i++) d[i] = PdslPrimitiveContext.toInt(args.get(from + i));
		return d;
	}

	private void registerBuiltIns() {
		// Weights are checked when the call is evaluated, and the block is built later for the
		// shape apply supplies.
		registerPrimitive("dense", (args, ctx) -> {
			arity("dense", args, 1, 2);
			PackedCollection w = collection(args.get(0), "dense() weight");
			PackedCollection b = args.size() > 1 ? collection(args.get(1), "dense() bias") : null;
			return (Function<TraversalPolicy, Block>) shape -> dense(shape, w, b);
		});
		registerPrimitive("layer_norm", (args, ctx) -> {
			arity("layer_norm", args, 3);
			PackedCollection w = collection(args.get(0), "layer_norm() weights");
			PackedCollection b = collection(args.get(1), "layer_norm() biases");
			double eps = PdslPrimitiveContext.toDouble(args.get(2));
			return (Function<TraversalPolicy, Block>) shape -> layerNorm(shape, w, b, eps);
		});
		registerPrimitive("rms_norm", (args, ctx) -> {
			arity("rms_norm", args, 2);
			PackedCollection w = collection(args.get(0), "rms_norm() weights");
			double eps = PdslPrimitiveContext.toDouble(args.get(1));
			return (Function<TraversalPolicy, Block>) shape -> rmsNorm(shape, w, eps);
		});
		registerPrimitive("softmax", (args, ctx) -> {
			arity("softmax", args, 0);
			return (Function<TraversalPolicy, Block>) this::softmax;
		});
		registerPrimitive("silu", (args, ctx) -> {
			arity("silu", args, 0);
			// silu and gelu return their value directly rather than a function of shape, and apply
			// receives it as it is.
			return silu();
		});
		registerPrimitive("gelu", (args, ctx) -> {
			arity("gelu", args, 0);
			return gelu();
		});
		registerPrimitive("modulate", (args, ctx) -> {
			arity("modulate", args, 2);
			CollectionProducer<PackedCollection> scale = ctx.toProducer(args.get(0), null, "modulate() scale");
			CollectionProducer<PackedCollection> shift = ctx.toProducer(args.get(1), null, "modulate() shift");
			return (Function<TraversalPolicy, Block>) shape -> modulate(shape, scale, shift);
		});
		registerPrimitive("reshape", (args, ctx) -> {
			// Any number of dimensions is accepted. The first -1 is filled in once the input shape
			// is known.
			int[] d = dims(args, 0);
			return (Function<TraversalPolicy, Block>) shape -> {
				TraversalPolicy out = shape(inferred(d, shape));
				return layer("reshape", shape, out, in -> c(in).reshape(out));
			};
		});
		registerPrimitive("permute", (args, ctx) -> {
			int[] order = dims(args, 0);
			return (Function<TraversalPolicy, Block>) shape -> {
				// The output shape is found by permuting a zeros producer of the input shape, so
				// this follows the same shape rules as the real permute.
				CollectionProducer<PackedCollection> probe = zeros(shape).permute(order);
				return layer("permute", shape, probe.getShape(), in -> c(in).permute(order));
			};
		});
		registerPrimitive("slice", (args, ctx) -> {
			arity("slice", args, 3);
			int axis = PdslPrimitiveContext.toInt(args.get(0));
			int start = PdslPrimitiveContext.toInt(args.get(1));
			int length = PdslPrimitiveContext.toInt(args.get(2));
			return (Function<TraversalPolicy, Block>) shape -> {
				int[] d = shape.extent();
				// Only the length of the chosen axis changes in the output shape.
				d[axis] = length;
				return layer("slice", shape, shape(d), in -> slice(axis, start, length, in));
			};
		});
		registerPrimitive("embedding", (args, ctx) -> {
			arity("embedding", args, 1);
			PackedCollection table = collection(args.get(0), "embedding() table");
			return (Function<TraversalPolicy, Block>) shape -> embedding(shape, table);
		});
		registerPrimitive("masked_mean", (args, ctx) -> {
			arity("masked_mean", args, 1);
			// The mask lies along axis 1, the sequence axis, and forInput gives it as [seq] or
			// [batch, seq].
			PdslAxisValues mask = ctx.toAxisValues("masked_mean() mask", args.get(0), 1);
			return (Function<TraversalPolicy, Block>) shape -> maskedMean(shape, mask.forInput(shape));
		});
		registerPrimitive("normalize", (args, ctx) -> {
			arity("normalize", args, 0);
			return (Function<TraversalPolicy, Block>) shape -> {
				int n = shape.length(shape.getDimensions() - 1);
				// Each last-axis row is divided by its Euclidean norm. For [2, 3], the squares are
				// summed to [2] and reshaped to [2, 1] to divide each row.
				return layer("normalize", shape, shape, in -> c(in).divide(
						sqrt(sq(in).reshape(shape.getTotalSize() / n, n).sum(1)).reshape(rowShape(shape))));
			};
		});
		registerPrimitive("range", (args, ctx) -> {
			arity("range", args, 1);
			List<Integer> r = new ArrayList<>();
			// range(n) lists 0 to n - 1, and n of zero or less gives an empty list.
			for (int i = 0; i < PdslPrimitiveContext.toInt(args.get(0)); i++) r.add(i);
			return r;
		});
		registerPrimitive("group", (args, ctx) -> {
			arity("group", args, 2);
			if (!(args.get(0) instanceof StateDictionary) || !(args.get(1) instanceof String)) {
				throw new PdslParseException("group() expects weights and a name prefix");
			}
			return ((StateDictionary) args.get(0)).group((String) args.get(1)).members();
		});
	}

	/** The shape with the last axis set to 1. */
	private TraversalPolicy rowShape(TraversalPolicy shape) {
		int[] d = shape.extent();
		d[d.length - 1] = 1;
		return shape(d);
	}

	/** The dimensions with one -1 replaced by what makes the total match the shape. */
	private static int[] inferred(int[] d, TraversalPolicy shape) {
		// Only the first -1 is free, and a later -1 is multiplied into known. For [2, -1, 4]
		// against 24 elements, known is 8, so the result is [2, 3, 4].
		int known = 1, free = -1;
		for (int i = 0; i < d.length; i++) {
			if (d[i] == -1 && free < 0) free = i;
			else known *= d[i];
		}

		int[] out = d.clone();
		// The max guards against dividing by zero when a listed dimension is 0.
		if (free >= 0) out[free] = shape.getTotalSize() / Math.max(known, 1);
		return out;
	}

	/** The rows of the table at the ids of an input of whole numbers: {@code [..., dim]}. */
	private Block embedding(TraversalPolicy shape, PackedCollection table) {
		int rows = table.getShape().length(0);
		// The row width comes from the total length. A [1000, 64] table gives 64000 / 1000 = 64,
		// so an input of [2, 5] yields [2, 5, 64].
		int dim = table.getMemLength() / rows;
		TraversalPolicy out = shape.appendDimension(dim).extentShape();
		return layer("embedding", shape, out, in -> new CollectionComputation("embedding", out, (v, a) -> {
			PackedCollection result = new PackedCollection(out);
			for (int i = 0; i < shape.getTotalSize(); i++) {
				// Ids are read as doubles and truncated to int, and an id outside the table fails
				// the evaluation.
				int id = (int) v[0].toDouble(i);
				if (id < 0 || id >= rows) throw new IllegalArgumentException("Token id " + id + " is outside [0, " + rows + ")");
				result.setFrom(i * dim, table, id * dim, dim);
			}
			return result;
		}, List.of(in)), List.of(table));
	}

	/** The mean of the {@code [batch, seq, dim]} input over the positions the mask weights. */
	private Block maskedMean(TraversalPolicy shape, Producer<?> mask) {
		int batch = shape.length(0), seq = shape.length(1), dim = shape.length(2);
		int maskSize = Shape.requireShape("mask", mask).getTotalSize();
		TraversalPolicy out = shape(batch, dim);
		return layer("maskedMean", shape, out, in -> new CollectionComputation("maskedMean", out, (v, a) -> {
			PackedCollection result = new PackedCollection(out);
			for (int b = 0; b < batch; b++) {
				double total = 0;
				double[] sum = new double[dim];
				for (int s = 0; s < seq; s++) {
					// A mask of size seq is shared by every batch entry, while a per-batch mask is
					// read by row. With seq 4, entry 1 at step 2 reads index 2 or 6.
					double m = v[1].toDouble(maskSize == seq ? s : b * seq + s);
					total += m;
					for (int d = 0; d < dim; d++) sum[d] += m * v[0].toDouble((b * seq + s) * dim + d);
				}
				// A batch entry whose mask sums to zero gives zeros. For mask 1, 1, 0 over values
				// 2, 4, 9, the result is (2 + 4) / 2 = 3.
				for (int d = 0; d < dim; d++) result.set(b * dim + d, total == 0 ? 0 : sum[d] / total);
			}
			return result;
		}, List.of(in, mask)));
	}

	/** A chain of named scopes. */
	private static final class Scope {
		final Scope parent;
		final Map<String, Object> values;

		Scope(Scope parent, Map<String, Object> values) {
			this.parent = parent;
			this.values = values;
		}

		/**
		 * Walks from this scope toward the root and stops at the first scope holding the name.
		 */
		Scope find(String name) {
			for (Scope s = this; s != null; s = s.parent) if (s.values.containsKey(name)) return s;
			return null;
		}

		/**
		 * The root holds the arguments given to build.
		 */
		Scope root() {
			Scope s = this;
			while (s.parent != null) s = s.parent;
			return s;
		}
	}
}
