/*
 * Encodes captions with the CLAP-2 text tower. Text is tokenized, and the ids are checked and
 * written into one batch-1 buffer of maxTextLength positions, padded with PAD_TOKEN, together with
 * a matching key mask. The buffers tokenIds, promptMask and promptLength are allocated once and
 * reused by every call. The built graph reads promptMask directly, so every encode path updates
 * the mask before calling forward. The model and the small reset, copy and mask kernels are built
 * on first use and cached; destroy releases the model and the buffers.
 */
package org.galbenia.ml.clap;

import io.galbenia.collect.TraversalPolicy;
import io.galbenia.lifecycle.Destroyable;

import java.util.HashMap;
import java.util.Map;

import org.galbenia.collect.CollectionProducer;
import org.galbenia.collect.PackedCollection;
import org.galbenia.dsl.PdslLoader;
import org.galbenia.ml.AttentionFeatures;
import org.galbenia.ml.StateDictionary;
import org.galbenia.model.Block;
import org.galbenia.model.CompiledModel;
import org.galbenia.model.Model;

/**
 * The CLAP-2 text encoder, compiled as a graph.
 *
 * <p>{@link #block()} builds the text tower from the PDSL description as a
 * {@link Block}, and {@link #encode} runs it over a caption's token ids,
 * padded to the compiled length, with a key mask covering the live
 * positions.</p>
 */
public class Clap2TextEncoder implements AttentionFeatures, Destroyable {

	/**
	 * Classpath resource holding the PDSL description that block() parses.
	 */
	private static final String ASSET = "/pdsl/clap2.pdsl";

	/** The run's batch size. */
	private static final int BATCH = 1;

	private final Clap2Config config;
	private final StateDictionary weights;
	private final Clap2Tokenizer tokenizer;

	/**
	 * The model input, batch by maxTextLength. Every encode path overwrites all of it before
	 * forwarding.
	 */
	private final PackedCollection tokenIds;

	/**
	 * Non-zero where a key may be attended, materialized as a tensor so the
	 * compiled graph reads it as an input buffer.
	 */
	private final PackedCollection promptMask;

	/**
	 * The caption's actual length, from which {@link #promptMaskUpdate}
	 * computes the mask.
	 */
	private final PackedCollection promptLength;

	/** The kernel computing {@link #promptMask} from {@link #promptLength}. */
	private Runnable promptMaskUpdate;

	/**
	 * Tokenized captions staged for the copy kernels below, keyed by token
	 * count, so that a kernel can read the ids.
	 */
	private final Map<Integer, PackedCollection> captionInputs;

	/**
	 * The kernels copying a caption's ids into {@link #tokenIds} and padding
	 * the rest, compiled lazily per length.
	 */
	private final Map<Integer, Runnable> captionCopies;

	/** A single token id is filled into this before a fixed-offset write. */
	private final PackedCollection tokenValue;

	/** Compiled lazily on the first forward. */
	private CompiledModel compiled;

	/**
	 * Builds an encoder without a tokenizer, which accepts only token ids.
	 */
	public Clap2TextEncoder(Clap2Config config, StateDictionary weights) {
		this(config, weights, null);
	}

	/**
	 * Builds the encoder.
	 *
	 * @param tokenizer  The tokenizer, or {@code null} when only token ids
	 *                   are supplied
	 */
	public Clap2TextEncoder(Clap2Config config, StateDictionary weights,
							Clap2Tokenizer tokenizer) {
		this.config = config;
		this.weights = weights;
		this.tokenizer = tokenizer;

		tokenIds = new PackedCollection(shape(BATCH, config.getMaxTextLength()));
		promptMask = new PackedCollection(shape(BATCH, config.getMaxTextLength()));
		promptLength = new PackedCollection(shape(BATCH));

		// Both buffers start zeroed, so they hold defined values before the first caption is
		// loaded.
		tokenIds.clear();
		promptMask.clear();

		captionInputs = new HashMap<>();
		captionCopies = new HashMap<>();
		tokenValue = new PackedCollection(shape(1));
	}

