/*
 * Names the layers of a model that a weight adapter may attach to.
 */
package org.galbenia.layers;

/**
 * Adapter settings; {@link TargetLayer} names the places a projection serves.
 */
public class AdapterConfig {
	/** The projections of a block that an adapter can target. */
	public enum TargetLayer {
		/** The fused gate and linear input projection of a feed-forward block. */
		FFN_GATE,
		/** The output projection of a feed-forward block. */
		FFN_OUT
	}
}
