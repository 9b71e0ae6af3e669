/*
 * Defines the scoring step that VocabularyTagger delegates to: an implementation returns one score
 * per tag, in vocabulary order, and may raise the minimum audio length that canScore checks before
 * any scoring.
 */
package com.galbenia.audio.ui;

import org.galbenia.audio.data.WaveData;
import org.galbenia.ml.clap.TagVocabulary;

/**
 * Produces one score per vocabulary tag for a body of audio. The vocabulary
 * itself is fixed data ({@link TagVocabulary}); this interface is the seam at
 * which the scoring enters the tagger.
 *
 * @see VocabularyTagger
 */
@FunctionalInterface
public interface TagScorer {
	/**
	 * Score the given audio against every tag of the given vocabulary.
	 *
	 * @param audio The audio to score. The tagger only passes audio for which
	 * 			{@link #canScore(WaveData)} is true.
	 * @param vocabulary The vocabulary to score against.
	 * @return The score of the audio against each tag, in the order of
	 * 			{@link TagVocabulary#getTags()}.
	 */
	double[] score(WaveData audio, TagVocabulary vocabulary);

	/**
	 * The smallest number of frames of the given rate that this scorer can
	 * analyze. Shorter audio is not scored at all. The default of one frame
	 * means anything that can be scored at all can be tagged.
	 *
	 * @param sampleRate The sample rate of the audio, in frames per second.
	 * @return The minimum number of frames the scorer can analyze.
	 */
	default int getMinimumFrames(int sampleRate) {
		// Overriding this alone tightens canScore, and VocabularyTagger reports the same value as
		// its minimum analysis frames.
		return 1;
	}

	/**
	 * Whether the given audio is long enough for this scorer to analyze.
	 *
	 * @param audio The audio to be scored, or null.
	 * @return false if vocabulary tagging should skip the audio entirely.
	 */
	default boolean canScore(WaveData audio) {
		// The checks short-circuit in order, so null audio or null data never reaches
		// getSampleRate; with a 48000 rate and a minimum of 48000 frames, 47999 frames are
		// rejected.
		return audio != null
				&& audio.getData() != null
				&& audio.getSampleRate() > 0
				&& audio.getFrameCount() >= getMinimumFrames(audio.getSampleRate());
	}
}
