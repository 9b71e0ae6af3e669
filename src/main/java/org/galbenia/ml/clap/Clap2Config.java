/*
 * Holds CLAP-2's fixed front-end constants (sample rate, STFT and mel settings, patch grid,
 * special token ids) alongside the per-model tower dimensions. The static of() reads those
 * dimensions from the shapes of a loaded StateDictionary, and the constructor checks them before
 * storing them. Static helpers turn a clip length in samples into mel frames, time patches and the
 * audio sequence length, so callers can size buffers without an instance. An instance never
 * changes after construction. toAudioPdslSettings and toTextPdslSettings hand its dimensions to
 * the PDSL graph builder as fresh maps, which callers such as Clap2TextEncoder extend with their
 * own arguments.
 */
package org.galbenia.ml.clap;

import java.util.HashMap;
import java.util.Map;

import org.galbenia.collect.PackedCollection;
import org.galbenia.ml.StateDictionary;

/**
 * The shape of CLAP-2, read from one {@link StateDictionary} rather than
 * restated in code a second time.
 *
 * <p>The weights already carry the dimensions
 * ({@code audio.blocks.0.mlp.fc2.weight} names the audio inner size, the
 * patch embedding's leading shape names the audio width,
 * {@code text.blocks.0.mlp.w3.weight} names the text inner size, and the
 * projection weight names the embedding dimension), so the configuration is
 * read from them.</p>
 *
 * @see Clap2TextEncoder
 */
public final class Clap2Config {
	/** Sample rate the model expects. */
	public static final int SAMPLE_RATE = 32000;

	/** The FFT size - 31.25 Hz per bin at the model's sample rate. */
	public static final int FFT_SIZE = 1024;

	/** The hop size - 100 spectrogram frames per second of audio. */
	public static final int HOP_SIZE = 320;

	/** The number of mel bands in the filterbank. */
	public static final int MEL_BANDS = 128;

	/** The lower mel edge, in Hz. */
	public static final double MEL_MIN_HZ = 50.0;

	/** The upper mel edge, in Hz. */
	public static final double MEL_MAX_HZ = 16000.0;

	/** Mel bins per patch window. */
	public static final int PATCH_FREQ = 16;

	/** Time steps per patch window. */
	public static final int PATCH_TIME = 16;

	/** Elements in one patch window; the patch embedding's contraction width. */
	public static final int PATCH_SIZE = PATCH_FREQ * PATCH_TIME;

	/** Mel patches along the frequency axis. */
	public static final int FREQUENCY_PATCHES = 8;

	/**
	 * The key under which the audio tower's head count is read; the head
	 * count is the total size of the entry stored under it.
	 */
	public static final String AUDIO_HEADS_KEY = "config.audio.heads";

	/** The rotary embedding frequency base (10000). */
	public static final double ROPE_THETA = 10000.0;

	/** RMS normalization epsilon for both towers. */
	public static final double NORM_EPSILON = 1e-6;

	/** The default clip window, in seconds. */
	public static final int DEFAULT_WINDOW_SECONDS = 10;

	/** The shortest clip accepted, in samples: one FFT frame. */
	public static final int MIN_CLIP_SAMPLES = FFT_SIZE;

	/**
	 * The smallest number of samples a clip at {@code sampleRate} needs so
	 * that, once converted to {@link #SAMPLE_RATE}, it holds at least
	 * {@link #MIN_CLIP_SAMPLES} samples, rounded up.
	 *
	 * @param sampleRate  The source's sample rate, in Hz
	 */
	public static int minimumClipFrames(int sampleRate) {
		// Zero and negative rates are rejected up front, so the division below always yields a
		// positive count.
		if (sampleRate <= 0)
			throw new IllegalArgumentException("sampleRate must be positive, was " + sampleRate);
		// The product is taken in long because MIN_CLIP_SAMPLES times a rate above about 2.1
		// million would overflow int.
		long scaled = (long) MIN_CLIP_SAMPLES * sampleRate;
		// Adding SAMPLE_RATE - 1 before the integer division rounds up. At 44100 Hz, 1024 * 44100
		// = 45,158,400, and 45,158,400 / 32000 = 1411.2, so the method returns 1412.
		return (int) ((scaled + SAMPLE_RATE - 1) / SAMPLE_RATE);
	}

