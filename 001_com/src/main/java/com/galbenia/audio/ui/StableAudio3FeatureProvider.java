/*
 * Builds a shared encoder from an asset group or a weight dictionary and passes it to the
 * conforming provider as both arguments, together with its channel count and aligned audio length.
 */
package com.galbenia.audio.ui;

import java.io.IOException;

import org.galbenia.ml.StateDictionary;
import org.galbenia.persist.assets.AssetGroup;

public class StableAudio3FeatureProvider extends ConformingAutoEncoderFeatureProvider {
	public StableAudio3FeatureProvider(AssetGroup autoencoder) throws IOException {
		this(SharedStableAudio3Encoder.of(autoencoder));
	}

	public StableAudio3FeatureProvider(StateDictionary weights) {
		this(SharedStableAudio3Encoder.of(weights));
	}

	private StableAudio3FeatureProvider(SharedStableAudio3Encoder encoder) {
		super(encoder, encoder, "stable-audio-3-autoencoder-full",
				encoder.getChannels(), encoder.getAudioLength());
	}
}
