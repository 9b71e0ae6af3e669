package org.galbenia.ml;

import io.galbenia.collect.TraversalPolicy;
import io.galbenia.compute.ComputeRequirement;
import io.galbenia.relation.Producer;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import org.galbenia.collect.PackedCollection;
import org.galbenia.dsl.PdslLoader;
import org.galbenia.layers.AdapterConfig;
import org.galbenia.layers.CellularLayer;
import org.galbenia.layers.LayerFeatures;
import org.galbenia.layers.LayerRoutingFeatures;
import org.galbenia.layers.NormalizationType;
import org.galbenia.layers.ProjectionFactory;
import org.galbenia.model.Block;

/**
 * Factory methods for feed-forward network blocks.
 *
 * <p>These methods construct feed-forward layers from the PDSL layer
 * definitions in {@link #FEED_FORWARD_ASSET}.</p>
 *
 * @see LayerFeatures
 */
public interface FeedForwardFeatures extends LayerFeatures, LayerRoutingFeatures, AdaptiveLayerNormFeatures {

	String FEED_FORWARD_ASSET = "/pdsl/feed_forward.pdsl";
	String GATED_LINEAR_FEED_FORWARD_LAYER = "gated_linear_feed_forward";

	/**
	 * Returns a factory that builds the gated (GLU-family) feed-forward layer
	 * for a given input shape, using dense projections, layer normalization,
	 * SiLU gate activation and no modulation.
	 *
	 * <p>The input projection produces the gate and linear halves fused along
	 * the output axis; its output is split in half, so the number of output
	 * features must be even.</p>
	 *
	 * @param normWeights normalization scale
	 * @param normBiases normalization bias
	 * @param weightIn fused gate+linear projection weight
	 * @param biasIn fused gate+linear projection bias
	 * @param weightOut post-gate projection weight
	 * @param biasOut post-gate projection bias
	 * @param requirements compute requirements
	 * @return factory from input shape to feed-forward block
	 */
	default Function<TraversalPolicy, Block> gatedLinearFeedForward(
			PackedCollection normWeights,
			PackedCollection normBiases,
			PackedCollection weightIn,
			PackedCollection biasIn,
			PackedCollection weightOut,
			PackedCollection biasOut,
			ComputeRequirement... requirements) {
		return inputShape -> gatedLinearFeedForward(inputShape, normWeights,
				normBiases, weightIn, biasIn, weightOut, biasOut,
                requirements);
	}

	/** Convenience overload using a dense projection factory. */
	default Block gatedLinearFeedForward(
			TraversalPolicy inputShape,
			PackedCollection normWeights,
			PackedCollection normBiases,
			PackedCollection weightIn,
			PackedCollection biasIn,
			PackedCollection weightOut,
			PackedCollection biasOut,
			ComputeRequirement... requirements) {
		return gatedLinearFeedForward(inputShape, normWeights, normBiases,
				weightIn, biasIn, weightOut, biasOut,
                ProjectionFactory.dense(), requirements);
	}

	/** Convenience overload without modulation. */
	default Block gatedLinearFeedForward(
			TraversalPolicy inputShape,
			PackedCollection normWeights,
			PackedCollection normBiases,
			PackedCollection weightIn,
			PackedCollection biasIn,
			PackedCollection weightOut,
			PackedCollection biasOut,
			ProjectionFactory projectionFactory,
			ComputeRequirement... requirements) {
		// The casts bind the nulls to the Producer overload. Passing both as null disables
		// modulation.
		return gatedLinearFeedForward(inputShape, normWeights, normBiases,
				weightIn, biasIn, weightOut, biasOut,
				(Producer<PackedCollection>) null, (Producer<PackedCollection>) null,
				projectionFactory, requirements);
	}

	/**
	 * Gated (GLU-family) feed-forward layer with SiLU activation and layer
	 * normalization.
	 *
	 * <p>{@code modScale} and {@code modShift} must either both be supplied,
	 * enabling adaLN modulation, or both be {@code null}.</p>
	 */
	default Block gatedLinearFeedForward(
			TraversalPolicy inputShape,
			PackedCollection normWeights,
			PackedCollection normBiases,
			PackedCollection weightIn,
			PackedCollection biasIn,
			PackedCollection weightOut,
			PackedCollection biasOut,
			Producer<PackedCollection> modScale,
			Producer<PackedCollection> modShift,
			ProjectionFactory projectionFactory,
			ComputeRequirement... requirements) {
		// This overload fixes layer normalization and SiLU as the gate activation.
		return gatedLinearFeedForward(inputShape, NormalizationType.LAYER,
				normWeights, normBiases, weightIn, biasIn, weightOut, biasOut,
				modScale, modShift, silu(), projectionFactory, requirements);
	}

