/*
 * Registers eleven named primitives with a PDSL interpreter. Each one turns parsed arguments into
 * one of three things: a block factory that depends on shape, a fixed block, or a producer.
 * Argument counts and conversions are checked as soon as the interpreter calls the primitive.
 * Checks on the score or input shape are deferred into the returned functions, so they only run
 * once the incoming shape is known. Building the layers themselves is delegated to the inherited
 * AttentionFeatures methods, and the frequency table is built by RotationFeatures.
 */
package org.galbenia.ml.dsl;

import io.galbenia.collect.TraversalPolicy;

import java.util.List;
import java.util.function.Function;

import org.galbenia.collect.CollectionProducer;
import org.galbenia.collect.PackedCollection;
import org.galbenia.dsl.PdslAxisValues;
import org.galbenia.dsl.PdslExtension;
import org.galbenia.dsl.PdslInterpreter;
import org.galbenia.dsl.PdslParseException;
import org.galbenia.dsl.PdslPrimitiveContext;
import org.galbenia.ml.AttentionFeatures;
import org.galbenia.ml.RotationFeatures;
import org.galbenia.ml.midi.HeadGroupConfig;
import org.galbenia.model.Block;

/**
 * PDSL extension providing the causal attention-score and rotary-embedding (RoPE) primitives.
 */
public class AttentionPrimitives implements PdslExtension, AttentionFeatures {

	@Override
	public void registerWith(PdslInterpreter interpreter) {
		// The strings are the names used in PDSL source. Each method reference resolves to the
		// private overload taking the argument list and context, not to the same-named feature
		// method.
		interpreter.registerPrimitive("attention_scores", this::attentionScores);
		interpreter.registerPrimitive("causal_mask", this::causalMask);
		interpreter.registerPrimitive("weighted_values", this::weightedValues);
		interpreter.registerPrimitive("sequence_causal_mask", this::sequenceCausalMask);
		interpreter.registerPrimitive("key_mask", this::keyMask);
		interpreter.registerPrimitive("rope_rotation", this::ropeRotation);
		interpreter.registerPrimitive("sequence_rope", this::sequenceRope);
		interpreter.registerPrimitive("mra_rope_rotation", this::mraRopeRotation);
		interpreter.registerPrimitive("split_half_rope", this::splitHalfRope);
		interpreter.registerPrimitive("merge_half_rope", this::mergeHalfRope);
		interpreter.registerPrimitive("rope_freqs", this::ropeFreqs);
	}

	/** Throws a descriptive error unless the primitive received exactly the expected arguments. */
	private static void requireArguments(String name, List<Object> args, int expected, String names) {
		if (args.size() != expected) {
			// For example, two arguments given to rope_rotation produce "rope_rotation() expects 3
			// arguments (shape, freq_cis, position), got 2". An empty names string drops the
			// parenthesised part.
			throw new PdslParseException(name + "() expects " + expected + " argument" +
					(expected == 1 ? "" : "s") + (names.isEmpty() ? "" : " (" + names + ")") +
					", got " + args.size());
		}
	}

	private Function<TraversalPolicy, Block> attentionScores(List<Object> args, PdslPrimitiveContext ctx) {
		requireArguments("attention_scores", args, 1, "");
		// No expected shape is passed here, unlike causal_mask, which asks for shape(1).
		CollectionProducer keys = ctx.toProducer(args.get(0), null, "attention_scores() argument 0");
		return inputShape -> attentionScores(inputShape, keys);
	}

	private Function<TraversalPolicy, Block> causalMask(List<Object> args, PdslPrimitiveContext ctx) {
		requireArguments("causal_mask", args, 1, "position");
		// The position is converted against a single-element shape.
		CollectionProducer position = ctx.toProducer(args.get(0), shape(1),
				"causal_mask() position");
		// The lambda receives the incoming score shape and pairs it with the position captured
		// above.
		return scores -> causalMask(scores, position);
	}

