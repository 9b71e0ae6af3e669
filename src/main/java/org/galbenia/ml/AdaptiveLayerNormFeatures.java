/*
 * Adaptive layer normalization: a normalized value modulated by a scale and a shift computed from
 * a conditioning signal, x * (1 + scale) + shift, with one scale and shift per batch row.
 */
package org.galbenia.ml;

import io.galbenia.collect.TraversalPolicy;
import io.galbenia.relation.Producer;

import org.galbenia.collect.PackedCollection;
import org.galbenia.layers.CellularLayer;
import org.galbenia.layers.LayerFeatures;

/**
 * Modulation layers for adaptive layer normalization.
 */
public interface AdaptiveLayerNormFeatures extends LayerFeatures {
	/**
	 * {@code x * (1 + scale) + shift} for {@code [batch, seq, dim]} inputs, with scale and shift
	 * of {@code [batch, dim]} applied to every position of their row.
	 */
	default CellularLayer modulate(TraversalPolicy shape, Producer<PackedCollection> scale,
								   Producer<PackedCollection> shift) {
		int batch = shape.length(0);
		int dim = shape.length(shape.getDimensions() - 1);
		return layer("modulate", shape, shape, x -> c(x)
				.multiply(c(scale).reshape(batch, 1, dim).add(1.0))
				.add(c(shift).reshape(batch, 1, dim)));
	}
}
