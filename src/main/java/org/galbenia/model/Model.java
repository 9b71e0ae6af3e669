/*
 * A sequential stack of blocks from one input shape: each block takes the output of the one
 * before it. compile turns the stack into a CompiledModel that runs it on the CPU.
 */
package org.galbenia.model;

import io.galbenia.collect.TraversalPolicy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

/**
 * Blocks applied one after another to an input of a fixed shape.
 */
public class Model {
	private final TraversalPolicy inputShape;
	private final List<Block> blocks = new ArrayList<>();

	/**
	 * An empty model taking inputs of the given shape.
	 */
	public Model(TraversalPolicy inputShape) {
		this.inputShape = inputShape;
	}

	/** The shape of the inputs the model takes. */
	public TraversalPolicy getInputShape() { return inputShape; }

	/** The shape of the model's output: that of its last block, or the input shape when empty. */
	public TraversalPolicy getOutputShape() {
		return blocks.isEmpty() ? inputShape : blocks.get(blocks.size() - 1).getOutputShape();
	}

	/** The blocks, in order. */
	public List<Block> getBlocks() { return Collections.unmodifiableList(blocks); }

	/**
	 * Appends a block, which must take as many values as the model's current output holds.
	 *
	 * @return this model
	 * @throws IllegalArgumentException if the sizes differ
	 */
	public Model add(Block block) {
		TraversalPolicy current = getOutputShape();
		if (block.getInputShape().getTotalSize() != current.getTotalSize()) {
			throw new IllegalArgumentException("A block taking " + block.getInputShape()
					+ " cannot follow an output of " + current);
		}

		blocks.add(block);
		return this;
	}

	/** Appends the block that the factory makes for the current output shape. */
	public Model add(Function<TraversalPolicy, ? extends Block> factory) {
		return add(factory.apply(getOutputShape()));
	}

	/** Compiles the model for the forward pass alone. */
	public CompiledModel compile() {
		return compile(false);
	}

	/**
	 * Compiles the model.
	 *
	 * @param backward whether the compiled model also runs the backward pass
	 */
	public CompiledModel compile(boolean backward) {
		return new CompiledModel(inputShape, blocks, backward);
	}
}
