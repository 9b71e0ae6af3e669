/*
 * The contract for feature models the library runs over each sound: given audio at the rate the
 * model takes, a grid of features of shape [frames, bins] at the feature rate, named by the
 * model's identifier so that features of different models are never compared.
 */
package org.galbenia.audio.data;

import org.galbenia.collect.PackedCollection;

/**
 * Computes features of audio.
 */
public interface WaveDataFeatureProvider {
	/** The identifier of the model, under which its features are stored. */
	String getModelIdentifier();

	/** The sample rate of the audio this provider takes, in Hz. */
	int getAudioSampleRate();

	/** The number of feature frames per second of audio. */
	double getFeatureSampleRate();

	/**
	 * The features of the given audio (already at {@link #getAudioSampleRate()}), of shape
	 * [frames, bins].
	 */
	PackedCollection computeFeatures(WaveData waveData);
}
