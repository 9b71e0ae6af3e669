/*
 * Drives batch generation of audio clips from an AudioModel. It loads and encodes the model's
 * audio conditions through the library and registers them on a lazily built StableAudio3Generator,
 * optionally weighted by the brush merge. It then builds a text prompt, sets duration and
 * strength, and generates each clip through a BatchLevelGuard that retries quiet takes. Each clip
 * is saved, recorded as an event and handed to the library. Generator state such as sources, loop
 * and strength is set per call and sources are cleared afterwards, so calls are not meant to
 * overlap.
 */
package com.galbenia.audio.generative.ui;

import com.galbenia.audio.sculpting.MediaBrushMerge;
import com.galbenia.audio.ui.AudioLibraryUI;
import com.galbenia.audio.ui.GeneratedFileName;
import com.galbenia.audio.ui.LibraryFeatures;
import com.galbenia.audio.ui.SampleFileName;
import com.galbenia.audio.ui.SharedStableAudio3Encoder;
import com.galbenia.ui.FXFeatures;

import java.io.File;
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
import org.galbenia.collect.PackedCollection;
import org.galbenia.event.DefaultEvent;
import org.galbenia.persist.assets.AssetGroup;
import org.galbenia.spatial.series.AudioModelOutput;
import org.galbenia.studio.AudioScene;
import org.galbenia.studio.generate.AudioModel;

/**
 * Front end over the Stable Audio 3 generator.
 *
 * <p>
 * Blends source clips, weighted by a {@link MediaBrushMerge}, with the text
 * conditions of an {@link AudioModel}, generates clips from them and adds
 * them to the library.
 * </p>
 */
public class AudioModelManager implements CodeFeatures, LibraryFeatures, FXFeatures {
	/**
	 * Longest wait for each audio condition to load; a null result after the wait drops that
	 * condition from the blend instead of failing.
	 */
	private static final long CONDITION_TIMEOUT_SECONDS = 600L;

	/**
	 * Default brush strength for audio blends, used when no creativity is given.
	 */
	public static final double DEFAULT_STRENGTH = 0.4;

	/**
	 * Multiplier applied to the brush strength when the blend consists of a
	 * drawing alone.
	 */
	public static final double DRAWING_STRENGTH_SCALE = 0.75;

	/**
	 * Supplies tempo and measure length for prompt and duration.
	 */
	private AudioScene<?> scene;
	private AudioLibraryUI library;

	/**
	 * Built on first use by getAudioGenerator and rebuilt when the library's source encoder
	 * changes; null when assets are missing.
	 */
	private StableAudio3Generator generator;

	/**
	 * Both monitors are invoked without null checks, in generate's cleanup and the generator's
	 * step callback, so they are expected to be set before generating.
	 */
	private DoubleConsumer progressMonitor;
	private DoubleConsumer stepProgressMonitor;
	private final MediaBrushMerge merge;

	public AudioModelManager(AudioScene<?> scene, AudioLibraryUI library, MediaBrushMerge merge) {
		this.scene = scene;
		this.library = library;
		this.merge = merge;
	}

	/**
	 * @return A monitor which will be notified of the progress of generation.
	 */
	public DoubleConsumer getProgressMonitor() { return progressMonitor; }

	/**
	 * @param progressMonitor A monitor which will be notified of the progress of generation.
	 */
	public void setProgressMonitor(DoubleConsumer progressMonitor) {
		this.progressMonitor = progressMonitor;
	}

	/**
	 * @return A monitor which will be notified of per-diffusion-step progress of the model.
	 */
	public DoubleConsumer getStepProgressMonitor() { return stepProgressMonitor; }

	/**
	 * @param stepProgressMonitor monitor which will be notified of per-step progress of the model.
	 */
	public void setStepProgressMonitor(DoubleConsumer stepProgressMonitor) {
		this.stepProgressMonitor = stepProgressMonitor;
	}

	/**
	 * Generate audio according to the seed and conditions stored in the provided {@link AudioModel},
	 * creating the given number of files.
	 */
	public void generate(AudioModel model, int count) throws IOException {
		// With no drawing, the drawing scale applies only if every source identifier equals null.
		generate(model, count, null);
	}

