/*
 * The descriptive tags one tag model and vocabulary version gave a sound: each label with its
 * score, in the order given.
 */
package org.galbenia.audio.data;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Scored tags of a sound, under the version that produced them.
 */
public class WaveTags {
	private final TagModelVersion version;
	private final Map<String, Double> tags;

	/**
	 * @param version the model and vocabulary that produced the tags
	 * @param tags    each label with its score
	 */
	public WaveTags(TagModelVersion version, Map<String, Double> tags) {
		this.version = Objects.requireNonNull(version, "version");
		this.tags = Collections.unmodifiableMap(new LinkedHashMap<>(tags));
	}

	/** The model and vocabulary that produced these tags. */
	public TagModelVersion getVersion() { return version; }

	/** Each label with its score, in the order given. */
	public Map<String, Double> getTags() { return tags; }
}
