/*
 * A kernel computation in which each output element starts at an initial value and is then
 * rewritten by an expression once per step of a loop, while a condition on the step holds: a
 * reduction written element by element. Each kernel run computes the elements of one item of the
 * output shape, in groups of `size`.
 */
package org.galbenia.collect.computations;

import io.galbenia.collect.TraversableExpression;
import io.galbenia.collect.TraversalPolicy;
import io.galbenia.expression.Expression;
import io.galbenia.expression.IntegerConstant;
import io.galbenia.kernel.KernelIndex;
import io.galbenia.kernel.KernelStructureContext;
import io.galbenia.relation.Producer;
import io.galbenia.scope.ArrayVariable;
import io.galbenia.scope.Repeated;
import io.galbenia.scope.Scope;
import io.galbenia.scope.Variable;

import org.galbenia.collect.PackedCollection;

/**
 * A loop-accumulated computation.
 */
public abstract class RepeatedProducerComputation extends CollectionProducerComputationBase {
	/**
	 * A computation of the given shape whose kernel runs each compute {@code size} elements.
	 */
	protected RepeatedProducerComputation(String name, TraversalPolicy shape, int size, Producer<?>... inputs) {
		super(name, shape, inputs);
		if (size < 1 || shape.getSize() % size != 0) {
			throw new IllegalArgumentException(size + " elements per kernel run do not divide " + shape);
		}
	}

	/** The value an element starts at, given its position. */
	protected abstract Expression<?> getInitialValue(TraversableExpression[] args, Expression pos);

	/** Whether the loop runs the given step. */
	protected abstract Expression<Boolean> getCondition(TraversableExpression[] args, Expression index);

	/** The new value of the element at {@code index} after loop step {@code indexInRepeatedExpression}. */
	protected abstract Expression<?> getExpression(TraversableExpression[] args,
												   Expression index, Expression indexInRepeatedExpression);

	@Override
	public Scope<PackedCollection> getScope(KernelStructureContext context) {
		TraversableExpression[] args = new TraversableExpression[getInputs().size()];
		for (int i = 0; i < args.length; i++) args[i] = getArgument(i);

		ArrayVariable<Double> output = getOutputVariable();
		Scope<PackedCollection> scope = createScope(Scope::new);
		int itemSize = getShape().getSize();
		for (int e = 0; e < itemSize; e++) {
			// Each kernel run computes one item of the output; pos is an element of that item.
			Expression<?> pos = new KernelIndex().multiply(itemSize).add(new IntegerConstant(e));
			scope.assign(output.reference(pos), getInitialValue(args, pos));

			Variable<Integer> step = Variable.integer(getFunctionName() + "_step" + e);
			Repeated<PackedCollection> loop = new Repeated<>(step, getCondition(args, step.ref()));
			Scope<PackedCollection> body = new Scope<>();
			body.assign(output.reference(pos), getExpression(args, pos, step.ref()));
			loop.add(body);
			scope.add(loop);
		}

		return scope;
	}
}