	private Function<TraversalPolicy, Block> weightedValues(List<Object> args, PdslPrimitiveContext ctx) {
		requireArguments("weighted_values", args, 1, "");
		CollectionProducer values = ctx.toProducer(args.get(0), null,
				"weighted_values() argument 0");
		return inputShape -> weightedValues(inputShape, values);
	}

	private Function<TraversalPolicy, Block> sequenceCausalMask(List<Object> args, PdslPrimitiveContext ctx) {
		if (!args.isEmpty()) {
			throw new PdslParseException("sequence_causal_mask() expects no arguments, got " + args.size());
		}

		return scoresShape -> {
			// Any rank other than four, meaning [batch, heads, queries, keys], is rejected before
			// a layer is built.
			if (scoresShape.getDimensions() != 4) {
				throw new PdslParseException("sequence_causal_mask() " +
						"expects a [batch, heads, queries, keys] score shape, got " + scoresShape);
			}

			// Output shape equals input shape, because the mask is only added to the logits.
			return layer("causalMask", scoresShape, scoresShape,
					logits -> add(c(logits), causalLogitMask(scoresShape)));
		};
	}

	private Function<TraversalPolicy, Block> keyMask(List<Object> args, PdslPrimitiveContext ctx) {
		requireArguments("key_mask", args, 1, "mask");
		// The axis 3 given here is the same axis that the bias is broadcast along below.
		PdslAxisValues mask = ctx.toAxisValues(
				"key_mask() mask", args.get(0), 3);

		return scoresShape -> {
			if (scoresShape.getDimensions() != 4) {
				throw new PdslParseException("key_mask() " +
						"expects a [batch, heads, queries, keys] score shape, got " + scoresShape);
			}

			// Masked keys (0) become a large negative bias, kept keys (1) add nothing
			CollectionProducer bias = mask.forInput(scoresShape)
					.add(-1.0)
					.multiply(1e9);
			// The bias is broadcast along axis 3, so each key's value reaches every batch, head
			// and query. For example, mask 0 gives (0 - 1) * 1e9 = -1e9 and mask 1 gives (1 - 1) *
			// 1e9 = 0.
			return layer("keyMask", scoresShape, scoresShape,
					logits -> add(c(logits), broadcast(scoresShape, 3, bias)));
		};
	}

	/**
	 * Applies the rotary position embedding to an input of the given shape, using the
	 * supplied frequencies and position.
	 */
	private Block ropeRotation(List<Object> args, PdslPrimitiveContext ctx) {
		requireArguments("rope_rotation", args, 3, "shape, freq_cis, position");
		// Plain cast: an argument that is not a TraversalPolicy fails with ClassCastException
		// rather than PdslParseException.
		TraversalPolicy shape = (TraversalPolicy) args.get(0);
		CollectionProducer freqCis = ctx.toProducer(args.get(1), null,
				"rope_rotation() freq_cis");
		CollectionProducer position = ctx.toProducer(args.get(2), null,
				"rope_rotation() position");
		// Returns a fixed Block, so its shape comes from the first argument and not from the
		// preceding layer.
		return ropeRotation(shape, freqCis, position);
	}

