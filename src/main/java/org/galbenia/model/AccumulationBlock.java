package org.galbenia.model;

import io.galbenia.collect.TraversalPolicy;
import io.galbenia.relation.Producer;

import java.util.List;

import org.galbenia.collect.CollectionProducer;
import org.galbenia.collect.PackedCollection;
import org.galbenia.graph.Cell;

/**
 * A {@link ParallelBlock} whose children all share the same output size,
 * and whose per-child outputs are reduced by elementwise summation into a
 * single vector (residual-style merge).
 *
 * <p>
 * The per-child outputs are added together in {@link #combine(List)}. The
 * backward pass distributes the output gradient to every child unchanged
 * &mdash; the derivative of a sum with respect to each addend is the identity,
 * so each child receives the same upstream gradient.
 * </p>
 */
public class AccumulationBlock extends ParallelBlock {
	public AccumulationBlock(TraversalPolicy inputShape, List<Block> children) {
		// The output shape comes from the first child; outputShapeOf rejects an empty list before
		// super runs.
		super(inputShape, outputShapeOf(children), children);

		TraversalPolicy outputShape = getOutputShape();
		for (Block child : children) {
			// Only total sizes are compared, so children shaped [2, 3] and [6] are accepted and
			// later reshaped to the first child's shape.
			if (child.getOutputShape().getTotalSize() != outputShape.getTotalSize()) {
				throw new IllegalArgumentException("AccumulationBlock requires all blocks to share an output shape; got "
						+ outputShape + " and " + child.getOutputShape());
			}
		}
	}

	@Override
	protected String name() { return "accum_blocks"; }

	@Override
	protected Producer<PackedCollection> combine(List<Cell.CaptureReceptor<PackedCollection>> outputs) {
		// Summation starts from the first output, so at least one child is required; a single
		// child passes through reshaped.
		CollectionProducer sum = c(outputs.get(0).getReceipt()).reshape(getOutputShape());
		for (int i = 1; i < outputs.size(); i++) {
			sum = sum.add(c(outputs.get(i).getReceipt()).reshape(getOutputShape()));
		}
		return sum;
	}

	@Override
	protected Producer<PackedCollection> distribute(Producer<PackedCollection> outputGradient, int childIndex) {
		// Every child receives the same gradient, since a sum's derivative with respect to each
		// addend is the identity.
		return outputGradient;
	}

	private static TraversalPolicy outputShapeOf(List<Block> children) {
		if (children.isEmpty()) {
			throw new IllegalArgumentException("AccumulationBlock requires at least one block");
		}

		return children.get(0).getOutputShape();
	}
}
