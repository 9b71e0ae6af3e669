/*
 * Represents a proposed category built from one tag label and the sample paths that matched it,
 * and decides whether existing categories already cover it. The label becomes a display name by
 * splitting on dashes, underscores and whitespace and capitalizing each word. The same formatting
 * is applied to existing category names, so comparisons ignore punctuation and case.
 */
package com.galbenia.audio.ui;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * A proposal to create a new category, named from a tag {@link #label} and
 * holding the {@link #canonicalPaths} of the samples that contributed to it.
 *
 * @param label          the tag the category is named from
 * @param canonicalPaths the canonical paths of the contributing samples
 */
public record CategorySuggestion(String label, List<String> canonicalPaths) {

	/**
	 * The fraction of its contributing samples that must already belong to
	 * categories, exceeded, for a suggestion to be
	 * {@link #isCoveredBy(Collection, Predicate) covered}.
	 */
	public static final double COVERED_FRACTION = 0.5;

	public CategorySuggestion {
		Objects.requireNonNull(label, "label");
		// List.copyOf stores an unmodifiable copy, so later changes to the caller's list do not
		// affect the suggestion, and a null list or a null path is rejected.
		canonicalPaths = List.copyOf(canonicalPaths);
	}

	/** The category name proposed for this suggestion, formatted from its label. */
	public String displayName() {
		return format(label);
	}

	/**
	 * Whether {@link #displayName() the proposed category} is already
	 * satisfied: a category carries this name, or more than
	 * {@link #COVERED_FRACTION} of
	 * {@linkplain #canonicalPaths the contributing samples} are already in
	 * a category. Names are matched on their formatted form, so e.g.
	 * "drum-loop" and "Drum Loop" are the same.
	 *
	 * @param categoryNames the names of all existing categories
	 * @param pathUsed      whether a sample path already belongs to a
	 *                      category
	 */
	public boolean isCoveredBy(Collection<String> categoryNames, Predicate<String> pathUsed) {
		String name = displayName().toLowerCase(Locale.ROOT);
		boolean named = categoryNames.stream().filter(Objects::nonNull)
				.anyMatch(n -> format(n).toLowerCase(Locale.ROOT).equals(name));
		// The count must be strictly greater than half: with 5 paths, 3 used samples cover it and
		// 2 do not; with no paths, only a matching name covers it.
		return named || canonicalPaths.stream().filter(pathUsed).count()
				> COVERED_FRACTION * count();
	}

	/** @return the number of contributing samples */
	public int count() {
		return canonicalPaths.size();
	}

	/**
	 * The note shown to the user proposing the category, using "sample" or
	 * "samples" according to the count.
	 */
	public String message() {
		String noun = count() == 1 ? "sample" : "samples";
		String name = displayName();
		// For example, one path and the label "drum-loop" give "You have 1 drum loop sample.
		// Create a Drum Loop category?".
		return "You have " + count() + " " + name.toLowerCase(Locale.ROOT) + " " + noun
				+ ". Create a " + name + " category?";
	}

	/**
	 * Formats a tag label as a category name: words are separated on
	 * spaces, dashes and underscores, their first letters capitalized, and
	 * rejoined with single spaces. e.g. "drum-loop" becomes "Drum Loop".
	 */
	private static String format(String label) {
		return Arrays.stream(label.trim().split("[-_\\s]+"))
				.filter(w -> !w.isEmpty())
				.map(w -> w.substring(0, 1).toUpperCase(Locale.ROOT) + w.substring(1))
				.collect(Collectors.joining(" "));
	}
}
