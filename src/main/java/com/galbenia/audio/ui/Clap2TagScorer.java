/*
 * Scores audio against a tag vocabulary by passing the resampled first channel to the model and
 * returning one score per vocabulary tag.
 */
package com.galbenia.audio.ui;

import java.util.Objects;

import org.galbenia.audio.data.WaveData;
import org.galbenia.collect.PackedCollection;
import org.galbenia.ml.clap.Clap2;
import org.galbenia.ml.clap.Clap2Config;
import org.galbenia.ml.clap.TagVocabulary;

/**
 * A {@link TagScorer} backed by a CLAP2 model.
 */
public class Clap2TagScorer implements TagScorer {
	private final Clap2 model;

	/**
	 * @param model the model to score with
	 */
	public Clap2TagScorer(Clap2 model) {
		this.model = Objects.requireNonNull(model, "model");
	}

	@Override
	public double[] score(WaveData audio, TagVocabulary vocabulary) {
		PackedCollection clip = audio.resample(0, 32000).getChannelData(0);
		// Only the first vocabulary.size() values are copied, one per tag in vocabulary order.
		return model.scores(clip, vocabulary).toArray(0, vocabulary.size());
	}

	@Override
	public int getMinimumFrames(int sampleRate) {
		// The minimum clip length comes from the model configuration for the given rate.
		return Clap2Config.minimumClipFrames(sampleRate);
	}
}
