package com.galbenia.audio.generative.ui;

import com.galbenia.audio.sculpting.MediaBrushMerge;
import com.galbenia.audio.ui.SharedStableAudio3Encoder;

import io.galbenia.lifecycle.Destroyable;
import io.galbenia.relation.Evaluable;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.function.DoubleConsumer;

import org.galbenia.CodeFeatures;
import org.galbenia.audio.data.WaveData;
import org.galbenia.collect.CollectionProducer;
import org.galbenia.collect.PackedCollection;
import org.galbenia.ml.StateDictionary;
import org.galbenia.ml.Tokenizer;
import org.galbenia.ml.audio.StableAudio3;
import org.galbenia.ml.tokenization.SentencePieceBPETokenizer;
import org.galbenia.persist.assets.AssetGroup;
import org.galbenia.studio.generate.AudioModel;
import org.galbenia.studio.ml.AudioComposer;

/**
 * The live generation state of a generative {@link org.galbenia.studio.generate.AudioModel}:
 * encodes source audio to Stable Audio 3 latents, blends them, and samples new
 * audio with {@link StableAudio3}.
 *
 * <p>Source audio is blended into a single latent start point by
 * {@link AudioComposer}; the output is generated from that latent for a
 * configurable number of {@link StableAudio3#setSteps(int) steps}, guided by
 * the text prompt. The source encoder is supplied by a
 * {@link SharedStableAudio3Encoder}.</p>
 */
public class StableAudio3Generator implements CodeFeatures, Destroyable {
	/** The longest clip Stable Audio 3 can render. */
	public static final double MAX_DURATION = 11.0;

	/** The Stable Audio 3 sampler. */
	private final StableAudio3 model;

	/** Shared Stable Audio 3 encoder used to encode source audio. */
	private final SharedStableAudio3Encoder sourceEncoder;

	/** Whether this generator created and must destroy the encoder. */
	private final boolean ownsEncoder;

	/** Blends source latents into a single interpolation target. */
	private final AudioComposer composer;

	/** The state dictionaries built from the model assets, for teardown. */
	private final StateDictionary[] ownedWeights;

	/** The composed blend-and-position function, built from the sources. */
	private Evaluable<PackedCollection> interpolationEvaluable;

	/** The length to generate, in seconds. */
	private double audioDurationSeconds = 10.0;

	/** Start-point strength: the fraction of the schedule re-noised from the source. */
	private double strength = 1.0;

	/** Per-step diffusion progress, in {@code [0, 1]}. */
	private DoubleConsumer progressMonitor;

	/**
	 * Builds the generator, reusing an existing tokenizer.
	 *
	 * @param dit the diffusion-transformer state
	 * @param conditioner the conditioner weights
	 * @param promptEncoder the prompt encoder weights
	 * @param sourceEncoder the shared Stable Audio 3 source encoder
	 * @param ownsEncoder whether this generator should destroy the encoder
	 * @param tokenizer the tokenizer
	 * @param steps the number of sampler steps per generation
	 * @param composerDim the model latent dimension for the source blend
	 * @param composerSeed the seed of the blend-weight network
	 */
	private StableAudio3Generator(StateDictionary dit,
								  StateDictionary conditioner,
								  StateDictionary promptEncoder,
								  SharedStableAudio3Encoder sourceEncoder,
								  boolean ownsEncoder,
								  Tokenizer tokenizer,
								  int steps, int composerDim, long composerSeed) {
		this.model = StableAudio3
				.small(dit, conditioner, promptEncoder, sourceEncoder.getWeights(), MAX_DURATION)
				.setSteps(steps);
		this.model.setTokenizer(tokenizer);
		// The encoder and the sampler must agree on clip length, or the encoded latents would not
		// fit the start-latent shape the model expects.
		if (sourceEncoder.getAudioLength() != this.model.getAudioLength()) {
			throw new IllegalStateException("Shared encoder clip length "
					+ sourceEncoder.getAudioLength()
					+ " does not match the model's " + this.model.getAudioLength());
		}

		this.sourceEncoder = sourceEncoder;
		this.ownsEncoder = ownsEncoder;
		this.composer = new AudioComposer(sourceEncoder, composerDim, composerSeed);
		// The normalized blend is fixed at construction for every generator built here.
		this.composer.setNormalizedBlend(true);
		// Only these three dictionaries are destroyed with the generator. The encoder's weights
		// are destroyed only when ownsEncoder is set.
		this.ownedWeights = new StateDictionary[] { dit, conditioner, promptEncoder };
	}

