/*
 * Scores audio with a TagScorer, pairs each score with its vocabulary tag's label, and stores the
 * result in a WaveDetails under a TagModelVersion built from the model identifier and the
 * vocabulary's version. One tag overload takes the audio from the details, the other scores audio
 * supplied separately; both return false without scoring when tags of this version already exist
 * or the scorer rejects the audio, and true once new tags are stored.
 */
package com.galbenia.audio.ui;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.galbenia.audio.data.TagModelVersion;
import org.galbenia.audio.data.WaveData;
import org.galbenia.audio.data.WaveDetails;
import org.galbenia.audio.data.WaveTagProvider;
import org.galbenia.audio.data.WaveTags;
import org.galbenia.ml.clap.TagVocabulary;

/**
 * A {@link WaveTagProvider} that tags audio against a controlled
 * {@link TagVocabulary}.
 * <p>
 * A {@link WaveDetails} already carrying the {@linkplain TagModelVersion version}
 * this tagger would produce is not tagged again. The version is the model
 * identifier together with the vocabulary version, so a change to either
 * reads as stale.
 * <p>
 * The audio itself is scored by the {@link TagScorer} it was constructed with.
 *
 * @see TagScorer
 */
public class VocabularyTagger implements WaveTagProvider {
	private final TagVocabulary vocabulary;
	private final TagScorer scorer;
	private final TagModelVersion version;

	/**
	 * @param modelIdentifier Identifier of the model that will produce the
	 * 			scores.
	 * @param vocabulary The tag vocabulary. Its own version becomes part of the
	 * 			{@linkplain #getVersion() version} this tagger produces.
	 * @param scorer Produces the per-tag score for a body of audio.
	 */
	public VocabularyTagger(String modelIdentifier, TagVocabulary vocabulary, TagScorer scorer) {
		this.vocabulary = Objects.requireNonNull(vocabulary, "vocabulary");
		this.scorer = Objects.requireNonNull(scorer, "scorer");
		// The vocabulary's version is read once here, so a later change to it is not reflected by
		// this instance.
		this.version = new TagModelVersion(Objects.requireNonNull(modelIdentifier, "modelIdentifier"),
				vocabulary.getVersion());
	}

	/**
	 * The version of tags this tagger produces, and therefore the name under
	 * which its tags are recorded in a {@link WaveDetails}.
	 */
	public TagModelVersion getVersion() {
		return version;
	}

	@Override
	public TagModelVersion getTagVersion() {
		return version;
	}

	@Override
	public int getMinimumAnalysisFrames(int sampleRate) {
		return scorer.getMinimumFrames(sampleRate);
	}

	@Override
	public boolean tag(WaveDetails details) {
		// Details without data are skipped, returning false before any audio is fetched or scored.
		if (details == null || details.getData() == null) return false;
		return tag(details, details.getWaveData());
	}

	/**
	 * {@inheritDoc} The supplied audio is what is scored, and the resulting
	 * tags are recorded under {@code details}.
	 */
	@Override
	public boolean tag(WaveDetails details, WaveData audio) {
		// Existing tags under this version make tagging a no-op, so repeated calls on the same
		// details score only once.
		if (details == null || details.getTags(version) != null) return false;
		if (!scorer.canScore(audio)) return false;

		double[] scores = scorer.score(audio, vocabulary);

		List<TagVocabulary.Tag> tags = vocabulary.getTags();
		// A count mismatch throws rather than returning false, since pairing would misalign
		// labels; 12 scores for 10 tags reports "Scorer returned 12 scores for a vocabulary of 10
		// tags".
		if (scores == null || scores.length != tags.size()) {
			throw new IllegalArgumentException("Scorer returned " +
					(scores == null ? "no" : String.valueOf(scores.length)) +
					" scores for a vocabulary of " + tags.size() + " tags");
		}

		// LinkedHashMap keeps vocabulary order; if two tags share a label, the later score
		// replaces the earlier one.
		Map<String, Double> labelled = new LinkedHashMap<>();
		for (int i = 0; i < tags.size(); i++) {
			labelled.put(tags.get(i).getLabel(), scores[i]);
		}

		details.putTags(new WaveTags(version, labelled));
		return true;
	}
}
