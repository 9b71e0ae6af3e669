/*
 * Builds a computation that packs a point and a direction into one six-value ray per item, where
 * the first three values of each ray come from the point and the last three come from the
 * direction. getExpression maps each output index to its source value, and generate rebuilds the
 * computation from new children while keeping its settings.
 */
package org.galbenia.geometry;

import io.galbenia.collect.CollectionExpression;
import io.galbenia.collect.TraversableExpression;
import io.galbenia.collect.TraversalPolicy;
import io.galbenia.compute.Process;
import io.galbenia.expression.Conditional;
import io.galbenia.expression.Expression;
import io.galbenia.expression.IntegerConstant;
import io.galbenia.relation.Producer;

import java.util.List;

import org.galbenia.collect.CollectionProducerParallelProcess;
import org.galbenia.collect.PackedCollection;
import org.galbenia.collect.computations.TraversableExpressionComputation;

public class ReflectedRay extends TraversableExpressionComputation {
	private static final TraversalPolicy RAY_SHAPE =
			new TraversalPolicy(6);  // 3 for origin + 3 for direction

	public ReflectedRay(Producer<PackedCollection> point, Producer<PackedCollection> direction) {
		super("reflectedRay", RAY_SHAPE, point, direction);
	}

	@Override
	protected CollectionExpression getExpression(TraversableExpression... args) {
		return CollectionExpression.create(getShape(), idx -> {
			// For index 10, the element is 4 and the vector base is 3, so the value is read from
			// direction index 3 + 4 - 3 = 4.
			Expression<?> element = idx.imod(6);
			Expression<?> vector = idx.divide(6).multiply(3);
			return Conditional.of(element.lessThan(3),
					args[1].getValueAt(vector.add(element)),
					args[2].getValueAt(vector.add(element).subtract(new IntegerConstant(3))));
		});
	}

	@Override
	public CollectionProducerParallelProcess generate(List<Process<?, ?>> children) {
		return new ReflectedRay((Producer) children.get(1), (Producer) children.get(2))
				.setPostprocessor(getPostprocessor()).setDescription(getDescription())
				.setShortCircuit(getShortCircuit()).addAllDependentLifecycles(getDependentLifecycles());
	}
}
