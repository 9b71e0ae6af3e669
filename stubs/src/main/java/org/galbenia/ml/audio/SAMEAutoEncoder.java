/*
 * STAND-IN for the SAME autoencoder (the Stable Audio 3 small autoencoder network), whose weights
 * cannot be had. It keeps the network's outward form: stereo audio at 44.1 kHz, a 64-channel
 * latent, one latent frame for every 2048 samples, inputs aligned to whole frames. The encoder
 * computes, for each frame of 2048 samples, the log energy of the mono mix in 64 bands spaced
 * evenly in log frequency (Hann window, FFT), so similar sounds give nearby latents and silence
 * gives zeros. The decoder goes back by summing one sine per band at the band's centre
 * frequency, its amplitude following the band's energy from frame to frame. Nothing is read from
 * the weights; small() only checks that a dictionary was given.
 */
package org.galbenia.ml.audio;

import io.galbenia.collect.TraversalPolicy;
import io.galbenia.relation.Producer;

import java.util.List;
import java.util.Objects;
import java.util.function.UnaryOperator;

import org.galbenia.collect.CollectionProducer;
import org.galbenia.collect.PackedCollection;
import org.galbenia.collect.computations.CollectionComputation;
import org.galbenia.ml.StateDictionary;
import org.galbenia.model.Block;
import org.galbenia.time.TemporalFeatures;

/**
 * Stand-in for the SAME audio autoencoder: band-energy latents and a sine-bank decoder.
 */
public class SAMEAutoEncoder {
	/** The audio sample rate, in Hz. */
	public static final double SAMPLE_RATE = 44100.0;

	private static final int CHANNELS = 2;
	private static final int LATENT_DIM = 64;
	private static final int DOWNSAMPLING = 2048;
	private static final double LOWEST = 40.0;
	private static final double HIGHEST = 20000.0;
	/** Scales a band magnitude (1 for a full-scale sine filling the band) before the log. */
	private static final double GAIN = 10.0;

	/** First FFT bin of each band, then one past the last bin of the last band. */
	private final int[] edges;
	private final double[] window;

	private SAMEAutoEncoder() {
		edges = new int[LATENT_DIM + 1];
		int half = DOWNSAMPLING / 2;
		double lo = LOWEST * DOWNSAMPLING / SAMPLE_RATE;
		double hi = HIGHEST * DOWNSAMPLING / SAMPLE_RATE;
		for (int k = 0; k <= LATENT_DIM; k++) {
			int edge = (int) Math.round(lo * Math.pow(hi / lo, (double) k / LATENT_DIM));
			edges[k] = Math.min(half, k == 0 ? edge : Math.max(edges[k - 1] + 1, edge));
		}

		window = new double[DOWNSAMPLING];
		for (int i = 0; i < DOWNSAMPLING; i++) {
			window[i] = 0.5 * (1 - Math.cos(2 * Math.PI * i / DOWNSAMPLING));
		}
	}

	/**
	 * The small autoencoder over the given weights.
	 *
	 * @param weights the autoencoder weights (unused by this stand-in, but required)
	 */
	public static SAMEAutoEncoder small(StateDictionary weights) {
		Objects.requireNonNull(weights, "No autoencoder weights");
		return new SAMEAutoEncoder();
	}

	/** The number of audio channels. */
	public int getChannels() { return CHANNELS; }

	/** The number of latent channels. */
	public int getLatentDim() { return LATENT_DIM; }

	/** The number of audio samples for each latent frame. */
	public int getDownsamplingRatio() { return DOWNSAMPLING; }

	/** The smallest whole number of latent frames' worth of samples that holds the given samples. */
	public int alignedAudioLength(int samples) {
		return Math.max(1, (int) Math.ceil(samples / (double) DOWNSAMPLING)) * DOWNSAMPLING;
	}

	/** The number of latent frames for audio of the given (aligned) length. */
	public int latentLength(int audioLength) {
		return audioLength / DOWNSAMPLING;
	}

	/**
	 * The encoder for a batch of clips of the given length: [batch, channels, audioLength] to
	 * [batch, latentDim, audioLength / 2048].
	 */
	public Block encoder(int batch, int audioLength) {
		int frames = latentLength(audioLength);
		return new StandInBlock(new TraversalPolicy(batch, CHANNELS, audioLength),
				new TraversalPolicy(batch, LATENT_DIM, frames), in -> encode(in, batch, audioLength));
	}