	/**
	 * There is one staging buffer per token count, created on first request and reused, because
	 * each copy kernel is built against that exact buffer.
	 */
	private PackedCollection captionInput(int count) {
		return captionInputs.computeIfAbsent(count,
				n -> new PackedCollection(shape(n)));
	}

	public Clap2Config getConfig() { return config; }

	/** The tokenizer, or {@code null} when only token ids are supplied. */
	public Clap2Tokenizer getTokenizer() { return tokenizer; }

	/**
	 * The caption as token ids.
	 *
	 * @throws IllegalStateException if the encoder has no tokenizer
	 * @throws IllegalArgumentException if the caption exceeds the length the
	 *         tower was compiled for
	 */
	public int[] tokenize(String caption) {
		if (tokenizer == null)
			throw new IllegalStateException("A caption given as text requires a tokenizer; " +
					"load the model with the exported rank file, or encode the caption's token ids");

		int[] ids = tokenizer.encodeCaption(caption);
		// This compiled-length check is separate from the tokenizer's own CONTEXT_LENGTH limit, so
		// whichever of the two is smaller decides.
		if (ids.length > config.getMaxTextLength())
			throw new IllegalArgumentException("Caption \"" + caption + "\" is " + ids.length +
					" tokens, more than the " + config.getMaxTextLength() +
					" the text tower is compiled for; load the model with a longer text length");

		return ids;
	}

	/** The caption's embedding, tokenized first. */
	public PackedCollection encode(String caption) {
		return encode(tokenize(caption));
	}

	/**
	 * The caption's embedding from an already-tokenized sequence; every
	 * position past the caption is padding.
	 */
	public PackedCollection encode(PackedCollection tokens) {
		return forward(loadCaption(tokens));
	}

	/** The caption's embedding from token ids, written into the buffer one by one. */
	public PackedCollection encode(int[] tokens) {
		int length = config.getMaxTextLength();
		// An empty or over-long sequence is rejected. Each id is also checked against the
		// vocabulary before anything is written, so a bad id leaves the buffers as they were.
		if (tokens.length == 0 || tokens.length > length)
			throw new IllegalArgumentException("Caption of " + tokens.length +
					" tokens must hold at least one and at most the compiled length " + length);

		for (int i = 0; i < tokens.length; i++) {
			if (tokens[i] < 0 || tokens[i] >= config.getVocabularySize())
				throw new IllegalArgumentException("Token id " + tokens[i] + " at position " + i +
						" is outside the vocabulary [0, " + config.getVocabularySize() + ")");
		}

		// Pad everywhere, then fill the live positions
		if (tokenReset == null)
			tokenReset = a("clap2TokenReset", p(tokenIds),
					c(Clap2Config.PAD_TOKEN).repeat(BATCH * length).reshape(shape(BATCH, length))).get();
		// The reset kernel writes PAD_TOKEN into every position, so ids from a longer earlier
		// caption never survive. After an 8-token caption, a 3-token one leaves positions 3 to 7
		// as padding.
		tokenReset.run();

		// The live ids are written one at a time from the host rather than by a kernel.
		for (int i = 0; i < tokens.length; i++)
			loadToken(i, tokens[i]);

		updatePromptMask(tokens.length);

		return forward(tokenIds);
	}

	/**
	 * The id is first placed in the one-element tokenValue, then copied to the given offset of
	 * tokenIds.
	 */
	private void loadToken(int position, int id) {
		tokenValue.fill(new double[] { id });
		tokenIds.setFrom(position, tokenValue, 0, 1);
	}

	private PackedCollection forward(PackedCollection ids) {
		// The model is compiled once, with input shape batch by maxTextLength. Later calls reuse
		// it, reading whatever tokenIds and promptMask hold at that moment.
		if (compiled == null) {
			Model model = new Model(shape(BATCH, config.getMaxTextLength()));
			model.add(block());
			compiled = model.compile(false);
		}
		return compiled.forward(ids);
	}

