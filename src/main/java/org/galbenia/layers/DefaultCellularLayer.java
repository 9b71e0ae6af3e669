/*
 * The layer that LayerFeatures.layer makes: a forward function from an input producer to an
 * output producer, an optional backward function, and the weights it reads. The input is viewed
 * in the declared input shape before the function sees it, and the function's result must hold
 * as many values as the declared output shape, in which it is returned.
 */
package org.galbenia.layers;

import io.galbenia.collect.TraversalPolicy;
import io.galbenia.relation.Producer;

import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.galbenia.collect.CollectionFeatures;
import org.galbenia.collect.CollectionProducer;
import org.galbenia.collect.PackedCollection;

/**
 * A {@link CellularLayer} defined by functions.
 */
public class DefaultCellularLayer implements CellularLayer {
	private final String name;
	private final TraversalPolicy inputShape;
	private final TraversalPolicy outputShape;
	private final Function<Producer<PackedCollection>, ? extends Producer<PackedCollection>> forward;
	private final BiFunction<Producer<PackedCollection>, Producer<PackedCollection>, ? extends Producer<PackedCollection>> backward;
	private final List<PackedCollection> weights;

	/**
	 * @param backward from the input and the output gradient to the input gradient, or null when
	 *                 the layer has no backward pass
	 */
	public DefaultCellularLayer(String name, TraversalPolicy inputShape, TraversalPolicy outputShape,
								Function<Producer<PackedCollection>, ? extends Producer<PackedCollection>> forward,
								BiFunction<Producer<PackedCollection>, Producer<PackedCollection>, ? extends Producer<PackedCollection>> backward,
								List<PackedCollection> weights) {
		this.name = name;
		this.inputShape = inputShape;
		this.outputShape = outputShape;
		this.forward = forward;
		this.backward = backward;
		this.weights = weights == null ? List.of() : List.copyOf(weights);
	}

	@Override
	public String getName() { return name; }

	@Override
	public List<PackedCollection> getWeights() { return weights; }

	@Override
	public TraversalPolicy getInputShape() { return inputShape; }

	@Override
	public TraversalPolicy getOutputShape() { return outputShape; }

	@Override
	public CollectionProducer<PackedCollection> forward(Producer<PackedCollection> input) {
		return shaped(forward.apply(shaped(input, inputShape, "input")), outputShape, "output");
	}

	@Override
	public Producer<PackedCollection> backward(Producer<PackedCollection> input, Producer<PackedCollection> gradient) {
		if (backward == null) throw new UnsupportedOperationException(name + " has no backward pass");
		return shaped(backward.apply(shaped(input, inputShape, "input"),
				shaped(gradient, outputShape, "gradient")), inputShape, "input gradient");
	}

	private CollectionProducer<PackedCollection> shaped(Producer<?> value, TraversalPolicy shape, String what) {
		CollectionFeatures f = CollectionFeatures.getInstance();
		CollectionProducer<PackedCollection> p = f.c(value);
		TraversalPolicy actual = p.getShape();
		if (actual.equals(shape)) return p;
		if (actual.getTotalSize() != shape.getTotalSize()) {
			throw new IllegalArgumentException(name + " expects an " + what + " of " + shape + ", not " + actual);
		}

		return p.reshape(shape);
	}

	@Override
	public String toString() { return name + inputShape + "->" + outputShape; }
}