	/**
	 * Sequence-level rotary embedding for inputs of shape
	 * {@code [batch, heads, seq_len, head_dim]}. The rotated width is derived from the
	 * frequency vector and must not exceed the row width.
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	private Function<TraversalPolicy, Block> sequenceRope(List<Object> args, PdslPrimitiveContext ctx) {
		requireArguments("sequence_rope", args, 1, "inv_freq");
		PackedCollection invFreq = (PackedCollection) args.get(0);
		// Each inverse frequency rotates one pair of features, so 32 frequencies give 64 rotated
		// features.
		int rotated = 2 * invFreq.getShape().getTotalSize();

		return inputShape -> {
			if (inputShape.getDimensions() != 4) {
				throw new PdslParseException("sequence_rope() " +
						"expects a [batch, heads, seq_len, head_dim] input shape, got " + inputShape);
			}

			// For example, head_dim 48 with 32 frequencies is rejected, since 64 > 48.
			if (rotated > inputShape.length(3)) {
				throw new PdslParseException("sequence_rope() rotates " +
						rotated + " features per row but the rows of " +
						inputShape + " hold " + inputShape.length(3));
			}

			// The shape is rebuilt from the input's extents before it is passed on with the
			// frequencies.
			return applyRotaryPositionEmbedding(shape(inputShape.extent()), invFreq);
		};
	}

	/**
	 * Builds the grouped-head rotary rotation for an input of shape
	 * {@code [heads, headSize / 2, 2]}, using the head count of each group.
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	private Block mraRopeRotation(List<Object> args, PdslPrimitiveContext ctx) {
		// Types are checked with instanceof here rather than requireArguments, so a wrong type
		// also ends in PdslParseException.
		if (args.size() != 2 || !(args.get(0) instanceof TraversalPolicy) ||
				!(args.get(1) instanceof HeadGroupConfig[])) {
			throw new PdslParseException("mra_rope_rotation() expects 2 arguments " +
					"(shape, head_groups), got " + args);
		}

		TraversalPolicy shape = (TraversalPolicy) args.get(0);
		if (shape.getDimensions() != 3 || shape.length(2) != 2) {
			throw new PdslParseException("mra_rope_rotation() expects a " +
					"[heads, head_size / 2, 2] shape, got " + shape);
		}

		HeadGroupConfig[] groups = (HeadGroupConfig[]) args.get(1);
		int[] headsInGroup = new int[groups.length];
		for (int g = 0; g < groups.length; g++) {
			headsInGroup[g] = groups[g].headCount;
		}

		// The last axis holds the pair, so shape [8, 32, 2] gives 8 heads and an original head
		// size of 64.
		int originalHeadSize = shape.length(1) * 2;
		return mraRopeRotation(shape.length(0), originalHeadSize, headsInGroup, groups);
	}

	/** Reshapes projected values from [heads, head-size] into split-half RoPE form. */
	private Function<TraversalPolicy, Block> splitHalfRope(List<Object> args, PdslPrimitiveContext ctx) {
		requireArguments("split_half_rope", args, 2, "heads, head_size");
		int heads = PdslPrimitiveContext.toInt(args.get(0));
		int headSize = PdslPrimitiveContext.toInt(args.get(1));

		return inputShape -> {
			// Only the total size is compared. With 8 heads of 64, both [512] and [8, 64] pass.
			if (inputShape.getTotalSize() != heads * headSize) {
				throw new PdslParseException("split_half_rope() input " + inputShape +
						" does not hold " + heads + " heads of " + headSize);
			}

			// The flat size heads * headSize is passed first, ahead of the head count and head
			// size.
			return reshapeToSplitHalfRope(heads * headSize, heads, headSize);
		};
	}

	/** Reshapes a split-half RoPE result back to its original layout. */
	private Block mergeHalfRope(List<Object> args, PdslPrimitiveContext ctx) {
		requireArguments("merge_half_rope", args, 2, "heads, head_size");
		// Unlike split_half_rope, no incoming shape is checked; the block is built straight from
		// the two integers.
		return reshapeFromSplitHalfRope(PdslPrimitiveContext.toInt(args.get(0)),
				PdslPrimitiveContext.toInt(args.get(1)));
	}

	/** Builds the rotary frequencies from theta, head size and sequence length. */
	private CollectionProducer ropeFreqs(List<Object> args, PdslPrimitiveContext ctx) {
		requireArguments("rope_freqs", args, 3, "theta, head_size, seq_len");
		// The arguments are converted in order: theta as a double, then head size and sequence
		// length as integers.
		return RotationFeatures.computeRopeFreqs(
				PdslPrimitiveContext.toDouble(args.get(0)),
				PdslPrimitiveContext.toInt(args.get(1)),
				PdslPrimitiveContext.toInt(args.get(2)));
	}
}
