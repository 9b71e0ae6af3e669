/*
 * Builds the strings stored to identify which tag model and vocabulary produced a wave's tags, and
 * which labels were offered for approval. The tag version joins its two parts with a separator
 * that requireMarkerSafe keeps out of both parts. The validation key prefixes the model id with
 * its length, so the id and the tag version can be told apart.
 */
package org.galbenia.audio;

import org.galbenia.audio.data.TagModelVersion;
import org.galbenia.audio.data.WaveDetailsFactory;
import org.galbenia.audio.data.WaveTagProvider;

/**
 * Computes the version of the descriptive tags and the key for the labels
 * offered for approval.
 */
final class TagValidationKeys {
	/**
	 * A character that cannot appear in ordinary text, used to separate the parts of
	 * the tag-version marker.
	 */
	private static final String FIELD = "\u001F";

	/** Separates the length prefix of the model id from the rest of the label set key. */
	private static final String RECORD = "\u001E";

	/**
	 * Static helpers only; not meant to be instantiated.
	 */
	private TagValidationKeys() {
	}

	/**
	 * @return The currently configured tag model and vocabulary version, or null when
	 * no tag provider is configured.
	 */
	static TagModelVersion currentTagVersion(WaveDetailsFactory factory) {
		WaveTagProvider provider = factory.getTagProvider();
		// No provider yields a null version, which tagVersionString passes on as null.
		return provider == null ? null : provider.getTagVersion();
	}

	/** The configured versions as a single stored value. */
	static String currentTagVersionString(WaveDetailsFactory factory) {
		return tagVersionString(currentTagVersion(factory));
	}

	/**
	 * The stored value for a {@link TagModelVersion}: the model identifier and the
	 * vocabulary version joined by a character that cannot occur in ordinary text.
	 *
	 * @return The stored value, or null for null input.
	 * @throws IllegalArgumentException if either part contains a control character,
	 *         which would make the stored value ambiguous to split.
	 */
	static String tagVersionString(TagModelVersion version) {
		if (version == null) return null;
		requireMarkerSafe(version.modelIdentifier(), "modelIdentifier");
		requireMarkerSafe(version.vocabularyVersion(), "vocabularyVersion");
		// Both separators fall below 0x20, so neither can appear in a checked part, and splitting
		// at FIELD recovers the two parts exactly.
		return version.modelIdentifier() + FIELD + version.vocabularyVersion();
	}

	/** Rejects a part that contains a control character. */
	private static void requireMarkerSafe(String value, String field) {
		for (int i = 0; i < value.length(); i++) {
			// Any character below 0x20 is rejected, which covers both FIELD and RECORD.
			if (value.charAt(i) < 0x20) {
				throw new IllegalArgumentException(field
						+ " must not contain control characters (found U+"
						+ String.format("%04X", (int) value.charAt(i)) + ")");
			}
		}
	}

	/**
	 * The key identifying a set of labels offered for approval: the model
	 * identifier, prefixed by its length, followed by the tag version. Returns null
	 * when neither is known.
	 * <p>
	 * The length prefix keeps the boundary between the model identifier and the
	 * tag version unambiguous. A null model id is treated like an empty one.
	 * </p>
	 *
	 * @param modelId the model identifier, or null if not recorded.
	 * @param tagVersion the tag version, or null if not known.
	 * @return the key, or null when neither value is known.
	 */
	static String validationKey(String modelId, String tagVersion) {
		// If only one of the two is known, a key is still built from it.
		if (modelId == null && tagVersion == null) return null;

		String id = modelId == null ? "" : modelId;
		// For model id "ab" and tag version "v1" the key is "2", then RECORD, then "abv1"; a null
		// id gives a leading "0".
		return id.length() + RECORD + id + (tagVersion == null ? "" : tagVersion);
	}
}
