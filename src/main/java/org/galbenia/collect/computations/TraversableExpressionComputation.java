/*
 * A kernel computation whose every output element is an expression of its index over the inputs.
 */
package org.galbenia.collect.computations;

import io.galbenia.collect.CollectionExpression;
import io.galbenia.collect.TraversableExpression;
import io.galbenia.collect.TraversalPolicy;
import io.galbenia.expression.Expression;
import io.galbenia.expression.IntegerConstant;
import io.galbenia.kernel.KernelIndex;
import io.galbenia.kernel.KernelStructureContext;
import io.galbenia.relation.Producer;
import io.galbenia.scope.Scope;

import org.galbenia.collect.PackedCollection;

/**
 * An element-wise expression computation.
 */
public abstract class TraversableExpressionComputation extends CollectionProducerComputationBase {
	/**
	 * A computation of the given shape over the given inputs.
	 */
	protected TraversableExpressionComputation(String name, TraversalPolicy shape, Producer<?>... inputs) {
		super(name, shape, inputs);
	}

	/** The output elements, as expressions over the arguments (0 is the output). */
	protected abstract CollectionExpression getExpression(TraversableExpression... args);

	@Override
	public Scope<PackedCollection> getScope(KernelStructureContext context) {
		TraversableExpression[] args = new TraversableExpression[getInputs().size()];
		for (int i = 0; i < args.length; i++) args[i] = getArgument(i);
		CollectionExpression expression = getExpression(args);

		Scope<PackedCollection> scope = createScope(Scope::new);
		int itemSize = getShape().getSize();
		for (int e = 0; e < itemSize; e++) {
			Expression<?> pos = new KernelIndex().multiply(itemSize).add(new IntegerConstant(e));
			scope.assign(getOutputVariable().reference(pos), expression.getValueAt(pos));
		}

		return scope;
	}
}
