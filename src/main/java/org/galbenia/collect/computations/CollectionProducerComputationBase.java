/*
 * The base of collection computations written as kernels. Argument 0 is the output and arguments
 * 1.. are the inputs; each has an array variable through which the kernel scope reads and writes
 * it. Evaluating the computation evaluates the inputs, allocates the output, prepares the scope
 * lifecycle (which may bind further producers, such as the tables of an ordering, as arguments),
 * builds the scope and runs it on the CPU once per kernel index: the number of items of the output
 * shape, its count along the traversal axis.
 */
package org.galbenia.collect.computations;

import io.galbenia.code.ArgumentProvider;
import io.galbenia.code.ExpressionFeatures;
import io.galbenia.code.ScopeLifecycle;
import io.galbenia.collect.CollectionVariable;
import io.galbenia.collect.Shape;
import io.galbenia.collect.TraversalPolicy;
import io.galbenia.compute.Process;
import io.galbenia.compute.ProcessCollection;
import io.galbenia.expression.Expression;
import io.galbenia.kernel.KernelIndex;
import io.galbenia.kernel.KernelStructureContext;
import io.galbenia.profile.OperationMetadata;
import io.galbenia.relation.Evaluable;
import io.galbenia.relation.Producer;
import io.galbenia.scope.ArrayVariable;
import io.galbenia.scope.Scope;
import io.galbenia.sequence.IndexValues;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.function.Supplier;

import org.galbenia.calculus.ReduceAxis;
import org.galbenia.collect.CollectionFeatures;
import org.galbenia.collect.CollectionProducer;
import org.galbenia.collect.CollectionProducerParallelProcess;
import org.galbenia.collect.PackedCollection;
import org.galbenia.hardware.HardwareOperator;

/**
 * A collection computation defined by a kernel {@link Scope}.
 */
