package com.galbenia.audio.ui;

import java.util.EnumMap;
import java.util.Map;

import javafx.scene.control.RadioButton;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;

/**
 * A {@link ToggleGroup} bound to one radio button per {@link LibraryScope},
 * which calls {@link #refresh()} whenever a scope is selected.
 *
 * @see LibraryScope
 */
public abstract class LibraryScopeGroup extends ToggleGroup {
	/** The button driving each level. */
	private final Map<LibraryScope, RadioButton> buttons;

	/**
	 * Index the four scope buttons, pin the group to them, and refresh
	 * whenever the selection moves.
	 */
	protected LibraryScopeGroup(RadioButton all, RadioButton category,
								RadioButton source, RadioButton uncategorized) {
		// Every scope gets a button here, so select never looks up a missing key for a defined
		// scope.
		buttons = new EnumMap<>(LibraryScope.class);
		buttons.put(LibraryScope.ALL, all);
		buttons.put(LibraryScope.CATEGORY, category);
		buttons.put(LibraryScope.SOURCE, source);
		buttons.put(LibraryScope.UNCATEGORIZED, uncategorized);

		buttons.values().forEach(b -> b.setToggleGroup(this));

		// The selection is null while the group is cleared or between toggles; refresh only runs
		// once a button is actually selected.
		selectedToggleProperty().addListener((obs, old, now) -> {
			if (now != null) refresh();
		});
	}

	/**
	 * A selection change landed: apply it. Called only when a button is selected.
	 */
	protected abstract void refresh();

	/** The scope named by the button the group has selected, or null. */
	public LibraryScope getScope() {
		Toggle selected = getSelectedToggle();
		// Buttons are matched by identity, and the scope is null when no button is selected.
		return buttons.entrySet().stream()
				.filter(e -> e.getValue() == selected)
				.map(Map.Entry::getKey)
				.findFirst().orElse(null);
	}

	/**
	 * Select the given level. Selecting the already selected button fires no
	 * change event, so the refresh is done directly in that case.
	 */
	public void select(LibraryScope scope) {
		RadioButton button = buttons.get(scope);
		// Reselecting the current button fires no listener, so refresh is called directly to keep
		// select always refreshing.
		if (button.isSelected()) {
			refresh();
		} else {
			selectToggle(button);
		}
	}
}
