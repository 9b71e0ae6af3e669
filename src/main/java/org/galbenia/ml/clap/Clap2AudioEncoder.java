/*
 * Turns a mono waveform into an embedding by chaining a front end with a transformer block loaded
 * from a PDSL resource. The front end reflect-pads the audio, computes log mel frames and fills
 * frames past the valid length with the minimum valid value. It then lays them out as 256-value
 * patch rows behind a flagged register token. encode compiles one model per distinct sample count,
 * with every sample valid. encodeClip instead keeps one window-sized model whose clip length and
 * masks are bound buffers, rewritten before each window's forward, and averages the window
 * embeddings.
 */
package org.galbenia.ml.clap;

import io.galbenia.collect.TraversalPolicy;
import io.galbenia.lifecycle.Destroyable;
import io.galbenia.relation.Producer;

import java.util.HashMap;
import java.util.Map;

import org.galbenia.collect.CollectionProducer;
import org.galbenia.collect.PackedCollection;
import org.galbenia.dsl.PdslLoader;
import org.galbenia.hardware.OperationList;
import org.galbenia.ml.AttentionFeatures;
import org.galbenia.ml.MeanDirection;
import org.galbenia.ml.StateDictionary;
import org.galbenia.model.Block;
import org.galbenia.model.CompiledModel;
import org.galbenia.model.Model;
import org.galbenia.time.TemporalFeatures;

/**
 * The CLAP 2 audio tower: a front end turning a waveform into a register token
 * followed by mel spectrogram patches, and the transformer layer described in
 * {@code /pdsl/clap2.pdsl}, compiled together into one forward from a waveform to
 * an embedding.
 *
 * <p>Clips longer than one window are encoded window by window by
 * {@link #encodeClip}, whose window embeddings are averaged into one direction.</p>
 */
public class Clap2AudioEncoder implements AttentionFeatures, TemporalFeatures, Destroyable {
	private static final String ASSET = "/pdsl/clap2.pdsl";
	private static final int BATCH = 1;

	private final Clap2Config config;
	private final StateDictionary weights;
	/**
	 * One compiled model per exact sample count seen by encode; entries stay until destroy.
	 */
	private final Map<Integer, CompiledModel> compiled;
	/**
	 * Valid sample count of the current window. The window model and the mask operation read it
	 * through cp, so writing it changes their next run without recompiling.
	 */
	private final PackedCollection clipLength;

	/**
	 * These window fields are created together on the first encodeClip call and reused after that.
	 */
	private PackedCollection windowInput;
	private CompiledModel windowModel;
	private MeanDirection clipEmbedding;
	private PackedCollection windowKeyMask;
	private PackedCollection windowPoolMask;
	private Runnable maskUpdate;

	/**
	 * @param config Resolved CLAP 2 configuration
	 * @param weights CLAP parameters
	 */
	public Clap2AudioEncoder(Clap2Config config, StateDictionary weights) {
		this.config = config;
		this.weights = weights;
		this.compiled = new HashMap<>();
		this.clipLength = new PackedCollection(shape(1));
	}

	/** Returns the resolved configuration. */
	public Clap2Config getConfig() { return config; }

	/**
	 * Encodes one waveform to an embedding, compiling a model for its length on
	 * first sight and reusing it for later waveforms of the same length.
	 *
	 * @param waveform a mono waveform
	 * @return the embedding
	 */
	public PackedCollection encode(PackedCollection waveform) {
		int samples = waveform.getShape().getTotalSize();
		// Each new length compiles its own model with the length, key mask and pool mask fixed as
		// constants, so that model serves only waveforms of exactly that sample count.
		CompiledModel model = compiled.computeIfAbsent(samples,
				n -> {
					int length = Clap2Config.timePatches(n);
					return compile(n, c(n), keyMask(length, c(length)), poolMask(length, c(length)));
				});
		return model.forward(waveform.reshape(shape(samples)));
	}

