/*
 * Turns per-sample tag scores into category suggestions in two passes over the scored samples.
 * matches first resolves each sample to a canonical path and reads one score per vocabulary tag,
 * then computes each tag's mean over all scored samples. For every sample it then subtracts those
 * means, keeps the highest centered tags of each group up to topRank, and records the sample under
 * those that reach matchScore. suggest then drops tags with fewer than minSamples paths and sorts
 * the rest by path count. The samples stream is consumed once, and the three parameters are fixed
 * at construction.
 */
package com.galbenia.audio.ui;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.galbenia.audio.data.TagModelVersion;
import org.galbenia.audio.data.WaveDetails;
import org.galbenia.audio.data.WaveTags;
import org.galbenia.ml.clap.TagVocabulary;

/**
 * Computes {@link CategorySuggestion}s from the tags computed for a library.
 * <p>
 * Each tag score is compared with that tag's average over all scored
 * samples, so a tag that scores highly on every sample does not match them
 * all. Within each tag group, only the {@link #getTopRank() top ranked} tags
 * of a sample, by this centered score, can match it, and only if they meet
 * the {@link #getMatchScore() match score}. A tag is proposed once at least
 * {@link #getMinSamples() minSamples} samples match it.
 */
public class CategorySuggestionFactory {
	/** The score, relative to the tag's library average, a sample must meet for a tag to match it. */
	public static final double DEFAULT_MATCH_SCORE = 1e-6;

	/**
	 * The number of strongest tags, relative to their library averages, of
	 * each tag group that may match a sample.
	 */
	public static final int DEFAULT_TOP_RANK = 1;

	/** The number of samples that must match a tag, for that tag to be proposed. */
	public static final int DEFAULT_MIN_SAMPLES = 3;

	private final double matchScore;
	private final int topRank;
	private final int minSamples;

	/**
	 * @param matchScore the centered score a sample must meet for a tag to match it
	 * @param topRank    the number of strongest tags of each group, by
	 *                   centered score, that may match a sample; at least 1
	 * @param minSamples the number of samples that must match a tag, for
	 *                   the tag to be proposed; at least 1
	 */
	public CategorySuggestionFactory(double matchScore, int topRank, int minSamples) {
		// A topRank below 1 would let no tag match, and a minSamples below 1 would propose tags
		// with no samples, so both are rejected.
		if (topRank < 1) throw new IllegalArgumentException("topRank must be at least 1");
		if (minSamples < 1) throw new IllegalArgumentException("minSamples must be at least 1");
		this.matchScore = matchScore;
		this.topRank = topRank;
		this.minSamples = minSamples;
	}

	/** The factory initialized with default values for the parameters. */
	public static CategorySuggestionFactory withDefaults() {
		return new CategorySuggestionFactory(DEFAULT_MATCH_SCORE, DEFAULT_TOP_RANK, DEFAULT_MIN_SAMPLES);
	}

	/** @return the centered score a sample must meet for a tag to match it */
	public double getMatchScore() {
		return matchScore;
	}

	/** @return the number of strongest tags of each group that may match a sample */
	public int getTopRank() {
		return topRank;
	}

	/** @return the number of samples that must match a tag, for the tag to be proposed */
	public int getMinSamples() {
		return minSamples;
	}

	/**
	 * Computes the suggestions which a set of library samples gives rise to,
	 * treating all tags as one group.
	 *
	 * @param vocabulary the tags to be matched
	 * @param version    the version of the tags to be read from the samples
	 * @param samples    the samples being examined
	 * @param resolver   resolves a sample identifier to its file, or
	 *                   {@code null}
	 * @return the suggestions, sorted by size
	 */
	public List<CategorySuggestion> suggest(TagVocabulary vocabulary, TagModelVersion version,
											Stream<WaveDetails> samples, Function<String, File> resolver) {
		return suggest(vocabulary, Map.of(), version, samples, resolver);
	}

	/**
	 * Computes the suggestions which a set of library samples gives rise to.
	 * See {@link #suggest(TagVocabulary, TagModelVersion, Stream, Function)}.
	 *
	 * @param groups the group of each tag, by label; a tag which belongs to
	 *               no group is ranked among the other ungrouped tags
	 * @return the suggestions, sorted by size
	 */
	public List<CategorySuggestion> suggest(TagVocabulary vocabulary, Map<String, String> groups,
											TagModelVersion version,
											Stream<WaveDetails> samples, Function<String, File> resolver) {
		return suggest(matches(vocabulary, groups, version, samples, resolver));
	}

	/**
	 * Computes the suggestions contributed by each of the given tag matches.
	 *
	 * @param matches the path of each matching sample, by tag label - see
	 *                {@link #matches}
	 * @return the suggestions, sorted by size
	 */
	public List<CategorySuggestion> suggest(Map<String, Set<String>> matches) {
		return matches.entrySet().stream()
				.filter(e -> e.getValue().size() >= minSamples)
				.map(e -> new CategorySuggestion(e.getKey(), new ArrayList<>(e.getValue())))
				.sorted(Comparator.comparingInt(CategorySuggestion::count).reversed())
				.toList();
	}

	/**
	 * Computes the path of each sample matching each tag, treating all tags
	 * as one group.
	 * <p>
	 * A missing score is read as {@code NaN}; it does not participate in
	 * the tag average, nor can it match.
	 *
	 * @return the matches, by tag label - never {@code null}
	 */
	public Map<String, Set<String>> matches(TagVocabulary vocabulary, TagModelVersion version,
											Stream<WaveDetails> samples, Function<String, File> resolver) {
		return matches(vocabulary, Map.of(), version, samples, resolver);
	}

