/*
 * A layer of a model: it has an input shape and an output shape, builds the deferred computation
 * of its output from a producer of its input, and, where it knows its derivative, builds the
 * gradient with respect to its input from that input and the gradient of its output.
 */
package org.galbenia.model;

import io.galbenia.collect.TraversalPolicy;
import io.galbenia.relation.Producer;

import org.galbenia.collect.CollectionProducer;
import org.galbenia.collect.PackedCollection;

/**
 * One step of a {@link Model}.
 */
public interface Block {
	/** The shape of the input this block takes. */
	TraversalPolicy getInputShape();

	/** The shape of the output this block gives. */
	TraversalPolicy getOutputShape();

	/**
	 * The deferred output of this block for the given input.
	 *
	 * @param input a producer of a value of the input shape
	 * @return a producer of a value of the output shape
	 */
	CollectionProducer<PackedCollection> forward(Producer<PackedCollection> input);

	/**
	 * The deferred gradient of a loss with respect to this block's input.
	 *
	 * @param input    the input the output was computed from
	 * @param gradient the gradient of the loss with respect to the output
	 * @return a producer of a value of the input shape
	 * @throws UnsupportedOperationException if this block has no known derivative
	 */
	default Producer<PackedCollection> backward(Producer<PackedCollection> input,
												Producer<PackedCollection> gradient) {
		throw new UnsupportedOperationException(this + " has no backward pass");
	}
}
