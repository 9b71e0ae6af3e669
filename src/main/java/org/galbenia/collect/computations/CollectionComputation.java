/*
 * A node of a deferred collection computation that runs on the CPU. It holds a name, the shape of
 * its result, its input producers and a kernel that computes the result from the evaluated inputs.
 * Evaluating a node evaluates its inputs first, within one context, so that an input shared by
 * several nodes of the same graph is computed once per evaluation.
 */
package org.galbenia.collect.computations;

import io.galbenia.collect.Shape;
import io.galbenia.collect.TraversalPolicy;
import io.galbenia.compute.Process;
import io.galbenia.profile.OperationMetadata;
import io.galbenia.relation.Evaluable;
import io.galbenia.relation.Producer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.ToDoubleFunction;

import org.galbenia.collect.CollectionProducer;
import org.galbenia.collect.PackedCollection;
import org.galbenia.hardware.HardwareOperator;

/**
 * A {@link CollectionProducer} whose value is computed eagerly, when it is evaluated, from the
 * values of its inputs.
 */
public class CollectionComputation implements CollectionProducer<PackedCollection> {
	/**
	 * Computes the value of a node from the values of its inputs.
	 */
	@FunctionalInterface
	public interface Kernel {
		/**
		 * Computes the result.
		 *
		 * @param inputs the values of the inputs, in order
		 * @param args the arguments of the evaluation
		 * @return the result, of the node's shape
		 */
		PackedCollection compute(PackedCollection[] inputs, Object[] args);
	}

	private final String name;
	private final TraversalPolicy shape;
	private final List<Producer<?>> inputs;
	private final Kernel kernel;
	private String description;

	/**
	 * A node that computes a value of the given shape from the given inputs.
	 */
	public CollectionComputation(String name, TraversalPolicy shape, Kernel kernel, List<? extends Producer<?>> inputs) {
		this.name = name;
		this.shape = shape;
		this.kernel = kernel;
		this.inputs = List.copyOf(inputs);
	}

	/** The name of the operation. */
	public String getName() { return name; }

	@Override
	public TraversalPolicy getShape() { return shape; }

	/** The inputs of this node. */
	public List<Producer<?>> getInputs() { return Collections.unmodifiableList(inputs); }

	/** The inputs, each as a process, or null where an input is not one. */
	@Override
	public Collection<Process<?, ?>> getChildren() {
		List<Process<?, ?>> children = new ArrayList<>();
		for (Producer<?> input : inputs) children.add(input instanceof Process ? (Process<?, ?>) input : null);
		return children;
	}

	/** A description of this node; the name when none is set. */
	public String getDescription() { return description == null ? name : description; }

	/** Sets the description of this node. */
	public void setDescription(String description) { this.description = description; }

	@Override
	public Evaluable<PackedCollection> get() {
		return args -> {
			long started = System.nanoTime();
			PackedCollection result = evaluate(new IdentityHashMap<>(), args);
			HardwareOperator.recordCpuOperation(new OperationMetadata(name, getDescription()), System.nanoTime() - started);
			return result;
		};
	}

	private PackedCollection evaluate(Map<Producer<?>, PackedCollection> done, Object[] args) {
		PackedCollection known = done.get(this);
		if (known != null) return known;

		PackedCollection[] values = new PackedCollection[inputs.size()];
		for (int i = 0; i < values.length; i++) {
			values[i] = value(inputs.get(i), done, args);
		}

		PackedCollection result = kernel.compute(values, args);
		if (result.getMemLength() != shape.getTotalSize()) {
			throw new IllegalStateException(name + " computed " + result.getShape() + " for " + shape);
		}

		done.put(this, result);
		return result;
	}

	private static PackedCollection value(Producer<?> input, Map<Producer<?>, PackedCollection> done,
										  Object[] args) {
		if (input instanceof CollectionComputation) {
			return ((CollectionComputation) input).evaluate(done, args);
		}

		PackedCollection known = done.get(input);
		if (known != null) return known;

		Object value = input.get().evaluate(args);
		if (!(value instanceof PackedCollection)) {
			throw new IllegalArgumentException(input + " gave " + value + ", not a collection");
		}

		done.put(input, (PackedCollection) value);
		return (PackedCollection) value;
	}

