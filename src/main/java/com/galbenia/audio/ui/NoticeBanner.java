/*
 * A floating notice panel. show fills in the title, message and optional action, makes the banner
 * visible and managed, and restarts a pause timer that calls dismiss when it ends. dismiss stops
 * that timer and hides and unmanages the banner, so an earlier notice's countdown cannot close a
 * newer one. centerOver separately keeps the banner's x position centered over another region.
 */
package com.galbenia.audio.ui;

import javafx.animation.PauseTransition;
import javafx.geometry.Bounds;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

/**
 * An ephemeral notice with a title, a message and an optional action, which dismisses
 * itself after a given duration ({@link #show}).
 *
 * <p>Designed to be layered above the workspace rather than docked in a border region:
 * its parent should be a {@link javafx.scene.layout.Pane} such as a
 * {@link javafx.scene.layout.StackPane}. An unmanaged container does not claim layout
 * space, so the content beneath the banner stays exactly where it was.</p>
 */
public class NoticeBanner extends VBox {
	private final Label title = new Label();
	private final Label text = new Label();
	private final Button action = new Button();
	/**
	 * One timer serves every notice; restarting it lets a new notice replace the countdown of the
	 * previous one.
	 */
	private final PauseTransition hide = new PauseTransition();

	/** Creates an empty, hidden banner containing only its own layout. */
	public NoticeBanner() {
		getStyleClass().addAll("popover", "notice-banner");
		setSpacing(6.0);
		setMaxWidth(360.0);
		setMaxHeight(Region.USE_PREF_SIZE);
		setVisible(false);
		// Starts hidden and unmanaged until the first show.
		setManaged(false);

		title.getStyleClass().add("notice-title");
		title.setWrapText(true);
		text.getStyleClass().add("text-secondary");
		text.setWrapText(true);

		Button close = new Button(Character.toString((char) 0x00D7));
		close.getStyleClass().add("button-compact");
		close.setOnAction(e -> dismiss());

		Region spacer = new Region();
		HBox.setHgrow(spacer, Priority.ALWAYS);

		HBox heading = new HBox(6.0, title, spacer, close);
		heading.setAlignment(Pos.TOP_LEFT);

		action.getStyleClass().add("button-primary");

		// show hides this whole row, so the action and the space it takes vanish together.
		HBox actions = new HBox(action);
		actions.setAlignment(Pos.CENTER_RIGHT);

		getChildren().addAll(heading, text, actions);

		hide.setOnFinished(e -> dismiss());
	}

	/**
	 * Shows a notice for the given duration and hides it again, unless it was dismissed
	 * first or another notice was shown in the meantime. The action button is shown only
	 * when both a label and an action are given; clicking it dismisses the notice and
	 * runs the action.
	 *
	 * @param heading a short title
	 * @param message the explanation
	 * @param actionLabel the text on the button, or {@code null} for none
	 * @param onAction what the button does, or {@code null} for none
	 * @param duration how long the notice remains on screen
	 */
	public void show(String heading, String message, String actionLabel,
					 Runnable onAction, Duration duration) {
		// Stopped first so the previous notice's countdown does not end the new one early.
		hide.stop();

		title.setText(heading);
		text.setText(message);

		boolean hasAction = actionLabel != null && onAction != null;
		// Hides the whole row rather than just the button, so no empty row is left behind.
		action.getParent().setVisible(hasAction);
		action.getParent().setManaged(hasAction);
		action.setText(hasAction ? actionLabel : "");
		// The notice is dismissed before the action runs, so an action that shows a new notice
		// does not have it hidden right afterwards.
		action.setOnAction(hasAction
				? e -> { dismiss(); onAction.run(); }
				: null);

		setManaged(true);
		setVisible(true);
		// Draws the banner above the sibling content in the shared parent.
		toFront();

		hide.setDuration(duration);
		hide.playFromStart();
	}

	/**
	 * Keeps the banner horizontally centered above the given area, re-placing it whenever
	 * the area's bounds or scene transform, or the banner's width or visibility, change.
	 */
	public void centerOver(Region area) {
		Runnable place = () -> {
			// Skipped until both are attached, because the coordinate conversion needs a parent
			// and a scene.
			if (getParent() == null || area.getScene() == null) return;
			// Converts the area's bounds into the coordinates of the banner's parent, so the two
			// can be compared directly.
			Bounds bounds = getParent().sceneToLocal(area.localToScene(area.getLayoutBounds()));
			double width = Math.min(getMaxWidth(), prefWidth(-1));
			// For example, an area 1000 wide starting at x 100 with a 360-wide banner gives 100 +
			// 320 = 420; an area narrower than the banner puts it at the area's left edge. Only x
			// is set.
			setLayoutX(bounds.getMinX() + Math.max(0.0, (bounds.getWidth() - width) / 2.0));
		};

		area.layoutBoundsProperty().addListener((o, was, now) -> place.run());
		area.localToSceneTransformProperty().addListener((o, was, now) -> place.run());
		widthProperty().addListener((o, was, now) -> place.run());
		// The banner is also re-placed when it is shown or hidden, so it is positioned as it
		// appears.
		visibleProperty().addListener((o, was, now) -> place.run());
	}

	/** Whether a notice is currently on screen. */
	public boolean isShowing() {
		return isVisible();
	}

	/** The heading of the notice currently shown, or of the last one shown. */
	public String getTitle() {
		return title.getText();
	}

	/** Hides the notice immediately. */
	public void dismiss() {
		// Stops the timer so it cannot fire for a notice that is already gone.
		hide.stop();
		setVisible(false);
		setManaged(false);
	}
}
