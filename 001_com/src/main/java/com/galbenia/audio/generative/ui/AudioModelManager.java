package com.galbenia.audio.generative.ui;

import com.galbenia.audio.sculpting.MediaBrushMerge;
import com.galbenia.audio.ui.AudioLibraryUI;
import com.galbenia.audio.ui.LibraryFeatures;
import com.galbenia.audio.ui.SharedStableAudio3Encoder;
import com.galbenia.ui.FXFeatures;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.DoubleConsumer;

import javafx.application.Platform;

import org.galbenia.CodeFeatures;
import org.galbenia.audio.data.WaveData;
import org.galbenia.audio.data.WaveDataProvider;
import org.galbenia.audio.data.WaveDetails;
import org.galbenia.event.DefaultEvent;
import org.galbenia.persist.assets.AssetGroup;
import org.galbenia.spatial.series.AudioModelOutput;
import org.galbenia.studio.AudioScene;
import org.galbenia.studio.generate.AudioModel;
import org.galbenia.util.KeyUtils;

/**
 * Generates audio for {@link AudioModel}s within a scene, using the live
 * generation assets they run against.
 *
 * <p>The model's audio conditions are encoded and blended by a single
 * {@link StableAudio3Generator}, which samples new audio guided by the model's
 * text conditions.</p>
 */
public class AudioModelManager implements CodeFeatures, LibraryFeatures, FXFeatures {

	/** The scene whose tempo drives generated loop lengths. */
	private AudioScene<?> scene;

	/** Library that supplies the source audio conditions and receives generated outputs. */
	private AudioLibraryUI library;

	/** Live generation assets; built lazily once the configured models exist. */
	private StableAudio3Generator generator;

	/** Receives coarse generation progress (0–1) for the status spinner. */
	private DoubleConsumer progressMonitor;

	/** Receives per-step diffusion progress (0–1) within the current generation. */
	private DoubleConsumer stepProgressMonitor;

	/** The configured source-audio merge. */
	private final MediaBrushMerge merge;

	/**
	 * Connects this manager to the scene, the library that supplies source
	 * audio, and the configured source-audio merge.
	 *
	 * @param scene the scene driving generation
	 * @param library the library supplying source audio and receiving outputs
	 * @param merge the source-audio merge
	 */
	public AudioModelManager(AudioScene<?> scene, AudioLibraryUI library,
							 MediaBrushMerge merge) {
		this.scene = scene;
		this.library = library;
		this.merge = merge;
	}

	/** The coarse generation progress monitor. */
	public DoubleConsumer getProgressMonitor() {
		return progressMonitor;
	}

	/** Sets the coarse generation progress monitor. */
	public void setProgressMonitor(DoubleConsumer progressMonitor) {
		this.progressMonitor = progressMonitor;
	}

	/** The per-step diffusion progress monitor. */
	public DoubleConsumer getStepProgressMonitor() {
		return stepProgressMonitor;
	}

	/** Sets the per-step diffusion progress monitor. */
	public void setStepProgressMonitor(DoubleConsumer stepProgressMonitor) {
		this.stepProgressMonitor = stepProgressMonitor;
	}