	/** The appended end-of-sequence token. */
	public static final int EOS_TOKEN = 50257;

	/** The prepended begin-of-sequence token. */
	public static final int BOS_TOKEN = 50259;

	/** The padding token. */
	public static final int PAD_TOKEN = 50258;

	/**
	 * The longest token sequence the tokenizer emits, special tokens
	 * included.
	 */
	public static final int CONTEXT_LENGTH = 256;

	/** The clip window of the default overloads, in samples. */
	private static final int DEFAULT_WINDOW_SAMPLES =
			DEFAULT_WINDOW_SECONDS * SAMPLE_RATE;

	/**
	 * Every field is set once by the constructor, after validation. Each dimension is positive,
	 * and each width divides evenly by its head count, which the head-dimension getters rely on.
	 */
	private final int audioWidth;
	private final int audioLayers;
	private final int audioHeads;
	private final int audioInnerSize;
	private final int textWidth;
	private final int textLayers;
	private final int textHeads;
	private final int textInnerSize;
	private final int vocabularySize;
	private final int embedDim;
	private final int maxTextLength;
	private final int windowSamples;

	/**
	 * Builds a configuration for a tower with the given dimensions and the
	 * default clip window of {@link #DEFAULT_WINDOW_SECONDS} seconds.
	 *
	 * <ul>
	 *     <li>The audio width must divide into whole heads whose width is a
	 *         multiple of four.</li>
	 *     <li>The text width must give even head widths.</li>
	 * </ul>
	 *
	 * @param audioWidth   The audio transformer width
	 * @param audioLayers  The number of audio transformer blocks
	 * @param audioHeads   The audio attention head count
	 * @param audioInnerSize  The audio SwiGLU inner width
	 * @param textWidth    The text transformer width
	 * @param textLayers   The number of text transformer blocks
	 * @param textHeads    The text attention head count
	 * @param textInnerSize  The text SwiGLU inner width
	 * @param vocabularySize  The number of text tokens
	 * @param embedDim     The width of the joined embedding space
	 * @param maxTextLength  The longest caption the text tower accepts
	 */
	public Clap2Config(int audioWidth, int audioLayers, int audioHeads,
					   int audioInnerSize, int textWidth, int textLayers,
					   int textHeads, int textInnerSize, int vocabularySize,
					   int embedDim, int maxTextLength) {
		// Delegates with DEFAULT_WINDOW_SAMPLES, which is ten seconds at 32000 Hz, i.e. 320,000
		// samples.
		this(audioWidth, audioLayers, audioHeads, audioInnerSize, textWidth,
				textLayers, textHeads, textInnerSize, vocabularySize, embedDim,
				maxTextLength, DEFAULT_WINDOW_SAMPLES);
	}