	/**
	 * Gated (GLU-family) feed-forward layer parameterized on the pre-projection
	 * {@link NormalizationType} and the gate activation, which maps the
	 * gate-half shape to a {@link CellularLayer}.
	 *
	 * <p>{@code modScale} and {@code modShift} must either both be supplied,
	 * enabling adaLN modulation, or both be {@code null}.</p>
	 */
	default Block gatedLinearFeedForward(
			TraversalPolicy inputShape,
			NormalizationType normType,
			PackedCollection normWeights,
			PackedCollection normBiases,
			PackedCollection weightIn,
			PackedCollection biasIn,
			PackedCollection weightOut,
			PackedCollection biasOut,
			Producer<PackedCollection> modScale,
			Producer<PackedCollection> modShift,
			Function<TraversalPolicy, CellularLayer> gateActivation,
			ProjectionFactory projectionFactory,
			ComputeRequirement... requirements) {
		// The layer name gets its "_modulated" suffix from modScale alone, so a lone modShift
		// would be silently dropped and a lone modScale would build the modulated variant with a
		// null shift. Rejecting the mismatch keeps both cases out.
		if ((modScale == null) != (modShift == null)) {
			throw new IllegalArgumentException("modScale and modShift must both be supplied to enable adaLN modulation, " +
					"or both be null to disable it");
		}

		// The shared helper returns a new map, so the normalization and modulation entries added
		// here do not leak into other calls.
		Map<String, Object> args = gluFeedForwardArguments(inputShape,
				weightIn, biasIn, weightOut, biasOut, gateActivation,
				projectionFactory);
		args.put("norm_weights", normWeights);
		args.put("norm_biases", normBiases);
		// This overload takes no epsilon parameter, so the normalization type supplies it.
		args.put("epsilon", normType.defaultEpsilon());
		// The value is null when modulation is off, which the HashMap accepts.
		args.put("mod_scale", modScale);
		args.put("mod_shift", modShift);

		// The layer variant is selected by normalization type and by whether modulation is used
		String layer = GATED_LINEAR_FEED_FORWARD_LAYER
				+ (normType == NormalizationType.RMS ? "_rmsnorm" : "_layernorm")
				+ (modScale == null ? "" : "_modulated");

		// For example, RMS with modulation selects "gated_linear_feed_forward_rmsnorm_modulated".
		// Every normalization type other than RMS takes the "_layernorm" variant.
		PdslLoader loader = new PdslLoader();
		return loader.buildLayer(
				loader.parseResource(FEED_FORWARD_ASSET),
				layer, inputShape, args, requirements);
	}

	/**
	 * GLU-family feed-forward layer with no normalization of the input:
	 * in projection, gate activation and out projection.
	 */
	default Block gluFeedForward(
			TraversalPolicy inputShape,
			PackedCollection weightIn,
			PackedCollection biasIn,
			PackedCollection weightOut,
			PackedCollection biasOut,
			Function<TraversalPolicy, CellularLayer> gateActivation,
			ProjectionFactory projectionFactory,
			ComputeRequirement... requirements) {
		Map<String, Object> args = gluFeedForwardArguments(inputShape,
				weightIn, biasIn, weightOut, biasOut, gateActivation,
				projectionFactory);
		PdslLoader loader = new PdslLoader();
		return loader.buildLayer(
				loader.parseResource(FEED_FORWARD_ASSET),
				"glu_feed_forward", inputShape, args, requirements);
	}