	/**
	 * Computes the path of each sample matching each tag, ranking tags only
	 * among the other tags of their group.
	 *
	 * @return the matches, by tag label in vocabulary order - empty if there
	 *         is no vocabulary, version or tag
	 */
	public Map<String, Set<String>> matches(TagVocabulary vocabulary, Map<String, String> groups,
											TagModelVersion version,
											Stream<WaveDetails> samples, Function<String, File> resolver) {
		// An empty immutable map is returned before the samples stream is touched.
		if (vocabulary == null || version == null || vocabulary.size() == 0) return Map.of();

		List<String> labels = vocabulary.getTags().stream()
				.map(TagVocabulary.Tag::getLabel).toList();

		// Samples that cannot be resolved or lack tags for the version yield null and are dropped
		// here, so they affect neither the means nor the matches.
		List<ScoredSample> scored = samples.map(details -> scored(details, version, labels, resolver))
				.filter(s -> s != null).toList();

		// Each score is compared with the tag's average over all scored samples.
		double[] means = means(scored, labels.size());

		List<String> tagGroups = labels.stream()
				.map(l -> groups.getOrDefault(l, "")).toList();

		Map<String, Set<String>> matches = new LinkedHashMap<>();
		// Every label is seeded, so tags without matches still appear with an empty set; TreeSet
		// keeps paths sorted and collapses samples that resolve to the same canonical path.
		labels.forEach(label -> matches.put(label, new TreeSet<>()));

		for (ScoredSample sample : scored) {
			for (int tag : matchingTags(sample.scores, means, tagGroups)) {
				// The lookup always finds a set, because every label was seeded above.
				matches.get(labels.get(tag)).add(sample.path);
			}
		}

		return matches;
	}

	/**
	 * @param scores the score of each tag for one sample
	 * @param means  the mean score of each tag, over the samples
	 * @param groups the group of each tag, in the same order as the scores
	 * @return the tags matching the sample - the strongest {@link #topRank}
	 *         tags of each group which meet the match score
	 */
	private int[] matchingTags(double[] scores, double[] means, List<String> groups) {
		double[] centered = new double[scores.length];
		for (int t = 0; t < scores.length; t++) {
			// A NaN score or a NaN mean gives a NaN centered value, which is excluded from ranking
			// below; a score of 0.5 against a mean of 0.2 gives 0.3.
			centered[t] = scores[t] - means[t];
		}

		// Tags are ranked only against the other tags of their group; tags
		// without a group share the empty group.
		Map<String, List<Integer>> byGroup = IntStream.range(0, scores.length)
				.filter(t -> !Double.isNaN(centered[t]))
				.boxed()
				.collect(Collectors.groupingBy(groups::get, LinkedHashMap::new, Collectors.toList()));

		// The limit applies before the threshold: with topRank 1 and centered values 0.3 and 0.1
		// in one group, only the first is considered, and if it falls below matchScore no tag of
		// that group matches.
		return byGroup.values().stream()
				.flatMap(tags -> tags.stream()
						.sorted(Comparator.<Integer>comparingDouble(tag -> centered[tag]).reversed())
						.limit(topRank))
				.filter(tag -> centered[tag] >= matchScore)
				.mapToInt(Integer::intValue)
				.toArray();
	}

	/**
	 * @param scored    the scored samples
	 * @param tagCount  the number of vocabulary tags
	 * @return the mean score of each tag, over the samples - {@code NaN}
	 *         where every sample is missing it
	 */
	private static double[] means(List<ScoredSample> scored, int tagCount) {
		// Means use only present scores: scores of 0.2, missing and 0.4 for one tag give a mean of
		// 0.3 over two samples.
		double[] sums = new double[tagCount];
		int[] counts = new int[tagCount];

		for (ScoredSample sample : scored) {
			for (int t = 0; t < tagCount; t++) {
				if (!Double.isNaN(sample.scores[t])) {
					sums[t] += sample.scores[t];
					counts[t]++;
				}
			}
		}

		double[] means = new double[tagCount];
		for (int t = 0; t < tagCount; t++) {
			// A tag that no sample has gets NaN, which makes every centered value for that tag
			// NaN, so it can never match.
			means[t] = counts[t] == 0 ? Double.NaN : sums[t] / counts[t];
		}
		return means;
	}

	/**
	 * Reads the tag scores of a sample, by tag label, resolving it to its
	 * canonical path. A sample which cannot be resolved, or lacks tags for
	 * the model version, is skipped.
	 *
	 * @return the scored sample, or {@code null}
	 */
	private static ScoredSample scored(WaveDetails details, TagModelVersion version,
									   List<String> labels, Function<String, File> resolver) {
		WaveTags tags = details.getTags(version);
		if (tags == null || details.getIdentifier() == null) return null;

		File file = resolver.apply(details.getIdentifier());
		// An identifier the resolver cannot map to a file is skipped, as is a file whose canonical
		// path cannot be read.
		if (file == null) return null;

		String path;
		try {
			path = file.getCanonicalPath();
		} catch (IOException e) {
			return null;
		}

		Map<String, Double> byLabel = tags.getTags();
		double[] scores = new double[labels.size()];
		for (int t = 0; t < scores.length; t++) {
			// Scores are read by vocabulary label in vocabulary order; scores for labels outside
			// the vocabulary are ignored, and absent ones become NaN.
			Double score = byLabel.get(labels.get(t));
			scores[t] = score == null ? Double.NaN : score;
		}
		return new ScoredSample(path, scores);
	}

	/** The tag scores of one sample, by tag index - {@code NaN} where missing. */
	private record ScoredSample(String path, double[] scores) { }
}
