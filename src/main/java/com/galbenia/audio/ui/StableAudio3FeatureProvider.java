/*
 * Both public constructors build one SharedStableAudio3Encoder and pass it to the private
 * constructor, which hands it to the superclass twice along with a fixed identifier string. Only
 * the AssetGroup path declares IOException.
 */
package com.galbenia.audio.ui;

import java.io.IOException;

import org.galbenia.ml.StateDictionary;
import org.galbenia.persist.assets.AssetGroup;

/**
 * {@link ConformingAutoEncoderFeatureProvider} backed by a shared Stable Audio 3 autoencoder,
 * built either from an {@link AssetGroup} or from a {@link StateDictionary} of weights.
 * The same shared instance serves as both encoder and decoder.
 */
public class StableAudio3FeatureProvider extends ConformingAutoEncoderFeatureProvider {
	public StableAudio3FeatureProvider(AssetGroup autoencoder) throws IOException {
		this(SharedStableAudio3Encoder.of(autoencoder));
	}

	public StableAudio3FeatureProvider(StateDictionary weights) {
		this(SharedStableAudio3Encoder.of(weights));
	}

	private StableAudio3FeatureProvider(SharedStableAudio3Encoder encoder) {
		super(encoder, encoder, "stable-audio-3-autoencoder-full");
	}
}