	/**
	 * Encodes a clip of any length of at least 1024 samples to one embedding.
	 *
	 * <p>The clip is split into windows of {@code config.getWindowSamples()} samples,
	 * the last one possibly shorter and measured by {@link #clipLength}. Each window
	 * is encoded by one reused model and the window embeddings are averaged into one
	 * direction by {@link MeanDirection#direction()}.</p>
	 *
	 * <p>The window model, input, masks and accumulator are reused between calls, so
	 * the returned buffer belongs to this encoder.</p>
	 *
	 * @param waveform a mono waveform of at least 1024 samples
	 * @return the clip embedding
	 */
	public PackedCollection encodeClip(PackedCollection waveform) {
		int samples = waveform.getShape().getTotalSize();
		// The lower bound matches the 1024 passed to logMelFrames in patches.
		if (samples < 1024) {
			throw new IllegalArgumentException("A clip of " + samples
					+ " samples is shorter than the 1024"
					+ " samples of one analysis window");
		}

		int window = config.getWindowSamples();
		// Ceiling division: with a 320000-sample window, 650000 samples give 3 windows, whose tail
		// of 10000 samples is kept. 640500 samples also give 3, but the 500-sample tail is under
		// 1024, so only 2 windows are encoded.
		int windows = (samples + window - 1) / window;
		if (windows > 1 && samples - (windows - 1) * window < 1024) {
			// A tail too short for one analysis window is left out.
			windows--;
		}

		// Built once, from the configured window size, so every later clip reuses this model
		// whatever its length.
		if (windowModel == null) {
			int length = Clap2Config.timePatches(window);

			// The mask is a bound input rather than a build time constant, so the
			// one model serves every window including the shorter tail.
			TraversalPolicy rowShape = shape(BATCH, Clap2Config.audioSequenceLength(length));
			windowInput = new PackedCollection(shape(window));
			windowKeyMask = new PackedCollection(rowShape);
			windowPoolMask = new PackedCollection(rowShape);
			OperationList maskOps = new OperationList("clap2WindowMasks");
			maskOps.add(a("clap2WindowKeyMask", p(windowKeyMask), keyMask(length,
					validTimePatches(cp(clipLength)))));
			maskOps.add(a("clap2WindowPoolMask", p(windowPoolMask), poolMask(length,
					validTimePatches(cp(clipLength)))));
			// maskUpdate recomputes both masks from clipLength into the buffers the window model
			// reads.
			maskUpdate = maskOps.get();
			windowModel = compile(window, cp(clipLength), cp(windowKeyMask), cp(windowPoolMask));
			clipEmbedding = new MeanDirection(config.getEmbedDim());
		}

		clipEmbedding.clear();
		for (int w = 0; w < windows; w++) {
			int begin = w * window;
			// Only the last window can be shorter. windowInput samples past length are not
			// rewritten and keep the previous window's values, with clipLength bounding what the
			// front end and masks treat as valid.
			int length = Math.min(window, samples - begin);
			windowInput.setFrom(0, waveform, begin, length);
			// clipLength must be written before maskUpdate runs, and both before forward, or this
			// window would be masked with the previous window's length.
			clipLength.fill(length);
			maskUpdate.run();
			clipEmbedding.add(windowModel.forward(windowInput));
		}

		return clipEmbedding.direction();
	}

	/**
	 * Builds the deferred front end for a waveform whose whole length is valid.
	 *
	 * @param waveform a mono waveform
	 * @return {@code [1, 1 + timePatches * 8, 257]}
	 */
	public CollectionProducer patches(Producer<PackedCollection> waveform) {
		return patches(waveform, c((double) shape(waveform).getTotalSize()));
	}

