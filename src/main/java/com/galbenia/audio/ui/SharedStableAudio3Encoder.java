/*
 * Owns one encoder compiled for a fixed input length, plus shorter tier encoders compiled lazily,
 * all built from one weight dictionary. The static of factories open the weights, size and compile
 * the full encoder, and choose the tier lengths. encode(WaveData) converts and conforms a sample,
 * then runs the full encoder while holding a lease. lease, Lease.close and destroy share one
 * monitor-guarded count. destroy only stops new leases and tier compiles; the encoders and weights
 * are freed exactly once, when no lease remains.
 */
package com.galbenia.audio.ui;

import com.galbenia.audio.data.TransientWaveDataProvider;

import io.galbenia.collect.TraversalPolicy;
import io.galbenia.lifecycle.Destroyable;
import io.galbenia.relation.Evaluable;
import io.galbenia.relation.Producer;

import java.io.IOException;
import java.util.Arrays;

import org.galbenia.CodeFeatures;
import org.galbenia.audio.data.WaveData;
import org.galbenia.collect.PackedCollection;
import org.galbenia.ml.StateDictionary;
import org.galbenia.ml.audio.AutoEncoder;
import org.galbenia.ml.audio.SAMEAutoEncoder;
import org.galbenia.model.Model;
import org.galbenia.persist.assets.AssetGroup;
import org.galbenia.studio.ml.CompiledModelAutoEncoder;

/**
 * One shared stable_audio_3_small encoder.
 *
 * <p>The full-length encoder is compiled when the instance is created from weights;
 * shorter analysis-tier encoders are compiled on first request and cached.
 * {@link #encode(WaveData)} embeds an audio sample with the full-length encoder.</p>
 *
 * <p>The shared instance is lifetime-managed. Calls that use its compiled producers lease
 * it, and {@link #destroy()} frees the encoders and the weight dictionary once all leases
 * have been released.</p>
 */
public class SharedStableAudio3Encoder implements AutoEncoder, CodeFeatures, Leasable {
	/** Proposed analysis tier durations, in seconds. */
	private static final double[] ANALYSIS_TIER_SECONDS = { 2.0, 4.0 };

	/** The encoder weights, retained so they can be freed with the encoder. */
	private StateDictionary weights;
	/**
	 * This is null when the instance is built through the protected constructors. It is used only
	 * to compile analysis tiers.
	 */
	private final SAMEAutoEncoder autoencoder;
	private final AutoEncoder encoder;
	private final int[] analysisAudioLengths;
	private final AutoEncoder[] analysisEncoders;
	private final int analysisMargin;
	private final int audioLength;
	private final int channels;
	private final int latentDim;
	private final int latentLength;
	/**
	 * Volatile, so isDestroyed can read it without the monitor; it is written only under the
	 * monitor in destroy.
	 */
	private volatile boolean destroyed;
	/**
	 * freed and leases are read and changed only while this object's monitor is held.
	 */
	private boolean freed;
	private int leases;

	/** The full-length encoder evaluable, realized on first {@link #encode(WaveData)}. */
	private Evaluable<PackedCollection> encodeEvaluable;

	/**
	 * Create a shared encoder from an already-open weight dictionary and an already-available
	 * encoder, without any analysis tiers.
	 */
	protected SharedStableAudio3Encoder(StateDictionary weights, AutoEncoder encoder,
										int audioLength, int channels,
										int latentDim, int latentLength) {
		// With empty tier arrays, getAnalysisTierCount is 0 and any analysisEncoder call fails on
		// the array index.
		this(weights, null, encoder, audioLength, channels,
				latentDim, latentLength, new int[0], 0, new AutoEncoder[0]);
	}

	/**
	 * Create a shared encoder with explicitly supplied analysis-tier encoders. The arrays
	 * are copied.
	 */
	protected SharedStableAudio3Encoder(StateDictionary weights, AutoEncoder encoder,
										int audioLength, int channels,
										int latentDim, int latentLength,
										AutoEncoder[] analysisEncoders,
										int[] analysisAudioLengths,
										int analysisMargin) {
		// Cloning keeps later changes to the caller's arrays from reaching the cached tiers.
		this(weights, null, encoder, audioLength, channels, latentDim,
				latentLength, analysisAudioLengths.clone(), analysisMargin,
				analysisEncoders.clone());
	}

