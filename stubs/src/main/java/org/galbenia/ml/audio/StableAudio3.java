/*
 * STAND-IN for Stable Audio 3 small (its diffusion transformer, conditioner, prompt encoder and
 * tokenizer), whose weights cannot be had. It keeps the model's outward form and works through
 * the SAME autoencoder stand-in: a latent window of the same length as the shared encoder's is
 * made from the prompt and the seed, then decoded to stereo 44.1 kHz audio and cut to the
 * requested length. The prompt (its tokens, when a tokenizer is set, else its characters) picks a
 * spectral envelope over the latent bands and a pulse rate; the seed gives the noise the
 * "denoising" steps start from, so the audio differs with seed and with prompt and is never
 * silent. A start latent is mixed in as an init latent: strength 1 ignores it, strength 0 keeps
 * it. The weight dictionaries are required but not read.
 */
package org.galbenia.ml.audio;

import io.galbenia.collect.TraversalPolicy;
import io.galbenia.lifecycle.Destroyable;

import java.util.List;
import java.util.Objects;
import java.util.Random;

import org.galbenia.collect.CollectionFeatures;
import org.galbenia.collect.CollectionProducer;
import org.galbenia.collect.PackedCollection;
import org.galbenia.collect.computations.CollectionComputation;
import org.galbenia.ml.StateDictionary;
import org.galbenia.ml.Tokenizer;
import org.galbenia.model.Block;

/**
 * Stand-in for the Stable Audio 3 text-to-audio model.
 */
public class StableAudio3 implements Destroyable {
	/** The output sample rate, in Hz. */
	public static final int SAMPLE_RATE = 44100;

	/** The samples the model's window covers before alignment (the shared encoder's too). */
	private static final int COVERED_SAMPLES = 749700;
	/** The longest window the model takes, in samples. */
	private static final int MAX_SAMPLES = 5292032;

	private final SAMEAutoEncoder autoencoder;
	private final double maxDuration;
	private final int audioLength;
	private final int latentLength;
	private Tokenizer tokenizer;
	private int steps = 8;
	private Block decoder;

	private StableAudio3(SAMEAutoEncoder autoencoder, double maxDuration) {
		this.autoencoder = autoencoder;
		this.maxDuration = maxDuration;
		this.audioLength = Math.min(MAX_SAMPLES, autoencoder.alignedAudioLength(COVERED_SAMPLES));
		this.latentLength = autoencoder.latentLength(audioLength);
	}

	/**
	 * The small model over its weight dictionaries.
	 *
	 * @param dit           the diffusion transformer weights
	 * @param conditioner   the conditioner weights
	 * @param promptEncoder the prompt encoder weights
	 * @param autoencoder   the autoencoder weights
	 * @param maxDuration   the longest clip generated, in seconds
	 */
	public static StableAudio3 small(StateDictionary dit, StateDictionary conditioner,
									 StateDictionary promptEncoder, StateDictionary autoencoder,
									 double maxDuration) {
		Objects.requireNonNull(dit, "No diffusion transformer weights");
		Objects.requireNonNull(conditioner, "No conditioner weights");
		Objects.requireNonNull(promptEncoder, "No prompt encoder weights");
		if (maxDuration <= 0) throw new IllegalArgumentException("Maximum duration must be positive");
		return new StableAudio3(SAMEAutoEncoder.small(autoencoder), maxDuration);
	}

	/** Sets the number of denoising steps; returns this model. */
	public StableAudio3 setSteps(int steps) {
		if (steps < 1) throw new IllegalArgumentException("Steps must be positive, not " + steps);
		this.steps = steps;
		return this;
	}

	/** The number of denoising steps. */
	public int getSteps() { return steps; }

	/** Sets the tokenizer the prompt is read with. */
	public void setTokenizer(Tokenizer tokenizer) { this.tokenizer = tokenizer; }

	/** The length of the model's window, in samples; the same as the shared encoder's. */
	public int getAudioLength() { return audioLength; }

	/** The length of the model's latent window, in frames. */
	public int getLatentLength() { return latentLength; }

	/** The number of latent channels. */
	public int getLatentDim() { return autoencoder.getLatentDim(); }

	/**
	 * Audio for the prompt, of shape [2, seconds * 44100].
	 */
	public CollectionProducer<PackedCollection> generateFromText(long seed, String prompt, double seconds) {
		return generateFromText(seed, prompt, seconds, 1.0, null);
	}