	/**
	 * Shared argument construction for the GLU-family feed-forward layer:
	 * builds the fused pre-gate projection, the gate activation for one half
	 * of its output, and the post-gate projection -- inferring all dims from
	 * {@code inputShape} and the resulting projection shape.
	 */
	private Map<String, Object> gluFeedForwardArguments(
			TraversalPolicy inputShape,
			PackedCollection weightIn,
			PackedCollection biasIn,
			PackedCollection weightOut,
			PackedCollection biasOut,
			Function<TraversalPolicy, CellularLayer> gateActivation,
			ProjectionFactory projectionFactory) {
		// Axes 0, 1 and 2 are read below as batch, seq_len and dim, so any other rank is rejected
		// up front.
		if (inputShape.getDimensions() != 3) {
			throw new IllegalArgumentException("The gated-linear feed-forward requires a " +
					"[batch, seq_len, dim] input, but was given " + inputShape);
		}

		CellularLayer inProjection = projectionFactory.create(inputShape,
				weightIn, biasIn, AdapterConfig.TargetLayer.FFN_GATE);
		TraversalPolicy projShape = inProjection.getOutputShape();
		// The fused gate and linear features lie on the last axis of the projection output. For
		// example, a [2, 16, 512] input projected to [2, 16, 2048] gives fusedDim 2048 and
		// innerDim 1024.
		int fusedDim = projShape.length(projShape.getDimensions() - 1);
		// An odd count cannot be split into two equal halves for the gate and the linear path.
		if (fusedDim % 2 != 0) {
			throw new IllegalArgumentException("The fused gate+linear projection must produce an even " +
					"number of features to split into two halves, but produces " + fusedDim);
		}

		int innerDim = fusedDim / 2;
		// Batch and sequence lengths come from the input rather than the projection shape, so the
		// projection is assumed to keep the first two axes.
		TraversalPolicy gatedShape = shape(inputShape.length(0),
				inputShape.length(1), innerDim);

		// The out projection consumes the gated half-width shape, so weightOut must match
		// inner_dim and not the fused width.
		CellularLayer outProjection = projectionFactory.create(gatedShape,
				weightOut, biasOut, AdapterConfig.TargetLayer.FFN_OUT);

		Map<String, Object> args = new HashMap<>();
		// Batch, seq_len and dim are passed as plain ints taken from the validated rank-3 input
		// shape.
		args.put("batch", inputShape.length(0));
		args.put("seq_len", inputShape.length(1));
		args.put("dim", inputShape.length(2));
		args.put("inner_dim", innerDim);
		args.put("in_projection", inProjection);
		args.put("out_projection", outProjection);
		// The activation is built for one half only, [batch, seq_len, inner_dim], not for the
		// fused width.
		args.put("gate_activation", gateActivation.apply(gatedShape));
		return args;
	}

	/**
	 * Feed-forward network with SwiGLU activation, using a default
	 * normalization epsilon of {@code 1e-5}.
	 *
	 * @param normWeights normalization weight tensor
	 * @param w1 first weight
	 * @param w2 second weight, whose first dimension is the model dimension
	 * @param w3 third weight
	 * @param requirements compute requirements
	 * @return assembled feed-forward block
	 */
	default Block feedForward(
			PackedCollection normWeights,
			PackedCollection w1, PackedCollection w2, PackedCollection w3,
			ComputeRequirement... requirements) {
		// This sets the default epsilon when the caller does not pass one.
		return feedForward(normWeights, w1, w2, w3, 1.0e-5, requirements);
	}

	/**
	 * Feed-forward network with SwiGLU activation.
	 *
	 * @param normWeights normalization weight tensor
	 * @param w1 first weight
	 * @param w2 second weight, whose first dimension is the model dimension
	 * @param w3 third weight
	 * @param epsilon normalization epsilon
	 * @param requirements compute requirements
	 * @return assembled feed-forward block
	 */
	default Block feedForward(
			PackedCollection normWeights,
			PackedCollection w1, PackedCollection w2, PackedCollection w3,
			double epsilon,
			ComputeRequirement... requirements) {
		// The model dimension is read from w2's first axis. The layer is built for a single row of
		// shape [1, dim]; for example, w2 of shape [4096, 11008] gives an input shape of [1,
		// 4096].
		int dim = w2.getShape().length(0);
		PdslLoader loader = new PdslLoader();
		return loader.buildLayer(
				loader.parseResource(FEED_FORWARD_ASSET),
				"swiglu_ffn",
				shape(1, dim),
				feedForwardArguments(normWeights, w1, w2, w3, epsilon),
				requirements);
	}

	/**
	 * These keys are the argument names passed to the "swiglu_ffn" layer. Renaming one here breaks
	 * the binding with the PDSL definition.
	 */
	default Map<String, Object> feedForwardArguments(
			PackedCollection normWeights,
			PackedCollection w1,
			PackedCollection w2,
			PackedCollection w3,
			double epsilon) {
		Map<String, Object> args = new HashMap<>();
		args.put("norm_weights", normWeights);
		args.put("w1", w1);
		args.put("w2", w2);
		args.put("w3", w3);
		args.put("epsilon", epsilon);
		return args;
	}
}
