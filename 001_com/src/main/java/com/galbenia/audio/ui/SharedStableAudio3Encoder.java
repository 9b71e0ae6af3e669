/*
 * Builds a compiled encoder-only model from a weight dictionary and shares it, forwarding the
 * AutoEncoder calls to that compiled encoder. The encode(WaveData) path conforms the audio to a
 * fixed channel count and length, compiles one evaluable on first use under the instance lock, and
 * reshapes the output to latentDim by latentLength. A lease count, guarded by the instance
 * monitor, controls lifetime: destroy marks the encoder destroyed and frees it only when no lease
 * is open, otherwise the last Lease.close frees it, and lease() throws after destroy.
 */
package com.galbenia.audio.ui;

import io.galbenia.collect.TraversalPolicy;
import io.galbenia.lifecycle.Destroyable;
import io.galbenia.relation.Evaluable;
import io.galbenia.relation.Producer;

import java.io.IOException;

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
 * Shares one compiled Stable Audio 3 autoencoder between users; resources are
 * freed only once the encoder is destroyed and every {@link Lease} is closed.
 */
public class SharedStableAudio3Encoder implements AutoEncoder, CodeFeatures {
	private StateDictionary weights;
	private final AutoEncoder encoder;
	private final int audioLength, channels, latentDim, latentLength;
	/**
	 * Volatile so isDestroyed can read it without the lock; it is only written under the monitor.
	 */
	private volatile boolean destroyed;
	/**
	 * Makes free run its body at most once, even if destroy is called again after the last lease
	 * closed.
	 */
	private boolean freed;
	private int leases;
	private Evaluable<PackedCollection> encodeEvaluable;

	protected SharedStableAudio3Encoder(StateDictionary weights, AutoEncoder encoder, int audioLength,
										int channels, int latentDim, int latentLength) {
		this.weights = weights;
		this.encoder = encoder;
		this.audioLength = audioLength;
		this.channels = channels;
		this.latentDim = latentDim;
		this.latentLength = latentLength;
	}

	public static SharedStableAudio3Encoder of(AssetGroup autoencoder) throws IOException {
		return of(new StateDictionary(autoencoder.getAllAssets()));
	}

	public static SharedStableAudio3Encoder of(StateDictionary weights) {
		SAMEAutoEncoder autoencoder = SAMEAutoEncoder.small(weights);
		// 44100 * 17 = 749700 samples, seventeen seconds at 44100 Hz; the autoencoder aligns that
		// count and the result is then capped.
		int coveredSamples = (int) Math.round(44100.0 * 17);
		int audioLength = Math.min(5292032,
				autoencoder.alignedAudioLength(coveredSamples));
		// Batch size 1 matches the shape of the input the evaluable is built for in
		// encode(WaveData).
		Model encoderModel = new Model(new TraversalPolicy(1, autoencoder.getChannels(), audioLength));
		encoderModel.add(autoencoder.encoder(1, audioLength));
		CompiledModelAutoEncoder encoder = new CompiledModelAutoEncoder(
				encoderModel.compile(false), null,
				44100, 44100.0 / autoencoder.getDownsamplingRatio(), 11);
		return new SharedStableAudio3Encoder(weights, encoder, audioLength, autoencoder.getChannels(),
				autoencoder.getLatentDim(), autoencoder.latentLength(audioLength));
	}

	@Override
	public Producer<PackedCollection> encode(Producer<PackedCollection> input) {
		return encoder.encode(input);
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

	public StateDictionary getWeights() { return weights; }

	public int getAudioLength() { return audioLength; }

	public int getChannels() { return channels; }

	public int getLatentDim() { return latentDim; }

	public int getLatentLength() { return latentLength; }

	public boolean isDestroyed() { return destroyed; }

	public PackedCollection encode(WaveData source) {
		// The lease keeps free from running while this call still uses the encoder; after destroy,
		// lease() throws before any work is done.
		try (Lease lease = lease()) {
			PackedCollection conformed = source.conform(channels, audioLength)
					.reshape(1, channels, audioLength);
			try {
				synchronized (this) {
					if (encodeEvaluable == null) {
						// Compiled only once, on the first call; input 0 is the conformed
						// collection passed to evaluate.
						encodeEvaluable = encode(v(shape(1, channels, audioLength), 0)).get();
					}
					return encodeEvaluable.evaluate(conformed)
							.reshape(latentDim, latentLength)
							.clone();
				}
			} finally {
				// Runs whether evaluation succeeds or throws, so the conformed input is always
				// released.
				conformed.destroy();
			}
		}
	}

	public synchronized Lease lease() {
		if (destroyed) {
			throw new IllegalStateException("The shared Stable Audio 3 encoder has been released");
		}

		leases++;
		return new Lease();
	}

	@Override
	public synchronized void destroy() {
		destroyed = true;
		if (leases == 0) {
			free();
		}
	}

	public final class Lease implements AutoCloseable {
		private boolean closed;

		private Lease() { }

		@Override
		public void close() {
			synchronized (SharedStableAudio3Encoder.this) {
				// A second close is ignored, so one lease never decrements the count twice.
				if (closed) return;
				closed = true;
				leases--;
				if (destroyed && leases == 0) {
					free();
				}
			}
		}
	}

	private void free() {
		if (freed) return;
		freed = true;
		Destroyable.destroy(encoder);
		Destroyable.destroy(weights);
		// After freeing, getWeights returns null.
		weights = null;
	}
}
