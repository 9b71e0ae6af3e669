/*
 * Wraps a StableAudio3 model with an AudioComposer that blends encoded source clips into a start
 * latent. Callers configure loop, duration and strength, register sources (which discards the
 * cached interpolation), then call generateAudio. It picks a conditioning length, generates from
 * text alone or from the interpolated position, cuts to the requested length with an optional fade
 * and limits the peak. destroy frees the model, the weight stores and, only when owned, the
 * encoder.
 */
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
import org.galbenia.collect.CollectionFeatures;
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
 * Generates audio with {@link StableAudio3}, conditioned on text and optionally steered by a
 * source-audio position (see {@link AudioComposer}).
 *
 * <p>
 * Kept independent of any UI concerns: source clips are registered and blended through an
 * {@link AudioComposer}, which produces the interpolated latent the generation starts from.
 * </p>
 */
public class StableAudio3Generator implements CodeFeatures, Destroyable {
	/**
	 * Upper bound on a conditioned clip, in seconds.
	 */
	public static final double MAX_DURATION = 11.0;

	/**
	 * Upper bound on a loop's length, in seconds.
	 */
	public static final double MAX_LOOP_DURATION = 8.0;

	/**
	 * Conditioning length floor for a one shot: shorter durations are
	 * conditioned at 4s and cut to the requested duration afterwards.
	 */
	public static final double MIN_ONE_SHOT_CONDITIONED_DURATION = 4.0;

	/**
	 * Length of the fade applied to a cut one shot, in seconds, so the cut
	 * does not end in a click.
	 */
	public static final double ONE_SHOT_CUT_FADE = 0.02;

	/** -1dBFS as a linear level. See {@link #limitPeak}. */
	public static final double PEAK_CEILING = Math.pow(10.0, -0.05);

	private final StableAudio3 model;
	private final SharedStableAudio3Encoder sourceEncoder;
	/**
	 * True only for the constructor that builds its own encoder from assets.
	 */
	private final boolean ownsEncoder;

	private final AudioComposer composer;
	/**
	 * Weight stores this generator created and frees in destroy.
	 */
	private final StateDictionary[] ownedWeights;
	/**
	 * Compiled interpolation over the current sources; reset whenever sources change so it is
	 * rebuilt on next use.
	 */
	private Evaluable<PackedCollection> interpolationEvaluable;

	/**
	 * Requested output length; the conditioned length may differ, see conditionedDuration.
	 */
	private double audioDurationSeconds = 10.0;
	private double strength = 1.0;
	private boolean loop;
	private DoubleConsumer progressMonitor;

	private StableAudio3Generator(StateDictionary dit, StateDictionary conditioner, StateDictionary promptEncoder,
								  SharedStableAudio3Encoder sourceEncoder,
								  boolean ownsEncoder, Tokenizer tokenizer,
								  int steps, int composerDim, long composerSeed) {
		this.model = StableAudio3.small(dit, conditioner, promptEncoder, sourceEncoder.getWeights(),
						MAX_DURATION)
				.setSteps(steps);
		model.setTokenizer(tokenizer);

		// The encoder's clip length and the model's must agree, because source latents are
		// reshaped to the model's latent length.
		if (sourceEncoder.getAudioLength() != model.getAudioLength()) {
			throw new IllegalStateException("Shared encoder clip length " + sourceEncoder.getAudioLength()
					+ " does not match the model's " + model.getAudioLength());
		}

		this.sourceEncoder = sourceEncoder;
		this.ownsEncoder = ownsEncoder;

		this.composer = new AudioComposer(sourceEncoder, composerDim, composerSeed);
		composer.setNormalizedBlend(true);

		this.ownedWeights = new StateDictionary[] { dit, conditioner, promptEncoder };
	}

