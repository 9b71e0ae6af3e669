/*
 * Shows one of several per-mode contents stacked in a single StackPane, keeping the rest hidden
 * and unmanaged, and builds a toggle button per mode in a separate switcher pane. Every change of
 * mode goes through the toggle group: select marks a button, and the group's listener maps it back
 * to its mode, reveals that content and calls shown so the base class records the mode and
 * notifies listeners.
 */
package com.galbenia.audio.ui;

import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;

import javafx.scene.Node;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;

/**
 * {@link Workspace} implementation over one {@link StackPane} of overlaid
 * contents, one per {@link WorkspaceMode}, with a {@link ToggleButton} switcher
 * per mode. The stack pane is constant; switching toggles which content is
 * visible and managed.
 */
public class StackedWorkspace extends Workspace {
	/** The style class applied to every mode switcher button. */
	public static final String SWITCH_STYLE = "mode-switch";

	private final StackPane area;
	private final Map<WorkspaceMode, Node> contents;
	private final Map<WorkspaceMode, ToggleButton> switchers =
			new EnumMap<>(WorkspaceMode.class);
	private final ToggleGroup group = new ToggleGroup();

	/**
	 * @param area the constant area holding the stacked contents
	 * @param switcher the switcher pane that the mode buttons are added to
	 * @param contents one content node per mode, each already a child of
	 * 			{@code area}
	 * @param initial the initially shown mode
	 */
	public StackedWorkspace(StackPane area, Pane switcher,
							Map<WorkspaceMode, ? extends Node> contents,
							WorkspaceMode initial) {
		this.area = Objects.requireNonNull(area);
		// Copying into an EnumMap makes iteration follow enum order; an empty argument that is not
		// itself an EnumMap makes this constructor throw IllegalArgumentException.
		this.contents = new EnumMap<>(contents);

		for (WorkspaceMode mode : WorkspaceMode.values()) {
			Node content = Objects.requireNonNull(this.contents.get(mode),
					() -> "No content for " + mode);
			// The check is by identity, so content nested deeper inside area, rather than a direct
			// child, is rejected.
			if (content.getParent() != area) {
				throw new IllegalArgumentException("The content for " + mode +
						" is not in the workspace's stack");
			}

			ToggleButton button = new ToggleButton(mode.getTitle());
			button.getStyleClass().add(SWITCH_STYLE);
			button.setToggleGroup(group);
			button.setFocusTraversable(false);
			switchers.put(mode, button);
			switcher.getChildren().add(button);
		}

		// Clicking the selected button deselects it and fires this with a null value; reselecting
		// the previous toggle fires again for the same mode, which reveal repeats and shown
		// ignores.
		group.selectedToggleProperty().addListener((obs, was, now) -> {
			if (now == null) {
				// Keep exactly one mode selected
				if (was != null) was.setSelected(true);
				return;
			}

			WorkspaceMode mode = modeOf(now);
			// Revealing before shown means listeners already see the new mode's content visible
			// and laid out.
			reveal(mode);
			shown(mode);
		});

		// Selecting the mode reveals its content through the listener
		switchers.get(Objects.requireNonNull(initial)).setSelected(true);
	}

	@Override
	public boolean isShowing(WorkspaceMode mode) {
		return mode == getMode();
	}

	@Override
	public Node getContent(WorkspaceMode mode) {
		return contents.get(mode);
	}

	@Override
	public ToggleButton getSwitcher(WorkspaceMode mode) {
		return switchers.get(mode);
	}

	/** {@inheritDoc} Every mode shares the one constant area. */
	@Override
	public Node getArea(WorkspaceMode mode) {
		return area;
	}

	@Override
	protected void select(WorkspaceMode mode) {
		switchers.get(mode).setSelected(true);
	}

	/**
	 * A toggle put into the group from elsewhere has no entry, so it throws rather than guessing a
	 * mode.
	 */
	private WorkspaceMode modeOf(Toggle toggle) {
		return switchers.entrySet().stream()
				.filter(e -> e.getValue() == toggle)
				.map(Map.Entry::getKey)
				.findFirst()
				.orElseThrow(() -> new IllegalStateException("Not a mode switch: " + toggle));
	}

	/**
	 * Clearing managed along with visible takes hidden contents out of the stack's layout, so
	 * their sizes do not affect it.
	 */
	private void reveal(WorkspaceMode mode) {
		contents.forEach((m, content) -> {
			boolean show = m == mode;
			content.setVisible(show);
			content.setManaged(show);
		});
	}
}