	/**
	 * Builds the deferred front end: the reflect pad, the log mel frames, frames past
	 * {@code clipLength} replaced by the minimum of the valid ones, and the result
	 * laid out as patch rows behind a leading register token.
	 */
	public CollectionProducer patches(Producer<PackedCollection> waveform,
			Producer<PackedCollection> clipLength) {
		int samples = shape(waveform).getTotalSize();
		int frames = Clap2Config.frames(samples);
		int patches = Clap2Config.timePatches(samples);
		// The mel frames are padded up to whole 16-frame time patches: 1001 frames in 63 patches
		// give pad = 1008 - 1001 = 7.
		int pad = patches * 16 - frames;
		int size = patches * 8;
		int width = frames * 128;
		CollectionProducer framed = reflectPad(waveform, 512, clipLength);
		CollectionProducer mel = logMelFrames(1024, 320, 32000, 128, 50.0, 16000.0,
				framed, frames).reshape(shape(width));
		// Gives each flattened mel value its frame index, i / 128, to compare against the valid
		// frame count.
		CollectionProducer frame = floor(integers(0, width)
				.divide(c((double) 128)));
		CollectionProducer valid = validFrames(clipLength)
				.repeat(width).reshape(shape(width));
		// Invalid positions become Double.MAX_VALUE, so the minimum over all width values is the
		// minimum over valid frames only; that value is floor.
		CollectionProducer floor = greaterThan(valid, frame, mel, c(Double.MAX_VALUE))
				.reshape(shape(1, width)).min(1).reshape(shape(1));
		// Frames at or past the valid count are replaced by floor, and the padded frames below get
		// the same value.
		mel = greaterThan(valid, frame, mel, floor.repeat(width)
				.reshape(shape(width))).reshape(shape(frames, 128));

		if (pad > 0) {
			mel = concat(0, mel, floor.repeat(pad * 128).reshape(shape(pad, 128)));
		}

		// Viewing mel as [patches, 16 frames, 8 bands, 16 bins] and permuting gives [8 bands,
		// patches, 16 bins, 16 frames]. Each row is then one 16x16 patch, ordered band first: 2
		// time patches give 16 rows.
		CollectionProducer grid = mel.reshape(shape(patches, 16, 8, 16))
				.permute(2, 0, 3, 1).reshape(shape(size, 256));

		// Patch rows get a 257th column of 0, while the prepended register row is zeros with 1 in
		// that column, so the output is [1, 1 + size, 257].
		CollectionProducer rows = concat(1, grid, zeros(shape(size, 1)));
		double[] kind = new double[257];
		kind[256] = 1.0;
		return concat(0, c(shape(1, 257), kind), rows)
				.reshape(shape(1, 1 + size, 257));
	}

	/** Counts the frames covered by the clip length. */
	protected CollectionProducer validFrames(Producer<PackedCollection> clipLength) {
		// The frame count is floor(length / 320) + 1: 320000 samples give 1001 frames, and 0
		// samples give 1.
		return floor(c(clipLength).reshape(shape(1))
				.divide(c(320.0)))
				.add(c(1.0));
	}

	/** Converts the valid frames into the number of valid time patches. */
	protected CollectionProducer validTimePatches(Producer<PackedCollection> clipLength) {
		// Rounds frames up to whole 16-frame patches: 1001 frames give floor(1016 / 16) = 63.
		// Since validFrames is at least 1 for a non-negative length, this is at least 1.
		return floor(validFrames(clipLength).add(c(15.0))
				.divide(c(16.0)));
	}

	/**
	 * Builds the key mask marking the tokens whose time patch lies within
	 * {@code validTimePatches}; the leading register token is always valid.
	 */
	public CollectionProducer keyMask(int timePatches, Producer<PackedCollection> validTimePatches) {
		int tokens = Clap2Config.audioSequenceLength(timePatches);
		// Token t > 0 sits at row t - 1 = band * timePatches + patch, so (t - 1) mod timePatches
		// recovers its time patch. The register token is clamped to patch 0, which is valid
		// whenever at least one patch is.
		CollectionProducer patch = mod(max(integers(0, tokens).subtract(c(1.0)), c(0.0)),
				c((double) timePatches));
		CollectionProducer valid = c(validTimePatches).reshape(shape(1))
				.repeat(tokens).reshape(shape(tokens));
		// Yields 1 for tokens whose time patch is below the valid count and 0 otherwise.
		return lessThan(patch, valid).reshape(shape(BATCH, tokens));
	}

	/**
	 * Builds the pooling mask: the key mask with the leading register token excluded.
	 */
	public CollectionProducer poolMask(int timePatches, Producer<PackedCollection> validTimePatches) {
		int tokens = Clap2Config.audioSequenceLength(timePatches);
		// Tokens with index above 0.5 keep their key mask value, while token 0, the register, is
		// forced to 0 so pooling leaves it out.
		CollectionProducer clap = greaterThan(integers(0, tokens), c(0.5),
				keyMask(timePatches, validTimePatches).reshape(shape(tokens)), c(0.0));
		return clap.reshape(shape(BATCH, tokens));
	}