	/** The kernel that resets the token buffer to the padding id, built lazily. */
	private Runnable tokenReset;

	private PackedCollection loadCaption(PackedCollection tokens) {
		int length = config.getMaxTextLength();
		int count = tokens.getShape().getTotalSize();
		if (count > length)
			throw new IllegalArgumentException("Caption of " + count +
					" tokens exceeds the compiled length " + length);

		// Positions below the caption's length take its ids, the rest the padding id
		captionCopies.computeIfAbsent(count, n -> {
			// For position p, the kernel gathers captionInput[min(p, n - 1)] and keeps it when n >
			// p; otherwise it writes PAD_TOKEN. The min keeps the gather index inside the
			// n-element input. With n = 3 and length 8, positions 0 to 2 take the caption's ids,
			// while positions 3 to 7 read index 2 but write padding.
			CollectionProducer position = integers(0, length);
			CollectionProducer gathered = c(shape(length),
					p(captionInput(n)),
					min(position, c(n - 1.0)));
			return a("clap2TokenIds", p(tokenIds),
					greaterThan(c(n), position, gathered, c(Clap2Config.PAD_TOKEN))
							.reshape(shape(BATCH, length))).get();
		});

		// The new ids go into the staging buffer that the cached kernel reads, and the kernel then
		// rewrites all of tokenIds.
		captionInput(count).setFrom(0, tokens);
		captionCopies.get(count).run();
		updatePromptMask(count);
		return tokenIds;
	}

	/** Submits the mask kernel for a caption of the given length, building it on first use. */
	private void updatePromptMask(int count) {
		int length = config.getMaxTextLength();
		// The count is written into promptLength before the kernel runs, because the kernel reads
		// it as an input. This is why a single kernel, built once, serves every caption length.
		promptLength.fill(new int[] { count });
		if (promptMaskUpdate == null) {
			// A position is live when its index is below the caption's length
			TraversalPolicy maskShape = shape(BATCH, length);
			// With length 8 and count 3, comparing positions 0 to 7 against 3 gives a mask of 1,
			// 1, 1, 0, 0, 0, 0, 0.
			CollectionProducer limit = cp(promptLength).repeat(BATCH * length).reshape(maskShape);
			promptMaskUpdate = a("clap2PromptMask", p(promptMask),
					lessThan(integers(0, length).reshape(maskShape), limit)).get();
		}
		promptMaskUpdate.run();
	}

	/**
	 * The text tower over the whole compiled sequence, key-masked by
	 * {@link #promptMask}.
	 */
	public Block block() {
		int length = config.getMaxTextLength();

		Map<String, Object> arguments = config.toTextPdslSettings();
		arguments.put("batch", BATCH);
		arguments.put("weights", weights);
		// The rotary frequencies are computed from the text head width and ROPE_THETA.
		arguments.put("inv_freq", computeInvFreq(config.getTextHeadDim(), Clap2Config.ROPE_THETA));
		// The padding mask marks every position valid, so the caption length is enforced only
		// through key_mask. key_mask reads the promptMask buffer itself, so later mask updates
		// reach the compiled graph.
		arguments.put("padding_mask", everyPositionValid(BATCH, length));
		arguments.put("key_mask", cp(promptMask));

		PdslLoader loader = new PdslLoader();
		return loader.buildLayer(loader.parseResource(ASSET), "clap2_text_tower",
				shape(BATCH, length), arguments);
	}

	@Override
	public void destroy() {
		if (compiled != null) compiled.destroy();
		tokenIds.destroy();
		promptMask.destroy();
		promptLength.destroy();
		tokenValue.destroy();
		// The staging buffers are destroyed, while the cached kernels are only dropped from their
		// map.
		captionInputs.values().forEach(PackedCollection::destroy);
		captionInputs.clear();
		captionCopies.clear();
	}
}