	/**
	 * Builds a configuration for a tower with the given dimensions and an
	 * explicit clip window.
	 *
	 * @param audioWidth   The audio transformer width
	 * @param audioLayers  The number of audio transformer blocks
	 * @param audioHeads   The audio attention head count
	 * @param audioInnerSize  The audio SwiGLU inner width
	 * @param textWidth    The text transformer width
	 * @param textLayers   The number of text transformer blocks
	 * @param textHeads    The text attention head count
	 * @param textInnerSize  The text SwiGLU inner width
	 * @param vocabularySize  The number of text tokens
	 * @param embedDim     The width of the joined embedding space
	 * @param maxTextLength  The longest caption the text tower accepts
	 * @param windowSamples  The clip window, in samples
	 */
	public Clap2Config(int audioWidth, int audioLayers, int audioHeads,
					   int audioInnerSize, int textWidth, int textLayers,
					   int textHeads, int textInnerSize, int vocabularySize,
					   int embedDim, int maxTextLength, int windowSamples) {
		// Head counts are checked first and on their own because the divisibility tests below
		// divide by them. A zero count would otherwise fail with an ArithmeticException instead of
		// this message.
		if (audioHeads <= 0 || textHeads <= 0)
			throw new IllegalArgumentException(
					"Head counts must be positive, but the audio tower has " +
							audioHeads + " and the text tower " + textHeads);
		requirePositive("audioWidth", audioWidth);
		requirePositive("audioLayers", audioLayers);
		requirePositive("audioInnerSize", audioInnerSize);
		requirePositive("textWidth", textWidth);
		requirePositive("textLayers", textLayers);
		requirePositive("textInnerSize", textInnerSize);
		requirePositive("vocabularySize", vocabularySize);
		requirePositive("embedDim", embedDim);
		requirePositive("maxTextLength", maxTextLength);
		// The window must hold at least MIN_CLIP_SAMPLES (one FFT frame), the same floor
		// minimumClipFrames works towards.
		if (windowSamples < MIN_CLIP_SAMPLES)
			throw new IllegalArgumentException(
					"windowSamples must be at least " + MIN_CLIP_SAMPLES + ", but is " + windowSamples);
		// A width of 768 over 12 heads gives 64-wide heads and passes. 768 over 10 heads fails
		// because 768 % 10 is 8, and 48 over 8 heads fails because the 6-wide heads are not a
		// multiple of 4.
		if (audioWidth % audioHeads != 0 || (audioWidth / audioHeads) % 4 != 0)
			throw new IllegalArgumentException(
					"Audio width " + audioWidth + " must divide into " + audioHeads +
							" heads whose width is a multiple of 4");
		// Text heads only need an even width, so 48 over 8 heads (6 wide) passes here even though
		// it fails the audio rule.
		if (textWidth % textHeads != 0 || (textWidth / textHeads) % 2 != 0)
			throw new IllegalArgumentException(
					"Text width " + textWidth + " must divide into " + textHeads +
							" heads of even width");
		this.audioWidth = audioWidth;
		this.audioLayers = audioLayers;
		this.audioHeads = audioHeads;
		this.audioInnerSize = audioInnerSize;
		this.textWidth = textWidth;
		this.textLayers = textLayers;
		this.textHeads = textHeads;
		this.textInnerSize = textInnerSize;
		this.vocabularySize = vocabularySize;
		this.embedDim = embedDim;
		this.maxTextLength = maxTextLength;
		this.windowSamples = windowSamples;
	}

	/**
	 * Shared check for every remaining dimension; zero is rejected along with negatives.
	 */
	private static void requirePositive(String name, int value) {
		if (value <= 0)
			throw new IllegalArgumentException(name + " must be positive, but is " + value);
	}

	/**
	 * Reads the shape of CLAP-2 from a loaded weight set.
	 *
	 * @param weights  The state dictionary holding the model's weights
	 * @param maxTextLength  The longest caption the text tower accepts
	 */
	public static Clap2Config of(StateDictionary weights, int maxTextLength) {
		// Uses the default ten-second window of 320,000 samples.
		return of(weights, maxTextLength, DEFAULT_WINDOW_SAMPLES);
	}

	/**
	 * Reads the shape of CLAP-2 from a loaded weight set, with an explicit
	 * clip window.
	 *
	 * @param weights  The state dictionary holding the model's weights
	 * @param maxTextLength  The longest caption the text tower accepts
	 * @param windowSamples  The clip window, in samples
	 */
	public static Clap2Config of(StateDictionary weights, int maxTextLength,
								 int windowSamples) {
		// Each tensor is fetched only for its shape; no element values are read.
		PackedCollection audioPatches = weights.require("audio.patch_embed.weight");
		PackedCollection audioInner = weights.require("audio.blocks.0.mlp.fc2.weight");
		PackedCollection tokens = weights.require("text.token_embedding.weight");
		PackedCollection textInner = weights.require("text.blocks.0.mlp.w3.weight");
		PackedCollection projection = weights.require("text.projection.weight");

		// The token embedding's second axis gives the text width, and its first axis (used below)
		// gives the vocabulary size.
		int textWidth = tokens.getShape().length(1);
		// The q_norm weight's total size is taken as the head width, and the head count is the
		// width divided by it. For example, a 512-wide tower with a 64-element q_norm gives 8
		// heads.
		int textHeadWidth = weights.require("text.blocks.0.attn.q_norm.weight")
				.getShape().getTotalSize();

		// Layer counts are the number of members under the audio.blocks and text.blocks groups.
		// The audio head count is the total size of the AUDIO_HEADS_KEY entry. The inner sizes
		// come from the second axis of the first block's MLP weights, and the embedding width from
		// the projection's first axis. The constructor then validates everything read here.
		return new Clap2Config(
				audioPatches.getShape().length(0),
				weights.group("audio.blocks").members().size(),
				weights.require(AUDIO_HEADS_KEY).getShape().getTotalSize(),
				audioInner.getShape().length(1),
				textWidth,
				weights.group("text.blocks").members().size(),
				textWidth / textHeadWidth,
				textInner.getShape().length(1),
				tokens.getShape().length(0),
				projection.getShape().length(0),
				maxTextLength,
				windowSamples);
	}

