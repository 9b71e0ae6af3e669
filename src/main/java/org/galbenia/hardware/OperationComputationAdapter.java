/*
 * The base of operations written as kernels that work in place on their arguments. Running the
 * operation evaluates each argument, binds it to its array variable and runs the kernel scope
 * once on the CPU.
 */
package org.galbenia.hardware;

import io.galbenia.compute.ParallelProcess;
import io.galbenia.compute.Process;
import io.galbenia.compute.ProcessCollection;
import io.galbenia.kernel.KernelIndex;
import io.galbenia.kernel.KernelStructureContext;
import io.galbenia.profile.OperationMetadata;
import io.galbenia.relation.Producer;
import io.galbenia.scope.ArrayVariable;
import io.galbenia.scope.Scope;
import io.galbenia.sequence.IndexValues;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import org.galbenia.collect.PackedCollection;

/**
 * An in-place kernel operation over its arguments.
 *
 * @param <T> the type of the arguments
 */
public abstract class OperationComputationAdapter<T> implements ParallelProcess<Process<?, ?>, Runnable> {
	private static final AtomicLong functionCount = new AtomicLong();

	private final String functionName = getClass().getSimpleName() + "_" + functionCount.getAndIncrement();
	private final List<Producer<?>> arguments;
	private final List<ArrayVariable<Double>> variables = new ArrayList<>();

	/**
	 * An operation over the given arguments.
	 */
	protected OperationComputationAdapter(Producer<?>... arguments) {
		this.arguments = List.of(arguments);
		for (int i = 0; i < arguments.length; i++) {
			variables.add(new ArrayVariable<>(functionName + "_a" + i, Double.class));
		}
	}

	/** The array variable of the argument at the given index. */
	public ArrayVariable<Double> getArgument(int index) {
		return variables.get(index);
	}

	/** A name for the variable at the given index, unique to this operation. */
	public String getVariableName(int index) {
		return functionName + "_v" + index;
	}

	/** A new scope made by the given factory. */
	protected <S> Scope<S> createScope(Supplier<Scope<S>> factory) {
		return factory.get();
	}

	/** The kernel of the operation. */
	public abstract Scope<Void> getScope(KernelStructureContext context);

	@Override
	public Collection<Process<?, ?>> getChildren() {
		List<Process<?, ?>> children = new ArrayList<>();
		for (Producer<?> argument : arguments) children.add(argument instanceof Process ? (Process<?, ?>) argument : null);
		return children;
	}

	/** The first argument, which the operation works on. */
	@Override
	public ProcessCollection<Process<?, ?>> getDestinations() {
		Producer<?> first = arguments.get(0);
		return first instanceof Process ? new ProcessCollection<>(List.of((Process<?, ?>) first), true)
				: new ProcessCollection<>(List.of(), false);
	}

	/** A runnable that evaluates the arguments and runs the kernel once over them. */
	@Override
	public Runnable get() {
		return () -> {
			long started = System.nanoTime();
			for (int i = 0; i < arguments.size(); i++) {
				variables.get(i).bind((PackedCollection) arguments.get(i).get().evaluate());
			}

			getScope(KernelStructureContext.of(1)).run(new IndexValues(KernelIndex.NAME, 0));
			HardwareOperator.recordCpuOperation(new OperationMetadata(functionName, getClass().getSimpleName()),
					System.nanoTime() - started);
		};
	}
}
