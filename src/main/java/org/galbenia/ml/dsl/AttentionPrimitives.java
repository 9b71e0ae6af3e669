/*
 * Exposes transformer attention and rotary-embedding operations as named PDSL primitives and turns
 * the interpreter's raw argument lists into blocks or producers built by the AttentionFeatures and
 * RotationFeatures methods. Each handler first checks the argument count and converts its
 * arguments through the primitive context. Primitives that depend on the incoming tensor return a
 * function from input shape to Block, so their shape checks run only once that shape is supplied.
 * rope_rotation, mra_rope_rotation, merge_half_rope and rope_freqs build their result immediately
 * from their arguments alone.
 */
package org.galbenia.ml.dsl;

import io.galbenia.collect.TraversalPolicy;

import java.util.List;
import java.util.function.Function;

import org.galbenia.collect.CollectionProducer;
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
 * PDSL built-in extension that registers the transformer-attention primitives:
 *
 * <ul>
 *   <li>{@code attention_scores(keys)} &rarr; attention scores for the input
 *       against the supplied keys.</li>
 *   <li>{@code causal_mask(position)} &rarr; causal mask of the scores, with
 *       {@code position} the current position producer.</li>
 *   <li>{@code weighted_values(values)} &rarr; attention-weighted combination of
 *       {@code values}.</li>
 *   <li>{@code sequence_causal_mask()} &rarr; adds the causal logit mask to
 *       {@code [batch, heads, queries, keys]} scores.</li>
 *   <li>{@code key_mask(mask)} &rarr; adds large negative logits to masked key
 *       positions of {@code [batch, heads, queries, keys]} scores.</li>
 *   <li>{@code rope_rotation(shape, freq_cis, position)} &rarr; rotary embedding
 *       against a {@code freq_cis} producer and a position producer.</li>
 *   <li>{@code sequence_rope(inv_freq)} &rarr; full-sequence rotary embedding
 *       for {@code [batch, heads, seq_len, head_dim]} tensors, from inverse
 *       frequencies or a {@code [seq_len, n]} angle table.</li>
 *   <li>{@code mra_rope_rotation(shape, head_groups)} &rarr; head-grouped rotary
 *       embedding.</li>
 *   <li>{@code split_half_rope(heads, head_size)} &rarr; reshapes the input into
 *       the split-half rotary layout.</li>
 *   <li>{@code merge_half_rope(heads, head_size)} &rarr; inverse of
 *       {@code split_half_rope}.</li>
 *   <li>{@code rope_freqs(theta, head_size, seq_len)} &rarr; rotary frequencies
 *       computed by {@link RotationFeatures#computeRopeFreqs}.</li>
 * </ul>
 *
 * @see org.galbenia.ml.AttentionFeatures
 * @see RotationFeatures
 */
public class AttentionPrimitives implements PdslExtension, AttentionFeatures {

	@Override
	public void registerWith(PdslInterpreter interpreter) {
		// Handlers differ in return type: some return a shape-to-Block function, some a Block and
		// rope_freqs a producer, so the interpreter receives each one as a method reference of the
		// matching form.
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

	/**
	 * Builds a uniform arity error; for example key_mask called with two arguments reports
	 * "key_mask() expects 1 argument (mask), got 2", and an empty description drops the
	 * parenthesised part.
	 */
	private static void requireArguments(String name, List<Object> args, int count,
									   String arguments) {
		if (args.size() != count) {
			throw new PdslParseException(name + "() expects " + count
					+ " argument" + (count == 1 ? "" : "s")
					+ (arguments.isEmpty() ? "" : " (" + arguments + ")")
					+ ", got " + args.size());
		}
	}

	/** {@code attention_scores(keys)} &rarr; {@code inputShape -> Block}. */
	private Function<TraversalPolicy, Block> attentionScores(List<Object> args, PdslPrimitiveContext ctx) {
		requireArguments("attention_scores", args, 1, "");
		// No expected shape is passed here, unlike the position argument of causal_mask, which is
		// converted against shape(1).
		CollectionProducer keys = ctx.toProducer(args.get(0), null,
				"attention_scores() argument 0");
		return inputShape -> attentionScores(inputShape, keys);
	}

	/** {@code causal_mask(position)} &rarr; {@code scores -> Block}. */
	private Function<TraversalPolicy, Block> causalMask(List<Object> args, PdslPrimitiveContext ctx) {
		requireArguments("causal_mask", args, 1, "position");
		CollectionProducer position = ctx.toProducer(args.get(0), shape(1),
				"causal_mask() position");
		return inputShape -> causalMask(inputShape, position);
	}

	/** {@code weighted_values(values)} &rarr; {@code weights -> Block}. */
	private Function<TraversalPolicy, Block> weightedValues(List<Object> args, PdslPrimitiveContext ctx) {
		requireArguments("weighted_values", args, 1, "");
		CollectionProducer values = ctx.toProducer(args.get(0), null,
				"weighted_values() argument 0");
		return inputShape -> weightedValues(inputShape, values);
	}

	/** {@code sequence_causal_mask()} &rarr; {@code scores -> Block}. */
	private Function<TraversalPolicy, Block> sequenceCausalMask(List<Object> args, PdslPrimitiveContext ctx) {
		if (!args.isEmpty()) {
			throw new PdslParseException("sequence_causal_mask() expects no arguments, got "
					+ args.size());
		}
		// The 4-D check waits until the scores shape is known, so a wrongly shaped input fails
		// when the layer is built, not when the call is parsed.
		return scoresShape -> {
			if (scoresShape.getDimensions() != 4) {
				throw new PdslParseException(
						"sequence_causal_mask() expects a [batch, heads, queries, keys] score"
								+ " shape, got " + scoresShape);
			}
			// Input and output shapes are the same because the causal mask is added element-wise
			// to the scores.
			return layer("causalMask", scoresShape, scoresShape,
					scores -> add(c(scores), causalLogitMask(scoresShape)));
		};
	}

	/** {@code key_mask(mask)} &rarr; {@code scores -> Block}. */
	private Function<TraversalPolicy, Block> keyMask(List<Object> args, PdslPrimitiveContext ctx) {
		requireArguments("key_mask", args, 1, "mask");
		// The mask is read as axis values tied to axis 3, the key axis of the scores.
		PdslAxisValues mask = ctx.toAxisValues("key_mask() mask", args.get(0), 3);

		return scoresShape -> {
			if (scoresShape.getDimensions() != 4) {
				throw new PdslParseException(
						"key_mask() expects a [batch, heads, queries, keys] score shape, got "
								+ scoresShape);
			}
			// Turns a keep/drop mask into additive logits: a mask value of 1 gives (1 - 1) * 1e9 =
			// 0 and leaves the score unchanged, while 0 gives (0 - 1) * 1e9 = -1e9, which swamps
			// the score at that key.
			CollectionProducer logitMask = mask.forInput(scoresShape)
					.add(-1.0)
					.multiply(1e9);
			// The per-key mask is broadcast along axis 3 so every batch, head and query row
			// receives the same key offsets.
			return layer("keyMask", scoresShape, scoresShape,
					scores -> add(c(scores), broadcast(scoresShape, 3, logitMask)));
		};
	}

	/** {@code rope_rotation(shape, freq_cis, position)} &rarr; {@code Block}. */
	private Block ropeRotation(List<Object> args, PdslPrimitiveContext ctx) {
		requireArguments("rope_rotation", args, 3, "shape, freq_cis, position");
		// The shape argument is cast without a type check, so a non-shape value fails here with a
		// ClassCastException instead of a PdslParseException.
		TraversalPolicy shape = (TraversalPolicy) args.get(0);
		CollectionProducer freqCis = ctx.toProducer(args.get(1), null,
				"rope_rotation() freq_cis");
		CollectionProducer position = ctx.toProducer(args.get(2), null,
				"rope_rotation() position");
		return ropeRotation(shape, freqCis, position);
	}

	/** {@code sequence_rope(inv_freq)} &rarr; {@code input-shape -> Block}. */
	private Function<TraversalPolicy, Block> sequenceRope(List<Object> args, PdslPrimitiveContext ctx) {
		requireArguments("sequence_rope", args, 1, "inv_freq");
		CollectionProducer frequencies = ctx.toProducer(args.get(0), null,
				"sequence_rope() inv_freq");
		TraversalPolicy frequencyShape = frequencies.getShape();
		if (frequencyShape.getDimensions() != 1 && frequencyShape.getDimensions() != 2) {
			throw new PdslParseException(
					"sequence_rope() expects one-dimensional inverse frequencies or a"
							+ " two-dimensional [seq_len, n] angle table, got " + frequencyShape);
		}
		// A 2-D argument is taken as a precomputed angle table, and a 1-D argument as inverse
		// frequencies from which angles are built per position.
		boolean table = frequencyShape.getDimensions() == 2;
		// Each frequency or table column rotates one pair of features, so 32 inverse frequencies
		// rotate 64 features, and a [128, 16] table rotates 32.
		int rotated = 2 * (table
				? frequencyShape.length(1)
				: frequencyShape.getTotalSize());

		return inputShape -> {
			if (inputShape.getDimensions() != 4) {
				throw new PdslParseException(
						"sequence_rope() expects a [batch, heads, seq_len, head_dim] input shape,"
								+ " got " + inputShape);
			}

			// Rotating more features than a row holds is rejected; fewer is allowed, which leaves
			// the trailing features of each head_dim row unrotated.
			if (rotated > inputShape.length(3)) {
				throw new PdslParseException("sequence_rope() rotates " + rotated
						+ " features per row but the rows of " + inputShape
						+ " hold " + inputShape.length(3));
			}
			// A table needs exactly one row per sequence position, so a [128, 16] table only fits
			// inputs whose seq_len, axis 2, is 128.
			if (table && frequencyShape.length(0) != inputShape.length(2)) {
				throw new PdslParseException("sequence_rope() angle table " + frequencyShape
						+ " does not hold one row per position of " + inputShape);
			}

			// The rotation is built against a shape made from the input's extents alone, and with
			// inverse frequencies its angle table is generated for plain.length(2) positions.
			TraversalPolicy plain = shape(inputShape.extent());
			return applyRotaryPositionEmbedding(plain,
					table ? frequencies : rotaryAngles(plain.length(2), frequencies));
		};
	}

	private Block mraRopeRotation(List<Object> args, PdslPrimitiveContext ctx) {
		// The types are checked before casting so that a wrong argument gives a PdslParseException
		// listing the arguments received.
		if (args.size() != 2
				|| !(args.get(0) instanceof TraversalPolicy)
				|| !(args.get(1) instanceof HeadGroupConfig[])) {
			throw new PdslParseException("mra_rope_rotation() expects 2 arguments"
					+ " (shape, head_groups), got " + args);
		}

		TraversalPolicy shape = (TraversalPolicy) args.get(0);
		// The last axis must hold 2, the two halves of each rotated pair, and the head size is
		// recovered as twice axis 1; for example [8, 32, 2] gives 8 heads of size 64.
		if (shape.getDimensions() != 3 || shape.length(2) != 2) {
			throw new PdslParseException("mra_rope_rotation() expects a"
					+ " [heads, head_size / 2, 2] shape, got " + shape);
		}

		HeadGroupConfig[] groups = (HeadGroupConfig[]) args.get(1);
		int[] headsInGroup = new int[groups.length];
		// Only each group's head count is copied out; the full group array is passed along as
		// well.
		for (int g = 0; g < groups.length; g++) {
			headsInGroup[g] = groups[g].headCount;
		}
		return mraRopeRotation(shape.length(0), shape.length(1) * 2,
				headsInGroup, groups);
	}

	private Function<TraversalPolicy, Block> splitHalfRope(List<Object> args, PdslPrimitiveContext ctx) {
		requireArguments("split_half_rope", args, 2, "heads, head_size");
		int heads = PdslPrimitiveContext.toInt(args.get(0));
		int headSize = PdslPrimitiveContext.toInt(args.get(1));

		return inputShape -> {
			// Only the total size is checked, so any layout holding heads * head_size values is
			// accepted; 8 heads of 64 need exactly 512 values.
			if (inputShape.getTotalSize() != heads * headSize) {
				throw new PdslParseException("split_half_rope() input " + inputShape
						+ " does not hold " + heads + " heads of " + headSize);
			}

			return reshapeToSplitHalfRope(heads * headSize, heads, headSize);
		};
	}

	private Block mergeHalfRope(List<Object> args, PdslPrimitiveContext ctx) {
		requireArguments("merge_half_rope", args, 2, "heads, head_size");
		int heads = PdslPrimitiveContext.toInt(args.get(0));
		int headSize = PdslPrimitiveContext.toInt(args.get(1));
		// Unlike split_half_rope this returns a Block at once, with no check against the shape
		// that reaches it.
		return reshapeFromSplitHalfRope(heads, headSize);
	}

	/**
	 * {@code rope_freqs(theta, head_size, seq_len)} &rarr; the rotary frequencies
	 * computed by {@link RotationFeatures#computeRopeFreqs}.
	 */
	private CollectionProducer ropeFreqs(List<Object> args, PdslPrimitiveContext ctx) {
		requireArguments("rope_freqs", args, 3, "theta, head_size, seq_len");
		// theta is converted as a double, while head_size and seq_len are converted as ints.
		return RotationFeatures.computeRopeFreqs(
				PdslPrimitiveContext.toDouble(args.get(0)),
				PdslPrimitiveContext.toInt(args.get(1)),
				PdslPrimitiveContext.toInt(args.get(2)));
	}
}