	/**
	 * Builds the axial 2D rotation angles for a grid of {@code timePatches} patch
	 * columns; the leading register token gets zero angles.
	 */
	public CollectionProducer axialAngles(int timePatches) {
		int headDim = config.getAudioHeadDim();
		// Half the head dimension is split again: the first dim entries rotate by band (height)
		// and the rest by time patch (width). A head dimension of 64 would give halfDim 32 and dim
		// 16.
		int halfDim = headDim / 2;
		int dim = halfDim / 2;
		int sequence = Clap2Config.audioSequenceLength(timePatches);

		CollectionProducer index = integers(0, sequence * halfDim);
		CollectionProducer position = floor(index.divide(c((double) halfDim)));
		CollectionProducer dimIndex = mod(index, c((double) halfDim));

		// Reverses the row layout from patches, band * timePatches + time patch, into height and
		// width indices.
		CollectionProducer patchIndex = position.subtract(c(1.0));
		CollectionProducer heightIndex = floor(patchIndex.divide(c((double) timePatches)));
		CollectionProducer widthIndex = patchIndex
				.subtract(heightIndex.multiply(c((double) timePatches)));

		CollectionProducer isHeight = greaterThan(c((double) dim), dimIndex,
				heightIndex, widthIndex);
		// Frequencies follow 10000^(-k / dim) with k = dimIndex mod dim, so the height and width
		// halves reuse the same frequencies.
		CollectionProducer invFreq = exp(mod(dimIndex, c((double) dim))
				.multiply(c(-Math.log(10000.0) / dim)));
		// Zeroes every angle of token 0, whose patchIndex of -1 would otherwise give negative
		// indices.
		CollectionProducer active = greaterThan(position, c(0.5), c(1.0), c(0.0));

		return isHeight.multiply(invFreq).multiply(active)
				.reshape(shape(sequence, halfDim));
	}

	/**
	 * Builds the front end block for a waveform of {@code samples} samples, all of
	 * them valid.
	 */
	public Block frontEnd(int samples) {
		return frontEnd(samples, c((double) samples));
	}

	/** Builds the front end block with a symbolic clip length. */
	public Block frontEnd(int samples, Producer<PackedCollection> clipLength) {
		int sequence = Clap2Config.audioSequenceLength(Clap2Config.timePatches(samples));
		return layer("clap2FrontEnd", shape(samples),
				shape(BATCH, sequence, 257), input -> patches(input, clipLength));
	}

	/**
	 * Builds the audio tower layer for a grid of {@code timePatches} time patches,
	 * with every time patch valid.
	 */
	public Block block(int timePatches) {
		return block(timePatches, keyMask(timePatches, c(timePatches)),
				poolMask(timePatches, c(timePatches)));
	}

	/**
	 * @param timePatches the clip's time patch count, the patch grid width
	 * @param keyMask key mask with shape {@code [1, sequence]}
	 * @param poolMask pooling mask with shape {@code [1, sequence]}
	 */
	public Block block(int timePatches, Producer<PackedCollection> keyMask, Producer<PackedCollection> poolMask) {
		int sequenceLength = Clap2Config.audioSequenceLength(timePatches);

		Map<String, Object> common = config.toAudioPdslSettings();
		common.put("batch", BATCH);
		common.put("seq_len", sequenceLength);
		common.put("weights", weights);
		common.put("angles", axialAngles(timePatches));
		// The padding mask is fixed to all valid; per-window validity travels in key_mask and
		// pool_mask instead.
		common.put("padding_mask", everyPositionValid(BATCH, sequenceLength));
		common.put("key_mask", keyMask);
		common.put("pool_mask", poolMask);
		TraversalPolicy inputShape = shape(BATCH, sequenceLength, 257);

		PdslLoader loader = new PdslLoader();
		return loader.buildLayer(loader.parseResource(ASSET),
				"clap2_audio_tower", inputShape, common);
	}

	/**
	 * @param keyMask key mask with shape {@code [1, sequence]}
	 * @param poolMask pooling mask with shape {@code [1, sequence]}
	 */
	private CompiledModel compile(int samples, Producer<PackedCollection> clipLength,
			Producer<PackedCollection> keyMask, Producer<PackedCollection> poolMask) {
		Model model = new Model(shape(samples));
		model.add(frontEnd(samples, clipLength));
		// The block uses the same timePatches as the front end, so its sequence length matches the
		// [1, sequence, 257] rows the front end emits.
		model.add(block(Clap2Config.timePatches(samples), keyMask, poolMask));
		return model.compile(false);
	}

	/** Destroys every compiled model and the buffers they read. */
	@Override
	public void destroy() {
		compiled.values().forEach(CompiledModel::destroy);
		compiled.clear();

		// The window fields exist only after encodeClip has run once, so they are released only
		// then; clipLength is made in the constructor and is always released.
		if (windowModel != null) {
			windowModel.destroy();
			windowInput.destroy();
			clipEmbedding.destroy();
			windowKeyMask.destroy();
			windowPoolMask.destroy();
			windowModel = null;
		}

		clipLength.destroy();
	}

}