	/**
	 * Creates a generator over the given stores. The source encoder is not
	 * owned by this generator and is not destroyed with it.
	 *
	 * @param composerDim The output feature dimension of the composer's projection.
	 * @param composerSeed Seed used to create the composer's projection.
	 */
	public StableAudio3Generator(StateDictionary dit, StateDictionary conditioner, StateDictionary promptEncoder,
								 SharedStableAudio3Encoder sourceEncoder,
								 Tokenizer tokenizer, int steps, int composerDim, long composerSeed) {
		this(dit, conditioner, promptEncoder, sourceEncoder, false, tokenizer, steps, composerDim, composerSeed);
	}

	/**
	 * Creates a generator over the given asset stores.
	 *
	 * <p>The audio encoder is supplied as an existing {@link SharedStableAudio3Encoder} so the
	 * same instance can also serve other users. Ownership of the encoder is left to the caller,
	 * and destroying this generator does not free its weights.</p>
	 */
	public StableAudio3Generator(AssetGroup dit, AssetGroup conditioner, AssetGroup promptEncoder,
								 SharedStableAudio3Encoder sourceEncoder,
								 AssetGroup tokenizer) throws IOException {
		// Uses the first file of the tokenizer group; an empty group makes orElseThrow fail.
		this(new StateDictionary(dit.getAllAssets()),
				new StateDictionary(conditioner.getAllAssets()),
				new StateDictionary(promptEncoder.getAllAssets()),
				sourceEncoder,
				new SentencePieceBPETokenizer(tokenizer.files().findFirst()
								.orElseThrow().getPath()),
				8, AudioModel.DIM, 42);
	}

	/**
	 * Creates a generator which builds and owns its own audio encoder from
	 * encoder assets, destroying it along with this generator.
	 */
	public StableAudio3Generator(AssetGroup dit, AssetGroup conditioner, AssetGroup promptEncoder,
								 AssetGroup ae, AssetGroup tokenizer) throws IOException {
		this(new StateDictionary(dit.getAllAssets()),
				new StateDictionary(conditioner.getAllAssets()),
				new StateDictionary(promptEncoder.getAllAssets()),
				SharedStableAudio3Encoder.of(ae), true,
				new SentencePieceBPETokenizer(tokenizer.files().findFirst()
								.orElseThrow().getPath()),
				8, AudioModel.DIM, 42);
	}

	/**
	 * Seeds the composer's weights, so conditioning is reproducible across runs.
	 */
	public void setWeightSeed(long seed) {
		composer.setWeightSeed(seed);
	}

	/**
	 * Removes all sources, so the next generation is purely text conditioned.
	 */
	public void clearSources() {
		composer.clearSources();
		interpolationEvaluable = null;
	}

	public void setAudioDurationSeconds(double seconds) {
		this.audioDurationSeconds = seconds;
	}

	public double getAudioDuration() {
		return audioDurationSeconds;
	}

	public void setStrength(double strength) {
		// Enforces 0 to 1 inclusive; the previous strength is kept when this throws.
		if (strength < 0 || strength > 1) {
			throw new IllegalArgumentException("Strength must be between 0.0 and 1.0");
		}

		this.strength = strength;
	}

	public double getStrength() {
		return strength;
	}

	/**
	 * Whether clips are generated as loops: sources are repeated to
	 * {@link #MAX_DURATION} before encoding, and cut output is not faded.
	 */
	public void setLoop(boolean loop) {
		this.loop = loop;
	}

	public boolean isLoop() {
		return loop;
	}

	/**
	 * Whether this generator encodes with the given encoder, and that encoder
	 * has not been destroyed.
	 */
	public boolean encodesWith(SharedStableAudio3Encoder encoder) {
		// Compares by reference, so an equivalent but distinct encoder does not count.
		return sourceEncoder == encoder && !sourceEncoder.isDestroyed();
	}

	public void setProgressMonitor(DoubleConsumer progressMonitor) {
		this.progressMonitor = progressMonitor;
	}

	public DoubleConsumer getProgressMonitor() {
		return progressMonitor;
	}