	/**
	 * @param drawing The identifier of the currently selected drawing-only
	 *                brush entry, or {@code null} when there is none. When
	 *                every source matches it, the strength is scaled by
	 *                {@link #DRAWING_STRENGTH_SCALE}.
	 */
	public void generate(AudioModel model, int count, String drawing) throws IOException {
		// Read by the library's completion callbacks to turn finished clips into a progress
		// fraction.
		AtomicInteger completed = new AtomicInteger(0);
		Random rand = new Random();

		try {
			// May rebuild the generator; null means some Stable Audio 3 asset is unavailable.
			if (getAudioGenerator() == null) {
				throw new IllegalStateException("Stable Audio 3 generation assets are not available");
			}

			generator.setWeightSeed(model.getSeed());
			generator.clearSources();
			// Loop must be set before sources are encoded below, because encodeSource repeats loop
			// sources to full length.
			generator.setLoop(model.isPattern());

			List<MediaBrushMerge.Source> sources = new ArrayList<>();

			if (model.getAudioConditions() != null) {
				for (String identifier : model.getAudioConditions()) {
					WaveData audio = library
							.getAudioAwait(identifier, 44100, CONDITION_TIMEOUT_SECONDS);
					if (audio == null) {
						warn("No audio is available for audio condition "
								+ identifier + ", so it is left out of the blend");
						continue;
					}

					// Each condition is encoded once per call and shared by all clips in the
					// batch.
					sources.add(new MediaBrushMerge.Source(identifier, generator.encodeSource(audio)));
				}
			}

			// The merge weighting is used only when the brush has entries and some audio loaded;
			// otherwise sources are added plainly, and an empty list adds nothing.
			boolean useMerge = !merge.isEmpty() && !sources.isEmpty();
			if (useMerge) {
				generator.addSources(sources, merge);
			} else {
				generator.addSources(sources);
			}

			// Clips start from an interpolated source latent only when some audio condition
			// survived.
			boolean includePosition = !sources.isEmpty();
			if (!includePosition && !model.hasTextCondition()) {
				throw new IllegalStateException("No usable audio or text conditions are available for generation");
			}

			String prompt;
			// No text gives "pattern" or "one shot"; ["kick", "dry"] gives "kick, dry".
			if (model.getTextConditions() == null || model.getTextConditions().isEmpty()) {
				prompt = model.isPattern() ? "pattern" : "one shot";
			} else if (model.getTextConditions().size() == 1) {
				prompt = model.getTextConditions().get(0);
			} else {
				prompt = String.join(", ", model.getTextConditions());
			}

			if (model.isPattern()) {
				// For example a 120 BPM pattern prompt "kick" becomes "kick, 120 BPM".
				prompt += ", " + displayBpm(scene.getTempo().asBPM()) + " BPM";
			}

			// Duration is in measures; 2 measures of 2.0s gives 4.0s, under both caps.
			double duration = model.getDuration() * scene.getMeasureDuration();
			// Patterns are limited to 8 seconds and one shots to 11 seconds
			generator.setAudioDurationSeconds(Math.min(model.isPattern() ? 8.0 : 11.0, duration));

			// With audio, no creativity and only the drawing as source, strength is 0.4 × 0.75 =
			// 0.3. A creativity outside 0 to 1 makes setStrength throw.
			generator.setStrength(strength(includePosition, model.getCreativity(),
					includePosition && sources.stream().allMatch(s -> s.identifier().equals(drawing))));

			log("Generating " + count + " from " + sources.size() + " of "
					+ (model.getAudioConditions() == null ? 0 : model.getAudioConditions().size())
					+ " audio conditions at strength " + generator.getStrength());

			// Quiet clips in the batch are retried once with a fresh seed
			BatchLevelGuard levels = new BatchLevelGuard();

			boolean described = model.getTextConditions() != null && !model.getTextConditions().isEmpty();
			GeneratedFileName name = new GeneratedFileName(model.getName() +
					(described ? " - " + String.join(", ", model.getTextConditions()) : ""));

			for (int i = 0; i < count; i++) {
				// Each iteration takes a fresh file name from the generated output folder and uses
				// its stem as the output key.
				String key = new SampleFileName(name.reserveIn(library.getGeneratedOutput()).getName()).stem();
				AudioModelOutput output = includePosition ? new AudioModelOutput(key, prompt, model.getEmbedDimensions())
						: new AudioModelOutput(key, prompt);
				output.setModelName(model.getName());
				output.setCreatedAt(System.currentTimeMillis());

				// Stores the merge position as the output's embedding, which is read back as the
				// generation position below.
				if (useMerge) {
					double[] position = generator.mergedPosition(merge).toArray();
					output.setEmbed(Arrays.stream(position).boxed().toList());
				}

				long startTime = System.currentTimeMillis();
				// Snapshot so the event can tell whether this clip in particular needed a retry.
				int retriesBefore = levels.getRetries();

				PackedCollection position = output.getPackedEmbed();
				// Copied because prompt is reassigned above and a lambda needs an effectively
				// final value.
				String clipPrompt = prompt;

				// Every attempt draws a new noise seed from rand, while the weight seed stays the
				// model's.
				WaveData clip = levels.generate(seed -> generator.generateAudio(position, clipPrompt, seed),
						rand::nextLong);

				clip.save(new File(library.fileForOutput(output)));
				clip.destroy();
				completed.incrementAndGet();

				DefaultEvent event = new DefaultEvent("conditional_generate",
						System.currentTimeMillis() - startTime);
				event.getTags().put("includes_position", String.valueOf(includePosition));
				event.getTags().put("level_retried", String.valueOf(levels.getRetries() > retriesBefore));
				recordEvent(event);

				// Progress is reported once the library has taken the output: with count 4, the
				// second completion reports 0.5.
				library.addModelOutput(output, () -> {
					double progress = completed.doubleValue() / count;
					getProgressMonitor().accept(progress);
				});
			}
		} finally {
			// Runs on success or failure, so the UI always sees completion on the FX thread, and
			// leftover sources cannot leak into the next call.
			Platform.runLater(() -> {
				getProgressMonitor().accept(1.0);
				getStepProgressMonitor().accept(1.0);
			});

			if (generator != null) {
				generator.clearSources();
			}
		}
	}