	/**
	 * Builds the generator, reusing an existing tokenizer.
	 *
	 * @param dit the diffusion-transformer state
	 * @param conditioner the conditioner weights
	 * @param promptEncoder the prompt encoder weights
	 * @param sourceEncoder the shared Stable Audio 3 source encoder
	 * @param tokenizer the tokenizer
	 * @param steps the number of sampler steps per generation
	 * @param composerDim the model latent dimension for the source blend
	 * @param composerSeed the seed of the blend-weight network
	 */
	public StableAudio3Generator(StateDictionary dit,
								 StateDictionary conditioner,
								 StateDictionary promptEncoder,
								 SharedStableAudio3Encoder sourceEncoder,
								 Tokenizer tokenizer,
								 int steps, int composerDim, long composerSeed) {
		// An encoder passed in by the caller is borrowed. The caller keeps responsibility for
		// destroying it.
		this(dit, conditioner, promptEncoder, sourceEncoder, false,
				tokenizer, steps, composerDim, composerSeed);
	}

	/**
	 * Builds the generator from its asset groups, constructing a tokenizer
	 * from the tokenizer asset group and borrowing the shared encoder.
	 */
	public StableAudio3Generator(AssetGroup dit, AssetGroup conditioner,
								 AssetGroup promptEncoder,
								 SharedStableAudio3Encoder sourceEncoder,
								 AssetGroup tokenizer) throws IOException {
		// These defaults are fixed: 8 sampler steps, a blend size of AudioModel.DIM and blend seed
		// 42. The tokenizer comes from the first file in its group and fails if the group has
		// none.
		this(new StateDictionary(dit.getAllAssets()),
				new StateDictionary(conditioner.getAllAssets()),
				new StateDictionary(promptEncoder.getAllAssets()),
				sourceEncoder,
				false,
				new SentencePieceBPETokenizer(tokenizer.files().findFirst().orElseThrow().getPath()),
				8, AudioModel.DIM, 42L);
	}

	/**
	 * Builds the generator and owns an encoder created from the supplied
	 * Stable Audio 3 encoder asset group.
	 */
	public StableAudio3Generator(AssetGroup dit, AssetGroup conditioner,
								 AssetGroup promptEncoder,
								 AssetGroup ae,
								 AssetGroup tokenizer) throws IOException {
		// This path creates its own encoder from the asset group, so the generator destroys that
		// encoder along with itself.
		this(new StateDictionary(dit.getAllAssets()),
				new StateDictionary(conditioner.getAllAssets()),
				new StateDictionary(promptEncoder.getAllAssets()),
				SharedStableAudio3Encoder.of(ae),
				true,
				new SentencePieceBPETokenizer(tokenizer.files().findFirst().orElseThrow().getPath()),
				8, AudioModel.DIM, 42L);
	}

	/** Seeds the blend-weight network. */
	public void setWeightSeed(long seed) {
		composer.setWeightSeed(seed);
	}

	/** Clears the source audio and any prepared interpolation. */
	public void clearSources() {
		composer.clearSources();
		// The cached interpolation was built for the old sources and has to be rebuilt.
		this.interpolationEvaluable = null;
	}

	/**
	 * Sets the clip length to generate. Affects subsequent generations.
	 *
	 * @param seconds the clip length
	 */
	public void setAudioDurationSeconds(double seconds) {
		this.audioDurationSeconds = seconds;
	}

	/** The clip length the model was set to generate, in seconds. */
	public double getAudioDuration() {
		return audioDurationSeconds;
	}

	/** Sets the start-point strength, in {@code [0, 1]}; higher departs further from the source. */
	public void setStrength(double strength) {
		if (strength < 0.0 || strength > 1.0) {
			// Strength is the share of the schedule re-noised. 0 keeps the source and 1 starts
			// fully from noise.
			throw new IllegalArgumentException("Strength must be between 0.0 and 1.0");
		}
		this.strength = strength;
	}

	/** The start-point strength currently set. */
	public double getStrength() { return strength; }

