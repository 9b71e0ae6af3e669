/*
 * Library features from an audio autoencoder: the latent of a sound, read frame by frame. The
 * audio is laid out as one clip [1, channels, frames] (conformed first to the encoder's fixed input
 * shape when it has one), encoded, and the [latentDim, latentFrames] latent transposed to the
 * [frames, bins] grid the library stores. The audio rate and the feature rate are the encoder's.
 */
package org.galbenia.studio.ml;

import io.galbenia.collect.TraversalPolicy;

import org.galbenia.CodeFeatures;
import org.galbenia.audio.data.WaveData;
import org.galbenia.audio.data.WaveDataFeatureProvider;
import org.galbenia.collect.PackedCollection;
import org.galbenia.ml.audio.AutoEncoder;

/**
 * A {@link WaveDataFeatureProvider} whose features are the latents of an {@link AutoEncoder}.
 */
public class AutoEncoderFeatureProvider implements WaveDataFeatureProvider, CodeFeatures {
	private final AutoEncoder autoEncoder;
	private final String modelIdentifier;

	/**
	 * @param autoEncoder     the encoder of the features
	 * @param modelIdentifier the identifier under which the features are stored
	 */
	public AutoEncoderFeatureProvider(AutoEncoder autoEncoder, String modelIdentifier) {
		if (autoEncoder == null) throw new IllegalArgumentException("No autoencoder");
		this.autoEncoder = autoEncoder;
		this.modelIdentifier = modelIdentifier;
	}

	/** The encoder of the features. */
	public AutoEncoder getAutoEncoder() { return autoEncoder; }

	@Override
	public String getModelIdentifier() { return modelIdentifier; }

	/** The encoder's sample rate, rounded down to whole hertz. */
	@Override
	public int getAudioSampleRate() { return (int) autoEncoder.getSampleRate(); }

	/** The encoder's latent frames per second. */
	@Override
	public double getFeatureSampleRate() { return autoEncoder.getLatentSampleRate(); }

	/**
	 * The latent of the audio as [latentFrames, latentDim]. An encoder of fixed input shape
	 * (a {@link CompiledModelAutoEncoder}) gets the audio conformed to that shape: channels
	 * mixed or copied, frames cut or padded with silence.
	 */
	@Override
	public PackedCollection computeFeatures(WaveData waveData) {
		int channels = waveData.getChannelCount();
		int frames = waveData.getFrameCount();
		if (autoEncoder instanceof CompiledModelAutoEncoder compiled) {
			TraversalPolicy shape = compiled.getAudioShape();
			channels = shape.length(1);
			frames = shape.length(2);
		}

		PackedCollection audio = waveData.conform(channels, frames).reshape(1, channels, frames);
		try {
			PackedCollection latent = autoEncoder.encode(cp(audio)).get().evaluate();
			try {
				int bins = latent.getShape().length(1);
				int count = latent.getShape().length(2);
				return c(cp(latent.reshape(bins, count))).transpose().evaluate();
			} finally {
				latent.destroy();
			}
		} finally {
			audio.destroy();
		}
	}
}