	/**
	 * Encodes one source clip to latent features. A loop is first repeated
	 * to fill {@link #MAX_DURATION}.
	 */
	public PackedCollection encodeSource(WaveData source) {
		WaveData input = loop ? repeat(source, MAX_DURATION) : source;
		try {
			return sourceEncoder.encode(input);
		} finally {
			if (input != source) input.getData().destroy();
		}
	}

	/**
	 * The length actually conditioned on. See {@link #conditionedDuration(boolean, double)}.
	 */
	public double getConditionedDuration() {
		return conditionedDuration(loop, audioDurationSeconds);
	}

	/**
	 * Conditioning length for a clip of the requested length. A loop is
	 * always conditioned at {@link #MAX_DURATION}; a one shot is conditioned
	 * at no less than {@link #MIN_ONE_SHOT_CONDITIONED_DURATION} and no more
	 * than {@link #MAX_DURATION}, and cut to the requested duration afterwards.
	 */
	static double conditionedDuration(boolean loop, double seconds) {
		// A loop is always conditioned at full length and cut afterwards.
		if (loop) return MAX_DURATION;

		// A 2s one shot is conditioned at 4s; a 15s one shot at 11s; a 6s one at 6s.
		return Math.min(MAX_DURATION, Math.max(seconds, MIN_ONE_SHOT_CONDITIONED_DURATION));
	}

	/**
	 * Fades the final {@code seconds} to silence.
	 * Channel-major layout, as everywhere {@link WaveData} carries audio.
	 */
	static WaveData fadeOut(WaveData clip, double seconds) {
		int frames = clip.getFrameCount();
		// At 44100 Hz a 0.02s fade covers 882 frames, limited to the clip length.
		int fade = Math.min(frames, (int) (seconds * clip.getSampleRate()));
		if (fade == 0) return clip;

		int channels = clip.getChannelCount();
		double[] values = clip.getData().toArray();
		for (int c = 0; c < channels; c++) {
			for (int i = 0; i < fade; i++) {
				// Multiplier i/fade: the last frame (i = 0) becomes silent, and the gain rises
				// toward 1 moving back through the fade.
				values[c * frames + frames - 1 - i] *= (double) i / fade;
			}
		}

		// Writes back in place, so the same clip object is returned.
		clip.getData().set(0, values);
		return clip;
	}

	/**
	 * Scales a clip down so its sample peak does not exceed
	 * {@link #PEAK_CEILING}. A clip already under the ceiling is returned
	 * unchanged; otherwise its data is destroyed and a scaled copy returned.
	 */
	static WaveData limitPeak(WaveData clip) {
		CollectionFeatures features = CollectionFeatures.getInstance();
		double peak;

		// The try block frees the temporary peak collection.
		try (PackedCollection max = features.cp(clip.getData()).abs().max().evaluate()) {
			peak = max.toDouble(0);
		}
		// A clip at 1.5 peak is scaled by about 0.891/1.5; one at or under the ceiling passes
		// through.
		if (peak <= PEAK_CEILING) return clip;

		PackedCollection scaled = features.cp(clip.getData())
				.multiply(PEAK_CEILING / peak)
				.evaluate();
		// The caller's original buffer is freed here; only the returned clip stays usable.
		clip.getData().destroy();

		return new WaveData(scaled, clip.getSampleRate());
	}

	/**
	 * Repeats a clip so that it fills the duration; does nothing if the clip
	 * is empty or already at least that long.
	 * Channel-major layout, as everywhere {@link WaveData} carries audio.
	 */
	static WaveData repeat(WaveData audio, double seconds) {
		int frames = audio.getFrameCount();
		// 11s at 44100 Hz gives 485100 target frames; a 1s source is tiled about 11 times.
		int target = (int) Math.ceil(seconds * audio.getSampleRate());
		if (frames >= target || frames == 0) return audio;

		int channels = audio.getChannelCount();
		double[] source = audio.getData().toArray();
		double[] repeated = new double[channels * target];

		for (int c = 0; c < channels; c++) {
			for (int i = 0; i < target; i++) {
				// Wraps each channel with i % frames, so a partial final repetition is copied.
				repeated[c * target + i] = source[c * frames + i % frames];
			}
		}

		PackedCollection data = new PackedCollection(channels, target);
		data.set(0, repeated);
		return new WaveData(data, audio.getSampleRate());
	}