	/** The number of mel frames in one clip. */
	public static int frames(int samples) {
		// One frame per hop plus the leading frame: 320,000 samples give 1 + 1000 = 1001 frames.
		// The integer division drops a partial final hop.
		return 1 + samples / HOP_SIZE;
	}

	/**
	 * The number of time patches covering the clip's frames, rounded up.
	 *
	 * @param samples  The clip length, in samples
	 */
	public static int timePatches(int samples) {
		// Adding PATCH_TIME - 1 rounds up, so a partly filled last patch still counts: 1001 frames
		// give (1001 + 15) / 16 = 63 patches.
		return (frames(samples) + PATCH_TIME - 1) / PATCH_TIME;
	}

	/** The audio transformer's sequence length: the CLS token, then every patch. */
	public static int audioSequenceLength(int timePatches) {
		// Each time patch spans FREQUENCY_PATCHES mel patches, so 63 time patches give 1 + 8 * 63
		// = 505 positions.
		return 1 + FREQUENCY_PATCHES * timePatches;
	}

	/** The audio tower's settings for the PDSL graph builder. */
	public Map<String, Object> toAudioPdslSettings() {
		// Unlike the text map, this one carries no seq_len entry.
		return towerSettings(getAudioHeads(), getAudioHeadDim(), getAudioInnerSize());
	}

	/** The text tower's settings, plus its sequence length. */
	public Map<String, Object> toTextPdslSettings() {
		Map<String, Object> settings = towerSettings(getTextHeads(), getTextHeadDim(), getTextInnerSize());
		// The text tower always runs at maxTextLength; the encoder pads shorter captions up to it.
		settings.put("seq_len", maxTextLength);
		return settings;
	}

	private Map<String, Object> towerSettings(int heads, int headDim, int innerDim) {
		// A new map is built per call, so entries added by toTextPdslSettings or by the encoder
		// never appear in another call's map. Both towers share embed_dim and the normalization
		// epsilon.
		Map<String, Object> settings = new HashMap<>();
		settings.put("heads", heads);
		settings.put("head_dim", headDim);
		settings.put("inner_dim", innerDim);
		settings.put("embed_dim", embedDim);
		settings.put("epsilon", NORM_EPSILON);
		return settings;
	}

	public int getAudioWidth() { return audioWidth; }
	public int getAudioLayers() { return audioLayers; }
	public int getAudioHeads() { return audioHeads; }
	/**
	 * The division is exact because the constructor rejected widths that do not divide by the head
	 * count.
	 */
	public int getAudioHeadDim() { return audioWidth / audioHeads; }
	public int getAudioInnerSize() { return audioInnerSize; }
	public int getTextWidth() { return textWidth; }
	public int getTextLayers() { return textLayers; }
	public int getTextHeads() { return textHeads; }
	public int getTextHeadDim() { return textWidth / textHeads; }
	public int getTextInnerSize() { return textInnerSize; }
	public int getVocabularySize() { return vocabularySize; }
	public int getEmbedDim() { return embedDim; }
	public int getMaxTextLength() { return maxTextLength; }
	public int getWindowSamples() { return windowSamples; }
}