	/**
	 * Generates and saves {@code count} outputs for the given model.
	 *
	 * @param model the model whose conditions and sampling settings to use
	 * @param count the number of outputs to generate
	 */
	public void generate(AudioModel model, int count) throws IOException {
		// Counted atomically because each output's progress callback runs later, off this loop,
		// and reads how many files had been written by then.
		AtomicInteger completed = new AtomicInteger(0);

		Random rand = new Random();

		try {
			// Calling the getter rather than reading the field makes sure the generator exists and
			// is rebuilt if the library's source encoder changed. The generator field read below
			// depends on that call having happened first.
			if (getAudioGenerator() == null) {
				throw new IllegalStateException("Stable Audio 3 generation assets are not available");
			}

			generator.setWeightSeed(model.getSeed());
			// Sources left over from an earlier run would otherwise leak into this blend.
			generator.clearSources();

			List<MediaBrushMerge.Source> sources = new ArrayList<>();
			if (model.getAudioConditions() != null) {
				for (String identifier : model.getAudioConditions()) {
					org.galbenia.audio.data.WaveData audio = getConditionAudio(identifier);
					// A condition with no playable audio is skipped rather than failing the whole
					// run. If every condition is skipped, generation can still go ahead on text
					// alone.
					if (audio == null) {
						warn("No audio is available for audio condition "
								+ identifier + ", so it is left out of the blend");
						continue;
					}

					sources.add(new MediaBrushMerge.Source(identifier, generator.encodeSource(audio)));
				}
			}

			// The merge is used only when it is configured and there is at least one encoded
			// source. Otherwise the sources go straight into the composer's blend.
			boolean useMerge = !merge.isEmpty() && !sources.isEmpty();
			if (useMerge) {
				generator.addSources(sources, merge);
			} else {
				generator.addSources(sources);
			}

			// Outputs carry a blend position only when audio sources exist. Without one, sampling
			// starts from noise.
			boolean includePosition = !sources.isEmpty();
			// With neither audio nor a non-blank text condition, there would be nothing to guide
			// the sampler.
			if (!includePosition && !hasTextConditions(model)) {
				throw new IllegalStateException("No usable audio or text conditions are available for generation");
			}

			String prompt;
			if (model.getTextConditions() == null || model.getTextConditions().isEmpty()) {
				// When the model has no text conditions, a generic prompt is chosen by model kind.
				// Audio conditions still steer the result.
				prompt = model.isPattern() ? "pattern" : "one shot";
			} else if (model.getTextConditions().size() == 1) {
				prompt = model.getTextConditions().get(0);
			} else {
				prompt = String.join(", ", model.getTextConditions());
			}

			if (model.isPattern()) {
				// The tempo is truncated, not rounded, so 127.9 BPM becomes "127 BPM".
				prompt = prompt + ", " + (int) scene.getTempo().asBPM() + " BPM";
			}

			// The duration is given in measures and scaled to seconds. For example, 4 measures at
			// 2.0 s each is 8 s. Anything past MAX_DURATION is clamped to it.
			double duration = model.getDuration() * scene.getMeasureDuration();
			generator.setAudioDurationSeconds(Math.min(StableAudio3Generator.MAX_DURATION, duration));
			if (!includePosition) {
				// A text-only model has no audio to anchor the conditions, so it
				// runs the full schedule from noise
				generator.setStrength(1.0);
			} else if (model.getCreativity() == null) {
				// Without a saved creativity, fall back to a default strength
				generator.setStrength(0.4);
			} else {
				generator.setStrength(model.getCreativity());
			}

			log("Generating " + count + " from " + sources.size() + " of "
					+ (model.getAudioConditions() == null ? 0 : model.getAudioConditions().size())
					+ " audio conditions at strength " + generator.getStrength());

			for (int i = 0; i < count; i++) {
				AudioModelOutput output = includePosition
						? new AudioModelOutput(KeyUtils.generateKey(), prompt, model.getEmbedDimensions())
						: new AudioModelOutput(KeyUtils.generateKey(), prompt);
				output.setModelName(model.getName());
				output.setCreatedAt(System.currentTimeMillis());

				// Without a merge, the output keeps the embedding it was created with and never
				// receives a merged position.
				if (useMerge) {
					double[] position = generator.mergedPosition(merge).toArray();
					output.setEmbed(Arrays.stream(position).boxed().toList());
				}

				long startTime = System.currentTimeMillis();
				// Each output gets fresh sampler noise from an unseeded Random, so repeat runs
				// differ even with the same model seed.
				generator.generateAudio(output.getPackedEmbed(), prompt,
										rand.nextLong(), library.fileForOutput(output));
				completed.incrementAndGet();

				DefaultEvent event = new DefaultEvent("conditional_generate",
					System.currentTimeMillis() - startTime);
				event.getTags().put("includes_position", String.valueOf(includePosition));
				recordEvent(event);

				// Progress is reported only after the library has taken the output, as a share of
				// the outputs completed so far.
				library.addModelOutput(output, () -> {
					double progress = completed.doubleValue() / count;
					getProgressMonitor().accept(progress);
				});
			}
		} finally {
			// This runs on the FX thread even on failure, so both spinners always finish. It
			// assumes both monitors have been set.
			Platform.runLater(() -> {
				getProgressMonitor().accept(1.0);
				getStepProgressMonitor().accept(1.0);
			});

			// The field may still be null if the assets could not be built. Clearing the sources
			// frees the blend between runs.
			if (generator != null) {
				generator.clearSources();
			}
		}
	}