	/**
	 * The shape of the given producer.
	 *
	 * @throws IllegalArgumentException if it has none
	 */
	public static TraversalPolicy shapeOf(Producer<?> producer) {
		return Shape.requireShape("A collection computation", producer);
	}

	@Override
	public String toString() {
		return getDescription() + shape;
	}

	/**
	 * A node that applies {@code op} to the elements of the inputs at each position of their
	 * common shape. Shapes are aligned on their last axes; an axis of length 1, or a missing
	 * leading axis, is repeated to the length of the others, and an input of a single value
	 * matches any shape.
	 *
	 * @param op computes one result from one value of each input, in order
	 */
	public static CollectionComputation elementwise(String name, ToDoubleFunction<double[]> op,
													Producer<?>... inputs) {
		TraversalPolicy shape = shapeOf(inputs[0]);
		for (int i = 1; i < inputs.length; i++) shape = broadcast(shape, shapeOf(inputs[i]));

		TraversalPolicy out = shape;
		int[][] strides = new int[inputs.length][];
		for (int i = 0; i < inputs.length; i++) strides[i] = broadcastStrides(shapeOf(inputs[i]), out);

		return new CollectionComputation(name, out, (values, args) -> {
			int n = out.getTotalSize();
			int d = out.getDimensions();
			PackedCollection result = new PackedCollection(out);
			double[] data = result.getMem().getData();
			double[][] in = new double[values.length][];
			int[] offsets = new int[values.length];
			for (int i = 0; i < values.length; i++) {
				in[i] = values[i].getMem().getData();
				offsets[i] = values[i].getOffset();
			}

			int[] position = new int[d];
			double[] x = new double[values.length];
			for (int o = 0; o < n; o++) {
				for (int i = 0; i < values.length; i++) {
					int index = offsets[i];
					for (int k = 0; k < d; k++) index += position[k] * strides[i][k];
					x[i] = in[i][index];
				}

				data[o] = op.applyAsDouble(x);

				for (int k = d - 1; k >= 0; k--) {
					if (++position[k] < out.length(k)) break;
					position[k] = 0;
				}
			}

			return result;
		}, Arrays.asList(inputs));
	}

	/**
	 * The common shape of two shapes under the broadcasting rule of
	 * {@link #elementwise(String, ToDoubleFunction, Producer[])}.
	 *
	 * @throws IllegalArgumentException if an axis has two different lengths, neither of them 1
	 */
	public static TraversalPolicy broadcast(TraversalPolicy a, TraversalPolicy b) {
		if (Arrays.equals(a.extent(), b.extent())) return a;
		if (b.getTotalSize() == 1) return a;
		if (a.getTotalSize() == 1) return b;

		int d = Math.max(a.getDimensions(), b.getDimensions());
		int[] dims = new int[d];
		for (int k = 0; k < d; k++) {
			int la = axisFromEnd(a, d - 1 - k);
			int lb = axisFromEnd(b, d - 1 - k);
			if (la != lb && la != 1 && lb != 1) {
				throw new IllegalArgumentException("Shapes " + a + " and " + b + " do not broadcast");
			}

			dims[k] = la == 1 ? lb : la;
		}

		return new TraversalPolicy(dims);
	}

	private static int axisFromEnd(TraversalPolicy shape, int fromEnd) {
		int axis = shape.getDimensions() - 1 - fromEnd;
		return axis < 0 ? 1 : shape.length(axis);
	}

	/**
	 * For each axis of {@code out}, the step in the flat values of {@code in} that one step
	 * along that axis takes: zero where {@code in} is repeated.
	 */
	private static int[] broadcastStrides(TraversalPolicy in, TraversalPolicy out) {
		int d = out.getDimensions();
		int[] strides = new int[d];
		if (in.getTotalSize() == 1) return strides;

		int stride = 1;
		for (int k = d - 1; k >= 0; k--) {
			int axis = in.getDimensions() - d + k;
			int length = axis < 0 ? 1 : in.length(axis);
			strides[k] = length == 1 ? 0 : stride;
			stride *= length;
		}

		return strides;
	}
}