	private SharedStableAudio3Encoder(StateDictionary weights, SAMEAutoEncoder autoencoder,
									  AutoEncoder encoder, int audioLength,
									  int channels, int latentDim, int latentLength,
									  int[] analysisAudioLengths, int analysisMargin,
									  AutoEncoder[] analysisEncoders) {
		this.weights = weights;
		this.autoencoder = autoencoder;
		this.encoder = encoder;
		this.audioLength = audioLength;
		this.channels = channels;
		this.latentDim = latentDim;
		this.latentLength = latentLength;
		this.analysisAudioLengths = analysisAudioLengths;
		this.analysisMargin = analysisMargin;
		this.analysisEncoders = analysisEncoders;
	}

	/**
	 * Open the encoder weights from all assets in the given asset group.
	 */
	public static SharedStableAudio3Encoder of(AssetGroup autoencoder) throws IOException {
		return of(new StateDictionary(autoencoder.getAllAssets()));
	}

	/**
	 * Build the shared encoder from an already-open weight dictionary, compiling the
	 * full-length encoder. Analysis tiers are compiled on demand from
	 * {@link SAMEAutoEncoder#encoder(int, int)}.
	 *
	 * @param weights  the open encoder weight dictionary
	 */
	public static SharedStableAudio3Encoder of(StateDictionary weights) {
		SAMEAutoEncoder autoencoder = SAMEAutoEncoder.small(weights);
		// The covered length is aligned by the autoencoder and then capped, so audioLength is the
		// smaller of the two values.
		int coveredSamples = 749700;
		int audioLength =
				Math.min(5292032,
						autoencoder.alignedAudioLength(coveredSamples));

		AutoEncoder encoder = compileEncoder(autoencoder, audioLength);
		int[] analysisAudioLengths = analysisAudioLengths(autoencoder, audioLength);
		// analysisMargin is set to the aligned length of a single sample. The tier cache starts
		// with one null slot per tier, which analysisEncoder fills.
		return new SharedStableAudio3Encoder(weights, autoencoder, encoder,
				audioLength, autoencoder.getChannels(),
				autoencoder.getLatentDim(), autoencoder.latentLength(audioLength),
				analysisAudioLengths,
				autoencoder.alignedAudioLength(1),
				new AutoEncoder[analysisAudioLengths.length]);
	}

	/** Compile an encoder graph for the given input length. */
	private static CompiledModelAutoEncoder compileEncoder(SAMEAutoEncoder autoencoder, int audioLength) {
		// The model is shaped for one clip at exactly this length, so inputs must be conformed to
		// [1, channels, audioLength] first, as encode(WaveData) does.
		Model encoderModel = new Model(new TraversalPolicy(1, autoencoder.getChannels(), audioLength));
		encoderModel.add(autoencoder.encoder(1, audioLength));
		// The latent rate is the audio rate divided by the autoencoder's downsampling ratio.
		return new CompiledModelAutoEncoder(encoderModel.compile(false), null,
				44100.0,
				44100.0 / autoencoder.getDownsamplingRatio(),
				11.0);
	}

	/** The aligned lengths of the proposed tiers that are shorter than the full length. */
	private static int[] analysisAudioLengths(SAMEAutoEncoder autoencoder, int fullAudioLength) {
		// For example, the 2.0 s tier is 88200 samples before alignment. Tiers at or above the
		// full length are dropped and duplicate aligned lengths collapse, so there are 0 to 2
		// tiers, indexed shortest first.
		return Arrays.stream(ANALYSIS_TIER_SECONDS)
				.mapToInt(seconds -> autoencoder.alignedAudioLength(
						(int) (seconds * 44100.0)))
				.filter(length -> length < fullAudioLength)
				.distinct()
				.sorted()
				.toArray();
	}

	@Override
	public Producer<PackedCollection> encode(Producer<PackedCollection> audio) {
		// These Producer-level calls delegate to the full-length encoder without taking a lease.
		// Under the class contract, callers that evaluate them should hold one.
		return encoder.encode(audio);
	}

	@Override
	public Producer<PackedCollection> decode(Producer<PackedCollection> latent) {
		return encoder.decode(latent);
	}

	@Override
	public double getSampleRate() { return encoder.getSampleRate(); }

	@Override
	public double getLatentSampleRate() { return encoder.getLatentSampleRate(); }

	@Override
	public double getMaximumDuration() { return encoder.getMaximumDuration(); }

	/** The open weight dictionary; null once the shared encoder has been freed. */
	public StateDictionary getWeights() { return weights; }

	/**
	 * The aligned encoder input length, in samples. The compiled encoder accepts exactly
	 * this length.
	 */
	public int getAudioLength() { return audioLength; }

	/** The encoder's audio channel count. */
	public int getChannels() { return channels; }

