/*
 * The contract for audio autoencoders: encode turns audio of shape [batch, channels, samples] into
 * latents of shape [batch, latentDim, frames], decode turns such latents back into audio. Both
 * build deferred computations from producers. The rates say how many audio samples and how many
 * latent frames make one second, and the maximum duration bounds the audio one call takes.
 */
package org.galbenia.ml.audio;

import io.galbenia.lifecycle.Destroyable;
import io.galbenia.relation.Producer;

import org.galbenia.collect.PackedCollection;

/**
 * An encoder of audio into a latent sequence, with the decoder that goes back.
 */
public interface AutoEncoder extends Destroyable {
	/**
	 * The deferred latent of the given audio.
	 *
	 * @param audio audio of shape [batch, channels, samples]
	 * @return a producer of shape [batch, latentDim, frames]
	 */
	Producer<PackedCollection> encode(Producer<PackedCollection> audio);

	/**
	 * The deferred audio of the given latent.
	 *
	 * @param latent a latent of shape [batch, latentDim, frames]
	 * @return a producer of shape [batch, channels, samples]
	 */
	Producer<PackedCollection> decode(Producer<PackedCollection> latent);

	/** The audio sample rate, in Hz. */
	double getSampleRate();

	/** The number of latent frames per second of audio. */
	double getLatentSampleRate();

	/** The longest audio, in seconds, that one call takes. */
	double getMaximumDuration();
}
