/*
 * An AutoEncoder made of compiled models: the encoder model turns audio of its input shape into a
 * latent, the optional decoder model turns a latent back into audio. encode and decode give
 * deferred computations that, when evaluated, evaluate their input and run it through the model;
 * each result is a fresh copy, since a compiled model overwrites its output buffer on every run.
 * destroy releases both models.
 */
package org.galbenia.studio.ml;

import io.galbenia.collect.TraversalPolicy;
import io.galbenia.relation.Producer;

import java.util.List;

import org.galbenia.collect.PackedCollection;
import org.galbenia.collect.computations.CollectionComputation;
import org.galbenia.ml.audio.AutoEncoder;
import org.galbenia.model.CompiledModel;

/**
 * An {@link AutoEncoder} backed by a compiled encoder and an optional compiled decoder.
 */
public class CompiledModelAutoEncoder implements AutoEncoder {
	private final CompiledModel encoder;
	private final CompiledModel decoder;
	private final double sampleRate;
	private final double latentSampleRate;
	private final double maximumDuration;

	/**
	 * @param encoder          the compiled encoder, taking audio of shape [batch, channels, samples]
	 * @param decoder          the compiled decoder, or null when this autoencoder only encodes
	 * @param sampleRate       the audio sample rate, in Hz
	 * @param latentSampleRate the latent frames per second of audio
	 * @param maximumDuration  the longest audio one call takes, in seconds
	 */
	public CompiledModelAutoEncoder(CompiledModel encoder, CompiledModel decoder,
									double sampleRate, double latentSampleRate, double maximumDuration) {
		if (encoder == null) throw new IllegalArgumentException("No encoder model");
		this.encoder = encoder;
		this.decoder = decoder;
		this.sampleRate = sampleRate;
		this.latentSampleRate = latentSampleRate;
		this.maximumDuration = maximumDuration;
	}

	/** The audio shape the encoder takes, [batch, channels, samples]. */
	public TraversalPolicy getAudioShape() { return encoder.getInputShape(); }

	/** The latent shape the encoder gives. */
	public TraversalPolicy getLatentShape() { return encoder.getOutputShape(); }

	@Override
	public Producer<PackedCollection> encode(Producer<PackedCollection> audio) {
		return run("encode", encoder, audio);
	}

	/**
	 * @throws UnsupportedOperationException when this autoencoder has no decoder
	 */
	@Override
	public Producer<PackedCollection> decode(Producer<PackedCollection> latent) {
		if (decoder == null) throw new UnsupportedOperationException("This autoencoder has no decoder");
		return run("decode", decoder, latent);
	}

	private static Producer<PackedCollection> run(String name, CompiledModel model, Producer<PackedCollection> input) {
		return new CollectionComputation(name, model.getOutputShape(), (in, args) -> {
			// The model's output buffer is reused by its next run, so a copy is returned.
			synchronized (model) {
				return model.forward(in[0]).clone();
			}
		}, List.of(input));
	}

	@Override
	public double getSampleRate() { return sampleRate; }

	@Override
	public double getLatentSampleRate() { return latentSampleRate; }

	@Override
	public double getMaximumDuration() { return maximumDuration; }

	/** Releases both models. */
	@Override
	public void destroy() {
		encoder.destroy();
		if (decoder != null) decoder.destroy();
	}
}