	/**
	 * Registers each source's encoded features on the composer.
	 */
	public void addSources(List<MediaBrushMerge.Source> sources) {
		sources.forEach(source -> composer.addSource(cp(source.features())));
		interpolationEvaluable = null;
	}

	/**
	 * Registers source encoder features on the composer according to a
	 * brush merge.
	 */
	public void addSources(List<MediaBrushMerge.Source> sources, MediaBrushMerge merge) {
		merge.applyTo(composer, sources);
		interpolationEvaluable = null;
	}

	/**
	 * @return The brush merge's position on the composer.
	 */
	public PackedCollection mergedPosition(MediaBrushMerge merge) {
		return merge.position(composer);
	}

	/**
	 * Generates an audio clip from the given prompt, interpolated with
	 * source audio, and writes it to the output path.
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
	 * Generates an audio clip from the given prompt, interpolated with source
	 * audio and capped at the peak ceiling, and returns it in memory.
	 *
	 * <p>
	 * When a position is given, generation starts from the latent
	 * interpolated by the composer at the configured strength. Otherwise the
	 * clip is text conditioned only.
	 * </p>
	 *
	 * <p>
	 * When the conditioned length differs from the requested duration, the
	 * output is cut to the requested duration, and a one shot is faded at the
	 * cut.
	 * </p>
	 */
	public WaveData generateAudio(PackedCollection position, String prompt, long seed) {
		PackedCollection interpolated = null;
		// The lease is held across generation and released even on failure.
		try (SharedStableAudio3Encoder.Lease lease = sourceEncoder.lease()) {
			double conditioned = getConditionedDuration();

			CollectionProducer audio;
			if (position == null) {
				audio = model.generateFromText(seed, prompt, conditioned);
			} else {
				interpolated = interpolate(position);
				PackedCollection startLatent = interpolated
						.reshape(1, sourceEncoder.getLatentDim(), model.getLatentLength());

				audio = model.generateFromText(seed, prompt, conditioned, strength, startLatent);
			}

			// Exact equality: only when the requested length was itself a valid conditioning
			// length is no cut needed.
			if (conditioned == audioDurationSeconds) {
				return limitPeak(new WaveData(audio.evaluate(), 44100));
			}

			// Keeps the first frames of every channel; 2s gives 88200 frames at 44100 Hz.
			int frames = (int) (Math.min(audioDurationSeconds, conditioned) * 44100);
			WaveData clip = new WaveData(
					audio.subset(shape(audio.getShape().length(0), frames), 0, 0).evaluate(),
					44100);
			return limitPeak(loop ? clip : fadeOut(clip, ONE_SHOT_CUT_FADE));
		} finally {
			// The interpolated latent is freed after evaluation, and progress always ends at 1.0.
			if (interpolated != null) interpolated.destroy();

			if (progressMonitor != null) progressMonitor.accept(1.0);
		}
	}

	private PackedCollection interpolate(PackedCollection position) {
		if (interpolationEvaluable == null) {
			// Compiled once per source set and reused for later clips with the same sources.
			interpolationEvaluable = composer.getInterpolatedLatent(v(position.getShape(), 0)).get();
		}

		return interpolationEvaluable.evaluate(position);
	}

	@Override
	public void destroy() {
		model.destroy();
		composer.clearSources();
		for (StateDictionary weight : ownedWeights) {
			if (weight != null) weight.destroy();
		}

		// A shared encoder is left to its owner.
		if (ownsEncoder) sourceEncoder.destroy();
	}
}