	/**
	 * Reports whether this generator is still using the supplied encoder.
	 *
	 * @param encoder the active source encoder
	 * @return {@code true} when source encoding can be reused
	 */
	public boolean encodesWith(SharedStableAudio3Encoder encoder) {
		// Encoders are compared by identity, not equality, so an equal but different encoder still
		// forces a rebuild.
		return sourceEncoder == encoder && !sourceEncoder.isDestroyed();
	}

	/** Sets the per-step diffusion progress monitor. */
	public void setProgressMonitor(DoubleConsumer progressMonitor) {
		this.progressMonitor = progressMonitor;
	}

	/** The per-step diffusion progress monitor. */
	public DoubleConsumer getProgressMonitor() { return progressMonitor; }

	/**
	 * Encodes audio to a latent with the shared source encoder.
	 *
	 * @param source the stored audio
	 * @return the encoded latent
	 */
	public PackedCollection encodeSource(WaveData source) {
		return sourceEncoder.encode(source);
	}

	/**
	 * Adds source audio to the blend.
	 *
	 * @param sources id-tagged latents
	 */
	public void addSources(List<MediaBrushMerge.Source> sources) {
		sources.forEach(source -> composer.addSource(cp(source.features())));
		// Any change to the sources invalidates the compiled interpolation, which is then rebuilt
		// lazily on the next interpolate call.
		this.interpolationEvaluable = null;
	}

	/**
	 * Adds source audio to the blend through a merge.
	 *
	 * @param sources id-tagged latents
	 * @param merge the merge to apply
	 */
	public void addSources(List<MediaBrushMerge.Source> sources, MediaBrushMerge merge) {
		merge.applyTo(composer, sources);
		this.interpolationEvaluable = null;
	}

	/** The merged blend position. */
	public PackedCollection mergedPosition(MediaBrushMerge merge) {
		return merge.position(composer);
	}

	/**
	 * Generates audio and saves it to {@code outputPath}.
	 */
	public void generateAudio(PackedCollection position, String prompt, long seed, String outputPath) {
		WaveData clip = generateAudio(position, prompt, seed);
		try {
			clip.save(new File(outputPath));
		} finally {
			clip.getData().destroy();
		}
	}

	/**
	 * Generates audio and returns it at 44100 Hz.
	 *
	 * @param position a point in the blend space, or {@code null} to generate
	 *                 from the prompt alone
	 * @param prompt the text prompt guiding the generation
	 * @param seed seeds the sampler noise
	 */
	public WaveData generateAudio(PackedCollection position, String prompt, long seed) {
		PackedCollection interpolated = null;
		// The encoder lease is held for the whole sampling run, including text-only runs. It is
		// released even if sampling throws.
		try (SharedStableAudio3Encoder.Lease lease = sourceEncoder.lease()) {
			CollectionProducer audio;
			if (position == null) {
				audio = model.generateFromText(seed, prompt, audioDurationSeconds);
			} else {
				interpolated = interpolate(position);
				// The flat interpolated latent is reshaped to batch 1 by the encoder latent size
				// by the model's latent length. Its element count must equal the product of those.
				PackedCollection startLatent = interpolated.reshape(1,
						sourceEncoder.getLatentDim(), model.getLatentLength());
				audio = model.generateFromText(seed, prompt, audioDurationSeconds,
						strength, startLatent);
			}
			return new WaveData(audio.evaluate(), 44100);
		} finally {
			// The start latent is freshly allocated on every call, so it is freed whether
			// generation succeeds or fails.
			if (interpolated != null) interpolated.destroy();
			// Reporting 1.0 here closes out step progress even when the sampler stops early or
			// throws.
			if (progressMonitor != null) progressMonitor.accept(1.0);
		}
	}

	/**
	 * Interpolates the position to a start latent.
	 *
	 * @param position position in the blend space
	 * @return the (destroyable) start latent
	 */
	private PackedCollection interpolate(PackedCollection position) {
		if (this.interpolationEvaluable == null) {
			// The interpolation is compiled once against the shape of the first position and
			// reused until the sources change. Later positions must have that same shape.
			this.interpolationEvaluable = composer.getInterpolatedLatent(v(position.getShape(), 0)).get();
		}
		return this.interpolationEvaluable.evaluate(position);
	}

	@Override
	public void destroy() {
		model.destroy();
		composer.clearSources();
		for (StateDictionary weight : ownedWeights) {
			if (weight != null) {
				weight.destroy();
			}
		}
		if (ownsEncoder) {
			sourceEncoder.destroy();
		}
	}
}
