/*
 * Narrows the library to the sounds that carry every selected tag, with one toggle per tag in the
 * given pane. The caller passes a map of tag to paths through setMatches, which rebuilds the
 * toggles only when the set of tags changes, refreshes their counts and recomputes the selection.
 * Every selection change, whether from a toggle, the clear button or new matches, goes through
 * updateSelection. That method stores an immutable list of path sets, which test reads without
 * touching the toggles, and runs the change callback only when the list differs.
 */
package com.galbenia.audio.ui;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.FlowPane;

/**
 * Tag-based filtering for the sample library: multi-select toggles that narrow the
 * folder tree to the sounds carrying every selected tag.
 *
 * <p>The tag to sample mapping is supplied by the caller and the toggles live in a
 * caller-provided container. The filter test reads a volatile snapshot of the selection
 * rather than the toggles themselves.</p>
 */
public class LibraryTagFilter {
	/** Status shown while there are no tags. */
	public static final String NO_TAGS = "Tags appear once the library has been analysed";

	/** Status shown when no tag matches any sound yet. */
	public static final String NOT_TAGGED = "Sounds are tagged as the library is analysed";

	private final FlowPane tags;
	private final Label status;

	/**
	 * Keyed by tag label in insertion order, which is also the order the toggles are laid out in.
	 */
	private final Map<String, ToggleButton> toggles = new LinkedHashMap<>();
	/**
	 * Starts empty, so before the first setMatches every selected tag would match nothing.
	 */
	private Map<String, Set<String>> matches = Map.of();

	/** The selection, as one sample set per selected tag, read by the tree filters. */
	private volatile List<Set<String>> selected = List.of();

	private Runnable onChange = () -> { };

	/**
	 * @param tags   the container the tag toggles are laid out in
	 * @param status the label shown in place of the toggles while there is nothing to filter by
	 * @param clear  the button that clears the selection
	 */
	public LibraryTagFilter(FlowPane tags, Label status, Button clear) {
		this.tags = Objects.requireNonNull(tags, "tags");
		this.status = Objects.requireNonNull(status, "status");

		clear.setOnAction(e -> clearSelection());
		// There are no toggles yet, so this shows NO_TAGS.
		updateStatus();
	}

	/** Called whenever the selection changes, once per change. */
	public void setOnChange(Runnable onChange) {
		this.onChange = Objects.requireNonNull(onChange, "onChange");
	}

	/**
	 * Establishes the tag list from a mapping of tag to the canonical paths of the
	 * sounds carrying it. Tags retain their previous selection where they persist.
	 */
	public void setMatches(Map<String, Set<String>> matches) {
		// Map.copyOf rejects null keys and values, so every tag must map to a set, even if that
		// set is empty.
		this.matches = Map.copyOf(matches);

		// Toggles are recreated only when tags appear or vanish; a change in counts alone keeps
		// the existing buttons and their state.
		if (!toggles.keySet().equals(matches.keySet())) {
			// Read before the toggles are cleared, so a tag that survives the rebuild comes back
			// selected.
			Set<String> wasSelected = selectedLabels();

			toggles.clear();
			matches.keySet().forEach(label ->
					toggles.put(label, toggle(label, wasSelected.contains(label))));
			tags.getChildren().setAll(toggles.values());
		}

		toggles.forEach((label, toggle) -> {
			// Reads the argument rather than the copy; the key sets match at this point, so every
			// label has a set.
			int count = matches.get(label).size();
			toggle.setText(displayName(label) + " " + count);
			// For example, a tag on three sounds reads "3 sounds" and a tag on a single sound
			// reads "1 sound".
			toggle.getTooltip().setText(count == 1 ? "1 sound" : count + " sounds");
		});

		// Runs even when no toggle changed, because the path sets of the selected tags may have
		// changed.
		updateSelection();
	}

	/**
	 * Whether a sound with the given canonical path satisfies the selection, that is,
	 * whether it carries every selected tag.
	 */
	public boolean test(String canonicalPath) {
		// Read once, so the whole check sees one selection even if it is replaced meanwhile. With
		// no tag selected, allMatch is true and every sound passes; with tags mapped to {a, b} and
		// {b, c}, only b passes.
		List<Set<String>> current = selected;
		return current.stream().allMatch(paths -> paths.contains(canonicalPath));
	}

	/** Whether the tag selection currently narrows the library. */
	public boolean isActive() {
		return !selected.isEmpty();
	}

	/** The labels of the currently selected tags. */
	public Set<String> selectedLabels() {
		Set<String> labels = new LinkedHashSet<>();
		toggles.forEach((label, toggle) -> {
			if (toggle.isSelected()) {
				labels.add(label);
			}
		});
		return labels;
	}

	/** Deselects every tag. */
	public void clearSelection() {
		// Setting the state in code does not fire the toggles' action handlers, so the selection
		// is recomputed explicitly.
		toggles.values().forEach(t -> t.setSelected(false));
		updateSelection();
	}

	private ToggleButton toggle(String label, boolean selected) {
		ToggleButton toggle = new ToggleButton(displayName(label));
		toggle.getStyleClass().add("button-compact");
		toggle.setTooltip(new Tooltip());
		toggle.setSelected(selected);
		toggle.setOnAction(e -> updateSelection());
		return toggle;
	}

	private void updateSelection() {
		List<Set<String>> next = new ArrayList<>();
		// A selected tag with no entry contributes an empty set, which makes test reject every
		// path.
		selectedLabels().forEach(label -> next.add(matches.getOrDefault(label, Set.of())));

		List<Set<String>> previous = selected;
		selected = List.copyOf(next);

		updateStatus();
		// List equality compares the sets by content. The callback therefore fires when a selected
		// tag's paths change even though the same toggles stay selected, and it does not fire when
		// nothing differs.
		if (!previous.equals(selected)) {
			onChange.run();
		}
	}

	private void updateStatus() {
		String text;

		// No toggles means no tags at all. Tags that exist but are on no sound yet give
		// NOT_TAGGED. In every other case the label is hidden.
		if (toggles.isEmpty()) {
			text = NO_TAGS;
		} else if (matches.values().stream().allMatch(Set::isEmpty)) {
			text = NOT_TAGGED;
		} else {
			text = null;
		}

		status.setText(text == null ? "" : text);
		status.setVisible(text != null);
		// While unmanaged, the hidden label leaves no gap in the layout.
		status.setManaged(text != null);
	}

	/** Tags are displayed with spaces in place of hyphens. */
	private String displayName(String label) {
		// For example, "lo-fi" is shown as "lo fi", while the label itself stays the key.
		return label.replace('-', ' ');
	}
}
