/*
 * A model ready to run on the CPU. Each block's deferred computation is built once, reading a
 * buffer that holds the block's input; forward copies the input into the first buffer, evaluates
 * each block in turn and copies its output into the next block's buffer, and finally into an
 * output buffer that is returned. backward walks the blocks in reverse, taking each block's
 * gradient with respect to the input kept from the last forward pass.
 */
package org.galbenia.model;

import io.galbenia.collect.TraversalPolicy;
import io.galbenia.lifecycle.Destroyable;
import io.galbenia.relation.Producer;

import java.util.ArrayList;
import java.util.List;

import org.galbenia.collect.CollectionFeatures;
import org.galbenia.collect.CollectionProducer;
import org.galbenia.collect.PackedCollection;

/**
 * A compiled {@link Model}.
 */
public class CompiledModel implements Destroyable {
	private final TraversalPolicy inputShape;
	private final List<Block> blocks;
	private final boolean backward;
	private final List<PackedCollection> inputs = new ArrayList<>();
	private final List<CollectionProducer<PackedCollection>> outputs = new ArrayList<>();
	private final PackedCollection output;
	private boolean forwarded;

	/**
	 * Builds the computation of every block.
	 *
	 * @param inputShape the model's input shape
	 * @param blocks     the blocks in order
	 * @param backward   whether {@link #backward} may be used
	 */
	CompiledModel(TraversalPolicy inputShape, List<Block> blocks, boolean backward) {
		CollectionFeatures f = CollectionFeatures.getInstance();
		this.inputShape = inputShape;
		this.blocks = List.copyOf(blocks);
		this.backward = backward;

		for (Block block : this.blocks) {
			PackedCollection in = new PackedCollection(block.getInputShape());
			inputs.add(in);
			outputs.add(block.forward(f.cp(in)));
		}

		output = new PackedCollection(this.blocks.isEmpty()
				? inputShape : this.blocks.get(this.blocks.size() - 1).getOutputShape());
	}

	/** The shape of the inputs this model takes. */
	public TraversalPolicy getInputShape() { return inputShape; }

	/** The shape of the output. */
	public TraversalPolicy getOutputShape() { return output.getShape(); }

	/**
	 * Runs the blocks on the given input.
	 *
	 * @param input a collection holding as many values as the input shape
	 * @return the output buffer of this model, overwritten by the next call
	 */
	public PackedCollection forward(PackedCollection input) {
		if (input.getMemLength() != inputShape.getTotalSize()) {
			throw new IllegalArgumentException("The model takes " + inputShape + ", not " + input.getShape());
		}

		if (blocks.isEmpty()) {
			output.setFrom(0, input, 0, output.getMemLength());
			return output;
		}

		inputs.get(0).setFrom(0, input, 0, input.getMemLength());
		for (int i = 0; i < blocks.size(); i++) {
			PackedCollection value = outputs.get(i).evaluate();
			PackedCollection target = i + 1 < blocks.size() ? inputs.get(i + 1) : output;
			if (value.getMemLength() != target.getMemLength()) {
				throw new IllegalStateException(blocks.get(i) + " gave " + value.getShape()
						+ " where " + target.getShape() + " was expected");
			}

			target.setFrom(0, value, 0, value.getMemLength());
		}

		forwarded = true;
		return output;
	}

	/**
	 * The gradient of a loss with respect to the input of the last {@link #forward} call.
	 *
	 * @param gradient the gradient with respect to the output
	 * @return a new collection of the input shape
	 * @throws IllegalStateException if the model was compiled without the backward pass, or has
	 *                               not run forward yet
	 */
	public PackedCollection backward(PackedCollection gradient) {
		if (!backward) throw new IllegalStateException("The model was compiled without the backward pass");
		if (!forwarded) throw new IllegalStateException("backward needs a forward pass first");
		if (gradient.getMemLength() != output.getMemLength()) {
			throw new IllegalArgumentException("The gradient must match " + output.getShape()
					+ ", not " + gradient.getShape());
		}

		CollectionFeatures f = CollectionFeatures.getInstance();
		PackedCollection g = gradient;
		for (int i = blocks.size() - 1; i >= 0; i--) {
			Block block = blocks.get(i);
			Producer<PackedCollection> in = f.cp(inputs.get(i));
			Producer<PackedCollection> out = f.cp(g.reshape(block.getOutputShape()));
			g = block.backward(in, out).get().evaluate();
		}

		return g.reshape(inputShape);
	}

	/** Releases the buffers of this model. */
	@Override
	public void destroy() {
		inputs.forEach(PackedCollection::destroy);
		inputs.clear();
		outputs.clear();
		output.destroy();
	}
}
