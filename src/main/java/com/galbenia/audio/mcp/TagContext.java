/*
 * Describes the descriptive-tag state a tool resolves requests against: the current tag model
 * version and the loaded TagVocabulary. Implementations supply only these two getters. The default
 * methods derive label listing, membership and validation from the vocabulary alone. NONE returns
 * null for both, so it lists no tags and accepts every tag during validation. Through its null
 * version, it also makes SampleLibrary tag lookups return nothing.
 */
package com.galbenia.audio.mcp;

import java.util.List;

import org.galbenia.audio.data.TagModelVersion;
import org.galbenia.ml.clap.TagVocabulary;

/**
 * The live descriptive-tag context an MCP tool resolves tag requests against.
 *
 * <p>An application with no descriptive-tag index supplies {@link #NONE}, which
 * advertises no tags.</p>
 */
public interface TagContext {
	/** A context with no descriptive-tag index: no tags and no tag version. */
	TagContext NONE = new TagContext() {
		@Override public TagModelVersion getCurrentTagVersion() { return null; }
		@Override public TagVocabulary getTagVocabulary() { return null; }
	};

	/** The tag model version whose scores the library uses, or {@code null} when there is no index. */
	TagModelVersion getCurrentTagVersion();

	/** The loaded tag vocabulary, or {@code null} when there is no index. */
	TagVocabulary getTagVocabulary();

	/** Whether a descriptive-tag index is loaded. */
	default boolean hasTagVocabulary() {
		return getTagVocabulary() != null;
	}

	/** The available tag labels, in vocabulary order (empty without an index). */
	default List<String> tagLabels() {
		TagVocabulary vocab = getTagVocabulary();
		return vocab == null
				? List.of()
				: vocab.getTags().stream().map(TagVocabulary.Tag::getLabel).toList();
	}

	/** Whether {@code label} is one of the tags the loaded library supports. */
	default boolean knowsTag(String label) {
		TagVocabulary vocab = getTagVocabulary();
		// A negative index means the label is not in the vocabulary. Without a vocabulary, no
		// label is known.
		return vocab != null && vocab.indexOf(label) >= 0;
	}

	/**
	 * Require {@code label} to be a known tag when a vocabulary is loaded;
	 * without a vocabulary every label is accepted.
	 *
	 * @throws PatternRequestException if a vocabulary is loaded and the tag is not in it
	 */
	default void requireKnownTag(String label) {
		// Without a vocabulary, validation is skipped entirely, so any tag goes through. The
		// result then depends only on the tag version lookup.
		if (hasTagVocabulary() && !knowsTag(label)) {
			throw new PatternRequestException("Unknown tag '" + label
					+ "'. Call list_tags for the tags you can request.");
		}
	}
}
