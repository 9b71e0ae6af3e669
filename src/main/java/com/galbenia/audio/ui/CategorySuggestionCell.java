/*
 * A list cell that shows a suggestion's message above two buttons, which pass the cell's current
 * item to the controller to accept or dismiss it. One content node is built per cell and reused:
 * updateItem only replaces the message text and shows or clears the graphic. The buttons therefore
 * always act on whatever item the cell holds when they are clicked.
 */
package com.galbenia.audio.ui;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * Renders a {@link CategorySuggestion} in a list: its message, with "Create"
 * and "Not now" actions that accept or dismiss the suggestion.
 */
public class CategorySuggestionCell extends ListCell<CategorySuggestion> {
	/** The caption of the button that creates the suggested category. */
	public static final String ACCEPT_TEXT = "Create";

	/** The caption of the button that dismisses the suggestion. */
	public static final String DISMISS_TEXT = "Not now";

	private final CategoryController controller;
	private final Label message = new Label();
	private final VBox content;

	public CategorySuggestionCell(CategoryController controller) {
		this.controller = controller;
		message.setWrapText(true);
		message.setMaxWidth(Double.MAX_VALUE);

		Button acceptButton = new Button(ACCEPT_TEXT);
		acceptButton.getStyleClass().add("button-compact");
		acceptButton.setOnAction(e -> {
			// The cell may be empty or reused by the time a click arrives, so nothing is sent
			// without a current item.
			if (hasSuggestion()) controller.acceptSuggestion(getItem());
		});

		Button dismissButton = new Button(DISMISS_TEXT);
		dismissButton.getStyleClass().add("button-compact");
		dismissButton.setOnAction(e -> {
			if (hasSuggestion()) controller.dismissSuggestion(getItem());
		});

		HBox buttons = new HBox(5, acceptButton, dismissButton);
		buttons.setAlignment(Pos.CENTER_RIGHT);

		content = new VBox(3, message, buttons);
		VBox.setVgrow(message, Priority.ALWAYS);

		// Keep the cell from demanding the message's preferred width, so long text wraps.
		setPrefWidth(0);
	}

	private boolean hasSuggestion() {
		return getItem() != null && !isEmpty();
	}

	@Override
	protected void updateItem(CategorySuggestion item, boolean empty) {
		super.updateItem(item, empty);
		// Text is cleared so that only the graphic renders.
		setText(null);
		if (empty || item == null) {
			setGraphic(null);
		} else {
			message.setText(item.message());
			setGraphic(content);
		}
	}
}