public abstract class CollectionProducerComputationBase implements CollectionProducerParallelProcess,
		CollectionFeatures, ExpressionFeatures, ScopeLifecycle {
	private static final AtomicLong functionCount = new AtomicLong();

	private final String name;
	private final String functionName;
	private final TraversalPolicy shape;
	private final List<Producer<?>> inputs;
	private final Map<Producer<?>, ArrayVariable<Double>> arguments = new IdentityHashMap<>();
	private final List<ScopeLifecycle> dependentLifecycles = new ArrayList<>();
	private Function<PackedCollection, PackedCollection> postprocessor;
	private Evaluable<PackedCollection> shortCircuit;
	private String description;

	/**
	 * A computation of the given shape over the given inputs.
	 */
	protected CollectionProducerComputationBase(String name, TraversalPolicy shape, Producer<?>... inputs) {
		this.name = name;
		this.functionName = name + "_" + functionCount.getAndIncrement();
		this.shape = shape;
		this.inputs = new ArrayList<>();
		this.inputs.add(new Destination(shape));
		this.inputs.addAll(List.of(inputs));
		init();
	}

	/** Creates the argument variables; safe to call again. */
	protected void init() {
		for (int i = 0; i < inputs.size(); i++) {
			Producer<?> input = inputs.get(i);
			if (arguments.containsKey(input)) continue;
			TraversalPolicy s = input instanceof Shape ? ((Shape<?>) input).getShape() : null;
			String variable = functionName + "_v" + i;
			arguments.put(input, s == null ? new ArrayVariable<>(variable, Double.class)
					: new CollectionVariable<>(variable, Double.class, s));
		}
	}

	/** The name of the operation. */
	public String getName() { return name; }

	/** A name for the kernel function, unique to this computation. */
	public String getFunctionName() { return functionName; }

	@Override
	public TraversalPolicy getShape() { return shape; }

	/** The output (at 0) followed by the inputs. */
	public List<Producer<?>> getInputs() { return inputs; }

	/** The array variable of the argument at the given index (0 is the output). */
	public ArrayVariable<Double> getArgument(int index) {
		return arguments.get(inputs.get(index));
	}

	/** The argument variable at the given index, when it has a shape; otherwise null. */
	public CollectionVariable<?> getCollectionArgumentVariable(int index) {
		ArrayVariable<Double> v = getArgument(index);
		return v instanceof CollectionVariable ? (CollectionVariable<?>) v : null;
	}

	/** The array variable through which the given input is read. */
	public ArrayVariable<Double> getArgumentForInput(Producer<?> input) {
		return argumentProvider().getArgument(input);
	}

	/** The variable of the output. */
	public ArrayVariable<Double> getOutputVariable() { return getArgument(0); }

	/** The value the output holds at the given index. */
	public Expression<?> getCurrentOutputValue(ArrayVariable<Double> output, Expression<?> index) {
		return output.valueAt(index);
	}

	/** The index of the current kernel run. */
	public Expression<Integer> kernel(KernelStructureContext context) {
		return new KernelIndex();
	}

	/** A new scope made by the given factory. */
	protected <T> Scope<T> createScope(Supplier<Scope<T>> factory) {
		return factory.get();
	}

	/** The kernel that computes the output; run once per kernel index. */
	public abstract Scope<PackedCollection> getScope(KernelStructureContext context);

	/** How many arguments the scope takes, given the number available. */
	public int getScopeArgumentCount(int totalArgCount) {
		return totalArgCount;
	}

	@Override
	public void prepareScope(ArgumentProvider manager, KernelStructureContext context) {
		dependentLifecycles.forEach(l -> l.prepareScope(manager, context));
	}

	@Override
	public void resetArguments(Set<ScopeLifecycle> visited) {
		if (!visited.add(this)) return;
		dependentLifecycles.forEach(l -> l.resetArguments(visited));
	}

	/** The function applied to the output before it is returned, or null. */
	public Function<PackedCollection, PackedCollection> getPostprocessor() { return postprocessor; }

	/** Sets the function applied to the output before it is returned. */
	public CollectionProducerComputationBase setPostprocessor(Function<PackedCollection, PackedCollection> postprocessor) {
		this.postprocessor = postprocessor;
		return this;
	}

	/** The evaluable used in place of the kernel, or null. */
	public Evaluable<PackedCollection> getShortCircuit() { return shortCircuit; }

	/** Sets an evaluable to use in place of the kernel. */
	public CollectionProducerComputationBase setShortCircuit(Evaluable<PackedCollection> shortCircuit) {
		this.shortCircuit = shortCircuit;
		return this;
	}

	/** A description of the computation; its name when none is set. */
	public String getDescription() { return description == null ? name : description; }

	/** Sets the description. */
	public CollectionProducerComputationBase setDescription(String description) {
		this.description = description;
		return this;
	}

	/** The lifecycles prepared and reset with this computation. */
	public List<ScopeLifecycle> getDependentLifecycles() { return dependentLifecycles; }

	/** Adds lifecycles to prepare and reset with this computation. */
	public CollectionProducerComputationBase addAllDependentLifecycles(Collection<ScopeLifecycle> lifecycles) {
		dependentLifecycles.addAll(lifecycles);
		return this;
	}

	/** A text identifying the operation and its shape, for caches. */
	public String signature() {
		return name + "|" + shape.signature();
	}

	@Override
	public Collection<Process<?, ?>> getChildren() {
		List<Process<?, ?>> children = new ArrayList<>();
		for (Producer<?> input : inputs) children.add(input instanceof Process ? (Process<?, ?>) input : null);
		return children;
	}

	@Override
	public ProcessCollection<Process<?, ?>> getDestinations() {
		return new ProcessCollection<>(List.of((Process<?, ?>) inputs.get(0)), true);
	}

	@Override
	public CollectionProducer<PackedCollection> delta(Producer<?> target, ReduceAxis axis, Producer<?> weight) {
		if (refersTo(target) || cannotMatch(target)) {
			return CollectionProducerParallelProcess.super.delta(target, axis, weight);
		}

		return deltaDependent(target, axis, (Producer<PackedCollection>) weight);
	}

	/**
	 * The derivative of this computation with respect to a target it depends on; subclasses give
	 * closed forms.
	 *
	 * @throws UnsupportedOperationException when there is none
	 */
	protected CollectionProducer deltaDependent(Producer<?> target, ReduceAxis axis,
												Producer<PackedCollection> weight) {
		throw new UnsupportedOperationException("No derivative of " + getName() + " with respect to " + target);
	}

	@Override
	public Evaluable<PackedCollection> get() {
		return args -> {
			if (shortCircuit != null) return shortCircuit.evaluate(args);

			long started = System.nanoTime();
			ArgumentProvider provider = argumentProvider();
			long count = shape.getCount();
			KernelStructureContext context = KernelStructureContext.of(count);
			prepareScope(provider, context);

			try {
				Scope<PackedCollection> scope = getScope(context);
				for (Map.Entry<Producer<?>, ArrayVariable<Double>> argument : new ArrayList<>(arguments.entrySet())) {
					argument.getValue().bind((PackedCollection) argument.getKey().get().evaluate(args));
				}

				for (long k = 0; k < count; k++) {
					scope.run(new IndexValues(KernelIndex.NAME, k));
				}
			} finally {
				resetArguments(new HashSet<>());
			}

			HardwareOperator.recordCpuOperation(new OperationMetadata(functionName, getDescription()),
					System.nanoTime() - started);

			PackedCollection out = getOutputVariable().getMemory();
			return postprocessor == null ? out : postprocessor.apply(out);
		};
	}

	private ArgumentProvider argumentProvider() {
		return input -> arguments.computeIfAbsent(input,
				p -> new ArrayVariable<>(functionName + "_v" + arguments.size(), Double.class));
	}

	@Override
	public String toString() { return getDescription() + shape; }

	/** The output of a computation: a new collection of its shape at each evaluation. */
	private static final class Destination implements CollectionProducer<PackedCollection> {
		private final TraversalPolicy shape;

		Destination(TraversalPolicy shape) { this.shape = shape; }

		@Override
		public TraversalPolicy getShape() { return shape; }

		@Override
		public Evaluable<PackedCollection> get() {
			return args -> new PackedCollection(shape);
		}
	}
}
