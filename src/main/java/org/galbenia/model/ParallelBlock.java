/*
 * A block that hands the same input to several child blocks and merges their outputs. The
 * forward pass captures each child's output and lets the subclass combine them; the backward
 * pass asks the subclass for each child's share of the output gradient, takes each child's
 * gradient with respect to the shared input, and adds them, since the input fans out to every
 * child.
 */
package org.galbenia.model;

import io.galbenia.collect.TraversalPolicy;
import io.galbenia.relation.Producer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.galbenia.collect.CollectionProducer;
import org.galbenia.collect.PackedCollection;
import org.galbenia.graph.Cell;
import org.galbenia.layers.LayerFeatures;

/**
 * Children applied side by side to one input, with outputs merged by {@link #combine}.
 */
public abstract class ParallelBlock implements Block, LayerFeatures {
	private final TraversalPolicy inputShape;
	private final TraversalPolicy outputShape;
	private final List<Block> children;

	/**
	 * @param inputShape  the shape every child takes
	 * @param outputShape the shape of the merged output
	 * @param children    the children, in order
	 * @throws IllegalArgumentException if a child takes an input of another size
	 */
	protected ParallelBlock(TraversalPolicy inputShape, TraversalPolicy outputShape, List<Block> children) {
		for (Block child : children) {
			if (child.getInputShape().getTotalSize() != inputShape.getTotalSize()) {
				throw new IllegalArgumentException("A child taking " + child.getInputShape()
						+ " cannot share an input of " + inputShape);
			}
		}

		this.inputShape = inputShape;
		this.outputShape = outputShape;
		this.children = List.copyOf(children);
	}

	@Override
	public TraversalPolicy getInputShape() { return inputShape; }

	@Override
	public TraversalPolicy getOutputShape() { return outputShape; }

	/** The children, in order. */
	public List<Block> getChildren() { return Collections.unmodifiableList(children); }

	/** The name of this kind of block. */
	protected abstract String name();

	/** Merges the captured child outputs, in child order, into one output. */
	protected abstract Producer<PackedCollection> combine(List<Cell.CaptureReceptor<PackedCollection>> outputs);

	/** The part of the output gradient that reaches child {@code childIndex}. */
	protected abstract Producer<PackedCollection> distribute(Producer<PackedCollection> outputGradient, int childIndex);

	@Override
	public CollectionProducer<PackedCollection> forward(Producer<PackedCollection> input) {
		List<Cell.CaptureReceptor<PackedCollection>> outputs = new ArrayList<>();
		for (Block child : children) {
			Cell.CaptureReceptor<PackedCollection> receptor = new Cell.CaptureReceptor<>();
			receptor.push(child.forward(reshapeTo(child.getInputShape(), input)));
			outputs.add(receptor);
		}

		return reshapeTo(outputShape, combine(outputs));
	}

	@Override
	public Producer<PackedCollection> backward(Producer<PackedCollection> input, Producer<PackedCollection> gradient) {
		CollectionProducer<PackedCollection> sum = null;
		for (int i = 0; i < children.size(); i++) {
			Block child = children.get(i);
			Producer<PackedCollection> part = child.backward(reshapeTo(child.getInputShape(), input),
					reshapeTo(child.getOutputShape(), distribute(gradient, i)));
			CollectionProducer<PackedCollection> g = reshapeTo(inputShape, part);
			sum = sum == null ? g : sum.add(g);
		}

		return sum == null ? zeros(inputShape) : sum;
	}

	private CollectionProducer<PackedCollection> reshapeTo(TraversalPolicy shape, Producer<?> value) {
		CollectionProducer<PackedCollection> p = c(value);
		return p.getShape().equals(shape) ? p : p.reshape(shape);
	}

	@Override
	public String toString() { return name() + children; }
}