	/** Details for a condition identifier, waiting for the library to provide them. */
	protected WaveDetails getDetailsForCondition(String identifier) {
		// This waits up to 600 for the library to produce details, so it can block the calling
		// thread.
		return library.getLibrary().getDetailsAwait(identifier, 600L);
	}

	/** The playable audio for a condition identifier, falling back to its details, if any. */
	protected org.galbenia.audio.data.WaveData getConditionAudio(String identifier) {
		WaveDataProvider provider = library.getLibrary().find(identifier);
		if (provider != null) {
			// Audio is requested at 44100 Hz, the same rate the generator writes its output at.
			org.galbenia.audio.data.WaveData audio = provider.get(44100);
			if (audio != null) {
				return audio;
			}
		}

		WaveDetails details = getDetailsForCondition(identifier);
		// Details with no data count as having no audio, so the caller leaves the condition out.
		return details == null || details.getData() == null ? null : details.getWaveData();
	}

	/**
	 * Reports whether the model carries at least one usable text condition.
	 *
	 * @param model the model being generated from
	 * @return {@code true} when a text condition can be embedded
	 */
	private boolean hasTextConditions(AudioModel model) {
		return model.getTextConditions() != null && !model.getTextConditions().isEmpty()
				&& model.getTextConditions().stream().anyMatch(t -> t != null && !t.isBlank());
	}

	/** The generation assets, built on first use from the configured models. */
	public StableAudio3Generator getAudioGenerator() throws IOException {
		// A generator tied to a replaced or destroyed encoder cannot encode sources any more. It
		// is torn down and rebuilt against the library's current encoder.
		if (generator != null && !generator.encodesWith(library.getSourceEncoder())) {
			generator.destroy();
			generator = null;
		}

		if (generator == null) {
			generator = createAudioGenerator();
			if (generator != null) {
				// Step progress comes from the sampler thread and is handed over to the FX thread.
				generator.setProgressMonitor(progress ->
						Platform.runLater(() -> getStepProgressMonitor().accept(progress)));
			}
		}

		return generator;
	}

	/**
	 * Builds the Stable Audio 3 generator from the configured models, or
	 * {@code null} when the models are not available.
	 *
	 * @return the generator, or {@code null}
	 */
	protected StableAudio3Generator createAudioGenerator() throws IOException {
		AssetGroup dit = library.getStableAudio3DitAssets().orElse(null);
		AssetGroup conditioner = library.getStableAudio3ConditionerAssets().orElse(null);
		AssetGroup promptEncoder = library.getStableAudio3PromptEncoderAssets().orElse(null);
		AssetGroup tokenizer = library.getStableAudio3TokenizerAssets().orElse(null);
		SharedStableAudio3Encoder sourceEncoder = library.getSourceEncoder();

		// A tokenizer group with no assets is treated as missing, because the generator reads its
		// first file.
		if (dit == null || conditioner == null || promptEncoder == null || sourceEncoder == null
				|| tokenizer == null || tokenizer.getAllAssets().isEmpty()) {
			return null;
		}

		return new StableAudio3Generator(dit, conditioner, promptEncoder, sourceEncoder, tokenizer);
	}
}