	/**
	 * Audio for the prompt starting from the given latent, of shape [2, seconds * 44100].
	 *
	 * @param strength    how much is newly generated: 1 ignores the start latent, 0 keeps it
	 * @param startLatent a latent of [1, latentDim, latentLength] values, or null
	 * @throws IllegalArgumentException if the length is not positive or exceeds the maximum
	 *                                  duration, the strength is outside 0 to 1, or the start
	 *                                  latent has the wrong size
	 */
	public CollectionProducer<PackedCollection> generateFromText(long seed, String prompt, double seconds,
																double strength, PackedCollection startLatent) {
		int frames = (int) (seconds * SAMPLE_RATE);
		if (seconds <= 0 || seconds > maxDuration || frames > audioLength) {
			throw new IllegalArgumentException("Cannot generate " + seconds + " s (at most " + maxDuration + " s)");
		}
		if (strength < 0 || strength > 1) {
			throw new IllegalArgumentException("Strength must be between 0.0 and 1.0");
		}

		int dim = autoencoder.getLatentDim();
		if (startLatent != null && startLatent.getMemLength() != dim * latentLength) {
			throw new IllegalArgumentException("The start latent must hold " + dim + " x " + latentLength
					+ " values, not " + startLatent.getShape());
		}

		double[] start = startLatent == null ? null : startLatent.toArray(0, dim * latentLength);
		String text = prompt == null ? "" : prompt;
		int channels = autoencoder.getChannels();

		return new CollectionComputation("stable-audio-3-stand-in", new TraversalPolicy(channels, frames),
				(in, args) -> {
					PackedCollection latent = new PackedCollection(1, dim, latentLength);
					latent.setMem(0, latent(seed, text, strength, start));
					PackedCollection audio = decoder().forward(cpOf(latent)).evaluate();
					PackedCollection out = new PackedCollection(channels, frames);
					for (int c = 0; c < channels; c++) {
						out.setMem(c * frames, audio.toArray(c * audioLength, frames));
					}
					return out;
				}, List.of());
	}

	private synchronized Block decoder() {
		if (decoder == null) decoder = autoencoder.decoder(1, latentLength);
		return decoder;
	}

	private static CollectionProducer<PackedCollection> cpOf(PackedCollection value) {
		return CollectionFeatures.getInstance().cp(value);
	}

	/** The generated latent, [latentDim, latentLength] in row-major order. */
	private double[] latent(long seed, String prompt, double strength, double[] start) {
		int dim = autoencoder.getLatentDim();
		int[] tokens = tokenizer != null ? tokenizer.encode(prompt, false) : prompt.codePoints().toArray();

		// The prompt's envelope: each token raises a few neighbouring bands.
		double[] envelope = new double[dim];
		long promptHash = 17;
		for (int t : tokens) {
			promptHash = promptHash * 31 + t;
			int centre = Math.floorMod(Long.hashCode(t * 0x9E3779B97F4A7C15L), dim);
			for (int d = -3; d <= 3; d++) {
				int k = centre + d;
				if (k >= 0 && k < dim) envelope[k] += 1.0 / (1 + d * d);
			}
		}
		double top = 0;
		for (double e : envelope) top = Math.max(top, e);
		for (int k = 0; k < dim; k++) envelope[k] = 0.4 + 1.2 * (top == 0 ? 0.5 : envelope[k] / top);

		// The pulse: 1 to 8 latent frames between onsets, from the prompt.
		int period = 2 + Math.floorMod(promptHash, 7);

		Random random = new Random(seed * 0x5DEECE66DL + promptHash);
		double[] x = new double[dim * latentLength];
		for (int i = 0; i < x.length; i++) x[i] = random.nextGaussian();

		double[] target = new double[x.length];
		for (int k = 0; k < dim; k++) {
			for (int f = 0; f < latentLength; f++) {
				double pulse = Math.exp(-(f % period) / (0.5 * period));
				target[k * latentLength + f] = envelope[k] * (0.5 + 0.5 * pulse);
			}
		}

		// Each step moves the noise toward the target, keeping a little of the seed's variation.
		for (int s = 0; s < steps; s++) {
			double keep = 0.5;
			for (int i = 0; i < x.length; i++) x[i] = keep * x[i] + (1 - keep) * target[i];
		}

		double[] out = new double[x.length];
		for (int i = 0; i < x.length; i++) {
			double generated = Math.max(0, x[i] + 0.15 * random.nextGaussian());
			out[i] = start == null ? generated : strength * generated + (1 - strength) * start[i];
		}
		return out;
	}

	/** Releases nothing: the stand-in holds no weights. */
	@Override
	public void destroy() { }
}
