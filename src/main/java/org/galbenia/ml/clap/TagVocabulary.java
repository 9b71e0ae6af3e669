/*
 * Keeps an immutable, ordered list of tags, each a unique label with one or more non-empty
 * captions. Construction checks these rules and copies the given lists, so later changes to the
 * caller's lists are not seen. Tags and vocabularies compare by value, version string included,
 * and indexOf finds a label's position by a linear scan.
 */
package org.galbenia.ml.clap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * A fixed, ordered set of labels, each with the captions it embeds as.
 *
 * <p>{@link #of(List)} gives every label itself as its single caption.</p>
 */
public final class TagVocabulary {
	/**
	 * One label and the captions it is described by. The captions are what
	 * get tokenized.
	 */
	public static final class Tag {
		private final String label;
		private final List<String> captions;

		/**
		 * @param label      The name the tag is ranked under
		 * @param captions   The text that is embedded; none may be empty
		 */
		public Tag(String label, List<String> captions) {
			// All checks run before any field is set, so an invalid tag is never built.
			if (label == null || label.isEmpty())
				throw new IllegalArgumentException("A tag needs a non-empty label");
			if (captions == null || captions.isEmpty())
				throw new IllegalArgumentException("Tag \"" + label + "\" needs at least one caption");
			for (String caption : captions) {
				if (caption == null || caption.isEmpty())
					throw new IllegalArgumentException("Tag \"" + label + "\" has an empty caption");
			}
			this.label = label;
			// The list is copied, then wrapped as unmodifiable, so neither the caller nor users of
			// getCaptions can change the tag.
			this.captions = Collections.unmodifiableList(new ArrayList<>(captions));
		}

		/** A tag captioned by the given strings. */
		public Tag(String label, String... captions) {
			// List.of rejects null elements with a NullPointerException, so a null caption passed
			// here fails there rather than with the message above.
			this(label, List.of(captions));
		}

		public String getLabel() { return label; }

		/** The captions the label is embedded as, in the order given. */
		public List<String> getCaptions() { return captions; }

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof Tag other)) return false;
			// Captions compare as ordered lists, so the same captions in a different order make
			// the tags unequal.
			return label.equals(other.label) && captions.equals(other.captions);
		}

		@Override
		public int hashCode() { return Objects.hash(label, captions); }

		@Override
		public String toString() { return label + "=" + captions; }
	}

	private final String version;
	private final List<Tag> tags;

	/**
	 * @param version  The vocabulary version; carried through, never
	 *                 interpreted
	 * @param tags     The tags, in order; labels must be unique
	 */
	public TagVocabulary(String version, List<Tag> tags) {
		if (tags == null || tags.isEmpty())
			throw new IllegalArgumentException("A tag vocabulary needs at least one tag");

		Set<String> labels = new HashSet<>();
		for (Tag tag : tags) {
			// Set.add returns false for a label already seen, so duplicates are found in a single
			// pass.
			if (!labels.add(tag.getLabel()))
				throw new IllegalArgumentException("Tag \"" + tag.getLabel() + "\" appears twice");
		}

		// A null version is rejected only after the tag checks, so when both are wrong the tag
		// error is the one reported.
		this.version = Objects.requireNonNull(version, "version");
		this.tags = Collections.unmodifiableList(new ArrayList<>(tags));
	}

	/**
	 * A vocabulary with an empty version whose every label is its own single
	 * caption.
	 */
	public static TagVocabulary of(List<String> labels) {
		List<Tag> tags = new ArrayList<>();
		// Each label goes through Tag, so an empty or null label fails in the Tag constructor, and
		// a repeated label fails in the TagVocabulary constructor.
		for (String label : labels)
			tags.add(new Tag(label, label));
		return new TagVocabulary("", tags);
	}

	public String getVersion() { return version; }
	public List<Tag> getTags() { return tags; }
	public int size() { return tags.size(); }

	/** The tag's position, or -1 if the label is not in the vocabulary. */
	public int indexOf(String label) {
		// Returns the first match, which is the only one since labels are unique. A null label
		// matches nothing and gives -1.
		for (int i = 0; i < tags.size(); i++) {
			if (tags.get(i).getLabel().equals(label)) return i;
		}
		return -1;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof TagVocabulary other)) return false;
		// Two vocabularies with the same tags but different versions are not equal.
		return version.equals(other.version) && tags.equals(other.tags);
	}

	@Override
	public int hashCode() { return Objects.hash(version, tags); }
}
