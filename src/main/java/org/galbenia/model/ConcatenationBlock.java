package org.galbenia.model;

import io.galbenia.collect.TraversalPolicy;
import io.galbenia.relation.Producer;

import java.util.List;

import org.galbenia.collect.CollectionProducer;
import org.galbenia.collect.PackedCollection;
import org.galbenia.graph.Cell;

/**
 * A {@link ParallelBlock} whose children may have distinct output shapes; the
 * per-child outputs are concatenated in declaration order along a single new
 * flat dimension.
 *
 * <p>
 * For example, children with output shapes {@code [3]}, {@code [5]}, and
 * {@code [2]} produce a concatenated output of shape {@code [10]}.
 * </p>
 *
 * <p>
 * The backward pass slices the concatenated output gradient back into
 * per-child gradients by computing each child's offset from the sizes of the
 * preceding children and taking a {@code subset} of that size.
 * </p>
 */
public class ConcatenationBlock extends ParallelBlock {
	public ConcatenationBlock(TraversalPolicy inputShape, List<Block> children) {
		super(inputShape, outputShapeOf(children), children);
	}

	@Override
	protected String name() { return "concat_blocks"; }

	@Override
	protected Producer<PackedCollection> combine(List<Cell.CaptureReceptor<PackedCollection>> outputs) {
		List<Block> children = getChildren();
		CollectionProducer[] parts = new CollectionProducer[children.size()];
		for (int i = 0; i < children.size(); i++) {
			// Each part is flattened to its total size so concat can join them along one dimension
			// regardless of the child's own shape.
			parts[i] = c(outputs.get(i).getReceipt())
					.reshape(shape(children.get(i).getOutputShape().getTotalSize()));
		}

		// A single child needs no concat; its flattened output already matches the total-size
		// shape.
		if (parts.length == 1) return parts[0];

		return concat(getOutputShape(), parts);
	}

	@Override
	protected Producer<PackedCollection> distribute(Producer<PackedCollection> outputGradient, int childIndex) {
		List<Block> children = getChildren();

		// The offset is the summed sizes of earlier children, e.g. sizes [3, 5, 2] give child 2
		// offset 8.
		int offset = 0;
		for (int i = 0; i < childIndex; i++) {
			offset += children.get(i).getOutputShape().getTotalSize();
		}

		TraversalPolicy childShape = children.get(childIndex).getOutputShape();
		// The slice is taken flat and reshaped back to the child's declared shape so its backward
		// pass sees its own layout.
		return subset(shape(childShape.getTotalSize()), outputGradient, offset)
				.reshape(childShape);
	}

	private static TraversalPolicy outputShapeOf(List<Block> children) {
		// An empty child list gives a zero-size output shape here; no check rejects it.
		int totalSize = 0;
		for (Block child : children) {
			totalSize += child.getOutputShape().getTotalSize();
		}
		return new TraversalPolicy(totalSize);
	}
}