	/**
	 * Maps a blend's brush creativity to the generator's source-conditioning
	 * strength. Without a blend the strength is 1, so generation is driven by
	 * text alone. A blend of drawings only is scaled by
	 * {@link #DRAWING_STRENGTH_SCALE}.
	 *
	 * @param blend Whether the blend contains any source audio.
	 * @param creativity The brush creativity, 0 to 1, or null when the UI
	 *                   control is not available.
	 * @param drawingOnly Whether every source in the blend is a drawing.
	 */
	public static double strength(boolean blend, Double creativity, boolean drawingOnly) {
		// Text-only generation ignores creativity and uses full strength.
		if (!blend) return 1.0;

		double strength = creativity == null ? DEFAULT_STRENGTH : creativity;
		return drawingOnly ? strength * DRAWING_STRENGTH_SCALE : strength;
	}

	public StableAudio3Generator getAudioGenerator() throws IOException {
		// Identity check: a replaced or destroyed library encoder forces the generator and its
		// weights to be rebuilt.
		if (generator != null && !generator.encodesWith(library.getSourceEncoder())) {
			generator.destroy();
			generator = null;
		}

		if (generator == null) {
			generator = createAudioGenerator();

			if (generator != null) {
				// Step progress arrives on the generation thread and is forwarded to the FX
				// thread.
				generator.setProgressMonitor(progress -> {
					Platform.runLater(() -> getStepProgressMonitor().accept(progress));
				});
			}
		}

		return generator;
	}

	protected StableAudio3Generator createAudioGenerator() throws IOException {
		AssetGroup ditAssets = library.getStableAudio3DitAssets().orElse(null);
		AssetGroup conditionerAssets = library.getStableAudio3ConditionerAssets().orElse(null);
		AssetGroup promptEncoderAssets = library.getStableAudio3PromptEncoderAssets().orElse(null);
		AssetGroup tokenizerAssets = library.getStableAudio3TokenizerAssets().orElse(null);
		SharedStableAudio3Encoder sourceEncoder = library.getSourceEncoder();
		// Any missing store, or a tokenizer group with no files, yields null rather than an
		// exception.
		if (ditAssets == null || conditionerAssets == null || promptEncoderAssets == null ||
				sourceEncoder == null || tokenizerAssets == null || tokenizerAssets.getAllAssets().isEmpty()) {
			return null;
		}

		// The shared encoder is owned by the library and must outlive
		// this generator, so the generator is told not to destroy it.
		return new StableAudio3Generator(ditAssets, conditionerAssets, promptEncoderAssets,
				sourceEncoder, tokenizerAssets);
	}
}
