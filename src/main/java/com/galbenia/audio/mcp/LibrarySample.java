/*
 * Pairs a sample's library key with its audio provider and, for search results, a match score.
 * `toJson` reports the key, the score when one exists, and the duration and channel count read
 * from the provider, substituting the failure message when reading fails.
 */
package com.galbenia.audio.mcp;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.galbenia.audio.data.FileWaveDataProvider;

/**
 * A sample from the library, with the score of the match when it was found
 * by a search.
 */
public class LibrarySample {
	private final String path;
	private final FileWaveDataProvider provider;
	/**
	 * Null means the sample came from a listing; `toJson` then omits the score field.
	 */
	private final Double score;

	/**
	 * @param path     the library key, by which the sample is addressed
	 * @param provider for the sample's audio
	 */
	public LibrarySample(String path, FileWaveDataProvider provider) {
		this(path, provider, null);
	}

	/**
	 * @param path     the library key, by which the sample is addressed
	 * @param provider for the sample's audio
	 * @param score    the measure of match, or {@code null} for a listing rather
	 *                 than a search
	 */
	public LibrarySample(String path, FileWaveDataProvider provider, Double score) {
		this.path = path;
		this.provider = provider;
		this.score = score;
	}

	/** The library key, by which this sample is addressed. */
	public String getPath() { return path; }

	/** The measure of match, or {@code null} for a listing rather than a search. */
	public Double getScore() { return score; }

	/**
	 * Describes this sample as JSON; when the audio cannot be read, the reason
	 * is reported in place of its duration and channel count.
	 */
	public ObjectNode toJson() {
		ObjectNode sample = JsonNodeFactory.instance.objectNode();
		sample.put("path", path);

		if (score != null) {
			sample.put("score", score);
		}

		// Both reads share one try block, so if the duration succeeds and the channel count
		// throws, `seconds` stays in the object alongside `unreadable`.
		try {
			sample.put("seconds", provider.getDuration());
			sample.put("channels", provider.getChannelCount());
		} catch (RuntimeException e) {
			// `String.valueOf` turns a null message into the text "null", so the field is always
			// present when reading fails.
			sample.put("unreadable", String.valueOf(e.getMessage()));
		}

		return sample;
	}
}
