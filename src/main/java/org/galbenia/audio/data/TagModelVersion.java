/*
 * Names the generation of descriptive tags: the tag model that scored them and the version of
 * the vocabulary it scored against. Tags from any other pair are stale.
 */
package org.galbenia.audio.data;

import java.util.Objects;

/**
 * The model and vocabulary version that produced a set of tags.
 *
 * @param modelIdentifier   the tag model
 * @param vocabularyVersion the version of the vocabulary
 */
public record TagModelVersion(String modelIdentifier, String vocabularyVersion) {
	/** Both parts are required. */
	public TagModelVersion {
		Objects.requireNonNull(modelIdentifier, "modelIdentifier");
		Objects.requireNonNull(vocabularyVersion, "vocabularyVersion");
	}
}
