/*
 * Makes the linear projection layers of a model. The dense factory multiplies the last axis of
 * the input by a [out, in] weight matrix and adds an optional bias of [out].
 */
package org.galbenia.layers;

import io.galbenia.collect.TraversalPolicy;

import org.galbenia.collect.PackedCollection;

/**
 * Makes projection layers from weights.
 */
@FunctionalInterface
public interface ProjectionFactory {
	/**
	 * A projection of the last axis of inputs of the given shape.
	 *
	 * @param inputShape the shape of the input
	 * @param weight     the {@code [out, in]} weight
	 * @param bias       the {@code [out]} bias, or null
	 * @param target     the place in the model the projection serves
	 */
	CellularLayer create(TraversalPolicy inputShape, PackedCollection weight, PackedCollection bias,
						 AdapterConfig.TargetLayer target);

	/** The plain dense projection: {@code y = x W^T + b}. */
	static ProjectionFactory dense() {
		LayerFeatures f = new LayerFeatures() { };
		return (inputShape, weight, bias, target) -> f.dense(inputShape, weight, bias);
	}
}