	/** The encoder's latent channel count. */
	public int getLatentDim() { return latentDim; }

	/** The latent sequence length the encoder emits. */
	public int getLatentLength() { return latentLength; }

	/** The number of analysis-encoder tiers available. */
	public int getAnalysisTierCount() { return analysisAudioLengths.length; }

	/** The aligned input length, in samples, for one analysis-encoder tier. */
	public int getAnalysisAudioLength(int tier) { return analysisAudioLengths[tier]; }

	/** The analysis margin, in samples. */
	public int getAnalysisMargin() { return analysisMargin; }

	/**
	 * Return one shorter analysis encoder. The shared owner creates and caches these per
	 * tier, and frees them with itself.
	 *
	 * @param tier  the analysis tier index
	 */
	public synchronized AutoEncoder analysisEncoder(int tier) {
		// The check runs under the monitor, so no tier is compiled after destroy, and free never
		// misses a tier compiled at the same time.
		if (destroyed) {
			throw new IllegalStateException("The shared Stable Audio 3 encoder has been released");
		}

		if (analysisEncoders[tier] == null) {
			// Each tier is compiled once and kept until free. An out-of-range tier throws
			// ArrayIndexOutOfBoundsException.
			analysisEncoders[tier] = compileAnalysisEncoder(tier);
		}

		return analysisEncoders[tier];
	}

	/** Compile the tier the same way as the full encoder. */
	protected AutoEncoder compileAnalysisEncoder(int tier) {
		return compileEncoder(autoencoder, analysisAudioLengths[tier]);
	}

	/** Whether the shared encoder has been released. */
	public boolean isDestroyed() { return destroyed; }

	/**
	 * Encode one audio sample with the shared encoder, realizing its evaluable on first use:
	 * the sample is rate-converted and conformed to the encoder's length and channel count,
	 * and the encoded latent is returned owned by the caller, shaped
	 * [{@link #getLatentDim()}, {@link #getLatentLength()}].
	 */
	public PackedCollection encode(WaveData sample) {
		// The lease stops free from destroying the encoder while this call uses it, and
		// try-with-resources releases it even when encoding throws.
		try (Lease ignored = lease()) {
			WaveData converted = new TransientWaveDataProvider(sample)
					.get((int) getSampleRate());
			PackedCollection conformed;

			try {
				conformed = converted.conform(channels, audioLength)
						.reshape(1, channels, audioLength);
			} finally {
				// The converted copy is destroyed whether or not conform succeeds. The caller's
				// sample is never destroyed when the provider returns it unchanged.
				if (converted != sample) converted.destroy();
			}

			try {
				synchronized (this) {
					// The evaluable is built once, from a variable input of shape [1, channels,
					// audioLength], and every later call reuses it.
					if (encodeEvaluable == null) {
						encodeEvaluable = encode(v(shape(1, channels, audioLength), 0)).get();
					}

					// Evaluation, reshape and clone all run under the monitor, so concurrent
					// encode calls are serialized and each copy is taken before another call
					// evaluates.
					return encodeEvaluable.evaluate(conformed)
							.reshape(latentDim, latentLength)
							.clone();
				}
			} finally {
				// The conformed input is freed whether evaluation succeeds or throws.
				conformed.destroy();
			}
		}
	}

	@Override
	public synchronized Lease lease() {
		// A lease is refused after destroy, even while earlier leases are still open.
		if (destroyed) {
			throw new IllegalStateException("The shared Stable Audio 3 encoder has been released");
		}

		leases++;
		return new Lease();
	}

	synchronized int leaseCount() { return leases; }

	@Override
	public synchronized void destroy() {
		destroyed = true;

		// While leases are outstanding, freeing is left to the last Lease.close.
		if (leases == 0) free();
	}

	/** A balanced use of the shared compiled-producer graphs. */
	public final class Lease implements Leasable.Hold {
		private boolean closed;

		private Lease() { }

		@Override
		public void close() {
			synchronized (SharedStableAudio3Encoder.this) {
				// Closing twice decrements the count only once, so the count never drops below the
				// number of open leases.
				if (closed) return;

				closed = true;
				leases--;
				if (destroyed && leases == 0) free();
			}
		}
	}

	private void free() {
		// Both destroy and a final close can reach free, and this flag makes the resources be
		// destroyed only once.
		if (freed) return;

		freed = true;
		Destroyable.destroy(encoder);
		for (AutoEncoder analysisEncoder : analysisEncoders) Destroyable.destroy(analysisEncoder);
		Destroyable.destroy(weights);
		weights = null;
	}
}