	/**
	 * The decoder for a batch of latents of the given length: [batch, latentDim, latentLength]
	 * to [batch, channels, latentLength * 2048].
	 */
	public Block decoder(int batch, int latentLength) {
		return new StandInBlock(new TraversalPolicy(batch, LATENT_DIM, latentLength),
				new TraversalPolicy(batch, CHANNELS, latentLength * DOWNSAMPLING),
				in -> decode(in, batch, latentLength));
	}

	private PackedCollection encode(PackedCollection audio, int batch, int length) {
		int frames = latentLength(length);
		double[] in = audio.toArray(0, batch * CHANNELS * length);
		double[] out = new double[batch * LATENT_DIM * frames];
		double[] re = new double[DOWNSAMPLING];
		double[] im = new double[DOWNSAMPLING];

		for (int b = 0; b < batch; b++) {
			for (int f = 0; f < frames; f++) {
				for (int i = 0; i < DOWNSAMPLING; i++) {
					double mono = 0;
					for (int c = 0; c < CHANNELS; c++) {
						mono += in[(b * CHANNELS + c) * length + f * DOWNSAMPLING + i];
					}
					re[i] = mono / CHANNELS * window[i];
					im[i] = 0;
				}

				TemporalFeatures.fft(re, im);

				for (int k = 0; k < LATENT_DIM; k++) {
					double sum = 0;
					for (int j = edges[k]; j < edges[k + 1]; j++) sum += Math.hypot(re[j], im[j]);
					double magnitude = sum / (edges[k + 1] - edges[k]) * 4.0 / DOWNSAMPLING;
					out[(b * LATENT_DIM + k) * frames + f] = Math.log1p(GAIN * magnitude);
				}
			}
		}

		PackedCollection result = new PackedCollection(batch, LATENT_DIM, frames);
		result.setMem(0, out);
		return result;
	}

	private PackedCollection decode(PackedCollection latent, int batch, int frames) {
		int length = frames * DOWNSAMPLING;
		double[] in = latent.toArray(0, batch * LATENT_DIM * frames);
		double[] out = new double[batch * CHANNELS * length];

		for (int b = 0; b < batch; b++) {
			for (int k = 0; k < LATENT_DIM; k++) {
				double bin = Math.sqrt((double) edges[k] * Math.max(edges[k], edges[k + 1] - 1));
				double step = 2 * Math.PI * Math.max(bin, 0.5) / DOWNSAMPLING;
				// A sine in one bin gives about half the band's mean magnitude per bin of width.
				double width = (edges[k + 1] - edges[k]) / 2.0;

				for (int c = 0; c < CHANNELS; c++) {
					double phase = k * 0.7 + c * 0.25;
					double cos = Math.cos(step), sin = Math.sin(step);
					double x = Math.cos(phase), y = Math.sin(phase);
					int base = (b * CHANNELS + c) * length;

					for (int f = 0; f < frames; f++) {
						double from = amplitude(in[(b * LATENT_DIM + k) * frames + f], width);
						double to = f + 1 < frames ? amplitude(in[(b * LATENT_DIM + k) * frames + f + 1], width) : from;
						for (int i = 0; i < DOWNSAMPLING; i++) {
							out[base + f * DOWNSAMPLING + i] += (from + (to - from) * i / DOWNSAMPLING) * y;
							double nx = x * cos - y * sin;
							y = x * sin + y * cos;
							x = nx;
						}
					}
				}
			}
		}

		PackedCollection result = new PackedCollection(batch, CHANNELS, length);
		result.setMem(0, out);
		return result;
	}

	private static double amplitude(double value, double width) {
		return Math.max(0, Math.expm1(value)) / GAIN * Math.max(1.0, width) / LATENT_DIM;
	}


	/** A block that computes its output from its input with a plain function. */
	private static final class StandInBlock implements Block {
		private final TraversalPolicy inputShape;
		private final TraversalPolicy outputShape;
		private final UnaryOperator<PackedCollection> function;

		private StandInBlock(TraversalPolicy inputShape, TraversalPolicy outputShape,
							 UnaryOperator<PackedCollection> function) {
			this.inputShape = inputShape;
			this.outputShape = outputShape;
			this.function = function;
		}

		@Override
		public TraversalPolicy getInputShape() { return inputShape; }

		@Override
		public TraversalPolicy getOutputShape() { return outputShape; }

		@Override
		public CollectionProducer<PackedCollection> forward(Producer<PackedCollection> input) {
			return new CollectionComputation("same-stand-in", outputShape,
					(in, args) -> function.apply(in[0]), List.of(input));
		}
	}
}
