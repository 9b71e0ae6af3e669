package com.galbenia.audio.ui;

import io.galbenia.lifecycle.Destroyable;
import io.galbenia.relation.Evaluable;
import io.galbenia.relation.Producer;

import org.galbenia.audio.data.WaveData;
import org.galbenia.collect.PackedCollection;
import org.galbenia.ml.audio.AutoEncoder;
import org.galbenia.studio.ml.AutoEncoderFeatureProvider;
import org.galbenia.studio.ml.CompiledModelAutoEncoder;

/**
 * A {@link AutoEncoderFeatureProvider} that conforms input audio to the model's
 * configured shape ({@code channels} × {@code samples} sample frames)
 * before encoding.
 *
 * <p>All reshapes and evaluations are kept inside a {@code synchronized} block on
 * the autoencoder instance.</p>
 *
 * <p>The tensors returned by {@link #computeFeatures} are the transpose of the
 * encoded latent, with shape {@code (frames, bins)}.</p>
 *
 * @see CompiledModelAutoEncoder
 */
public class ConformingAutoEncoderFeatureProvider extends AutoEncoderFeatureProvider implements Destroyable {

	/**
	 * Released by destroy(); the encoder itself is never destroyed here.
	 */
	private final Destroyable owned;
	private final int channels;
	private final int samples;

	/**
	 * Compiled lazily on first use and reused; all later calls go through the same compiled
	 * kernel.
	 */
	private Evaluable<PackedCollection> encodeEvaluable;
	private Evaluable<PackedCollection> transposeEvaluable;

	/**
	 * Constructs a provider for an arbitrary {@link AutoEncoder}.
	 *
	 * @param encoder          the autoencoder used to compute features.
	 * @param owned            an object to destroy when {@link #destroy()} is called.
	 * @param modelIdentifier  string identifier for this provider.
	 * @param channels         number of audio channels to conform input to.
	 * @param samples          number of sample frames to conform input to.
	 */
	public ConformingAutoEncoderFeatureProvider(AutoEncoder encoder,
												Destroyable owned,
												String modelIdentifier,
												int channels, int samples) {
		super(encoder, modelIdentifier);
		this.owned = owned;
		this.channels = channels;
		this.samples = samples;
	}

	/**
	 * Convenience constructor that reads audio dimensions from the autoencoder's
	 * {@link CompiledModelAutoEncoder#getAudioShape()}.
	 *
	 * @param encoder          the compiled autoencoder.
	 * @param owned            an object to destroy when {@link #destroy()} is called.
	 * @param modelIdentifier  string identifier for this provider.
	 */
	public ConformingAutoEncoderFeatureProvider(CompiledModelAutoEncoder encoder,
												Destroyable owned,
												String modelIdentifier) {
		this(encoder, owned, modelIdentifier,
				encoder.getAudioShape().length(1),
				encoder.getAudioShape().length(2));
	}

	@Override
	public PackedCollection computeFeatures(WaveData waveData) {
		// Conformed to the configured shape before the lock is taken; the extra leading 1 is a
		// batch dimension of one.
		PackedCollection conformed = waveData.conform(channels, samples).reshape(1, channels, samples);
		try {
			// Both the lazy compilation below and the evaluation run under this lock, so two
			// threads sharing the autoencoder cannot compile twice or interleave evaluations.
			synchronized (getAutoEncoder()) {
				PackedCollection latent = encode().evaluate(conformed);
				try {
					// The latent is read as (1, bins, frames); for example, a latent of shape (1, 64,
					// 215) gives bins 64 and frames 215, and the result is (215, 64).
					int bins = latent.getShape().length(1);
					int frames = latent.getShape().length(2);
					return transpose(bins, frames).evaluate(latent.reshape(bins, frames));
				} finally {
					latent.destroy();
				}
			}
		} finally {
			// The conformed input is released even when encoding throws; the returned features are
			// not destroyed here.
			conformed.destroy();
		}
	}

	private Evaluable<PackedCollection> encode() {
		if (encodeEvaluable == null) {
			Producer<PackedCollection> input = v(shape(1, channels, samples), 0);
			encodeEvaluable = getAutoEncoder().encode(input).get();
		}
		return encodeEvaluable;
	}

	/**
	 * Only the first call's bins and frames shape the cached transpose; later calls with other
	 * dimensions reuse it unchanged.
	 */
	private Evaluable<PackedCollection> transpose(int bins, int frames) {
		if (transposeEvaluable == null) {
			transposeEvaluable = c(v(shape(bins, frames), 0)).transpose().get();
		}
		return transposeEvaluable;
	}

	@Override
	public void destroy() {
		// Destroys only the owned object passed in at construction.
		Destroyable.destroy(owned);
	}
}
