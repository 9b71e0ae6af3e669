package com.galbenia.audio.ui;

import java.util.Optional;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Single-field rename (or save-as) dialog.
 *
 * <p>The dialog has a single primary text field pre-selected to the file's
 * stem (the name with a trailing {@code .wav} excluded) so the user can
 * immediately type a replacement without having to delete the extension
 * first.</p>
 *
 * <p>The dialog applies {@code stylesheet.css} to its scene when available.</p>
 */
public final class SampleRenameDialog {

	/**
	 * Static utility holder; not instantiable.
	 */
	private SampleRenameDialog() { }

	/**
	 * Show a modal dialog with a single file-name field and return the chosen
	 * name once the user confirms.
	 *
	 * @param title     dialog title
	 * @param prompt    prompt label shown above the file-name field
	 * @param initialName initial file value to seed the field; the editable
	 *                  range is pre-selected to the stem so the user can
	 *                  type a replacement immediately
	 * @return Optional containing the entered, normalised file name, or
	 *         {@link Optional#empty()} if the user cancelled or left the
	 *         file-name field blank. Callers MUST treat empty as no-op.
	 */
	public static Optional<String> prompt(String title, String prompt,
										  String initialName) {
		// Returns the raw field text; normalisation is repeated here because showDialog passes
		// back the unnormalised input.
		String newFile = showBlocking(title, prompt, initialName);
		if (newFile == null) return Optional.empty();
		String normalised = new SampleFileName(newFile).normalized();
		return normalised == null ? Optional.empty() : Optional.of(normalised);
	}

	/**
	 * Show a modal single-field dialog prompting for a label rather than a
	 * file name. The entered text is trimmed but not normalised.
	 *
	 * @param title         dialog title
	 * @param prompt        prompt label shown above the text field
	 * @param initialLabel  initial label text; the field is pre-filled and
	 *                      selected
	 * @return Optional containing the entered, trimmed label, or empty if
	 *         the user cancelled or left the field blank
	 */
	public static Optional<String> promptLabel(String title, String prompt,
											   String initialLabel) {
		String labelField = showBlocking(title, prompt, initialLabel);
		if (labelField == null) return Optional.empty();
		String trimmed = labelField.trim();
		// Blank labels are treated as cancellation, matching the file-name flow.
		return trimmed.isEmpty() ? Optional.empty() : Optional.of(trimmed);
	}

	/**
	 * Run the modal UI on the JavaFX thread and block the caller until it
	 * closes. Routes through {@link Platform#runLater} when invoked from a
	 * non-FX thread.
	 */
	private static String showBlocking(String title, String prompt,
										   String initialName) {
		AtomicReference<String> result = new AtomicReference<>();
		Runnable show = () -> result.set(showDialog(title, prompt, initialName));

		// On the FX thread showAndWait runs a nested event loop, so the dialog can be shown
		// directly; queuing with runLater and waiting would deadlock.
		if (Platform.isFxApplicationThread()) {
			show.run();
		} else {
			// Off the FX thread the caller must wait for the dialog to close; the latch is
			// released in finally so an exception in the dialog cannot leave the caller blocked
			// forever.
			CountDownLatch latch = new CountDownLatch(1);
			Platform.runLater(() -> {
				try {
					show.run();
				} finally {
					latch.countDown();
				}
			});
			try {
				latch.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				// On interrupt the dialog may still be open; its eventual result is discarded and
				// the caller sees a cancellation.
				return null;
			}
		}

		return result.get();
	}

	private static String showDialog(String title, String prompt,
										 String initialName) {
		final int dialogWidth = 360;
		final int dialogHeight = 130;
		final int margin = 16;
		final int labelGap = 28;

		AnchorPane pane = new AnchorPane();
		pane.setPrefSize(dialogWidth, dialogHeight);

		Label promptLabel = new Label(prompt == null ? "Name" : prompt);
		AnchorPane.setTopAnchor(promptLabel, (double) margin);
		AnchorPane.setLeftAnchor(promptLabel, (double) margin);
		AnchorPane.setRightAnchor(promptLabel, (double) margin);

		TextField fileField = new TextField(initialName == null ? "" : initialName);
		fileField.setPrefWidth(dialogWidth - margin * 2);
		// The field sits one label gap below the prompt: 16 + 28 = 44 pixels from the top.
		AnchorPane.setTopAnchor(fileField, (double) (margin + labelGap));
		AnchorPane.setLeftAnchor(fileField, (double) margin);
		AnchorPane.setRightAnchor(fileField, (double) margin);

		Button okButton = new Button("OK");
		okButton.setDefaultButton(true);
		AnchorPane.setBottomAnchor(okButton, (double) margin - 2);
		AnchorPane.setRightAnchor(okButton, (double) margin);

		Button cancelButton = new Button("Cancel");
		cancelButton.setCancelButton(true);
		AnchorPane.setBottomAnchor(cancelButton, (double) margin - 2);
		// The cancel button is placed 68 pixels further left than OK so the two do not overlap,
		// i.e. 84 pixels from the right edge.
		AnchorPane.setRightAnchor(cancelButton, (double) margin + 68);

		pane.getChildren().addAll(promptLabel, fileField, okButton, cancelButton);

		Stage modal = new Stage();
		modal.initModality(Modality.APPLICATION_MODAL);
		// Owned by the window in use, which gets the focus back when the dialog closes; left
		// without it, that window's context menus later close as soon as they open.
		Window.getWindows().stream().filter(Window::isFocused).findFirst().ifPresent(modal::initOwner);
		modal.setTitle(title == null ? "Rename" : title);

		Scene scene = new Scene(pane, dialogWidth, dialogHeight);
		try {
			// Adding a stylesheet URL that cannot be resolved usually only logs a warning when the
			// scene is styled, so this catch covers only exceptions raised by the add itself.
			scene.getStylesheets().add("stylesheet.css");
		} catch (RuntimeException e) {
			// Dialog still works structurally without the stylesheet;
			// styling just falls back to JavaFX defaults.
		}
		modal.setScene(scene);

		AtomicReference<String> result = new AtomicReference<>();
		AtomicReference<Boolean> confirmed = new AtomicReference<>(Boolean.FALSE);

		Runnable submit = () -> {
			String f = fileField.getText();
			String normalisedFile = new SampleFileName(f).normalized();
			// Blank input keeps the dialog open and refocuses the field instead of closing it, so
			// the caller never receives a blank confirmation.
			if (normalisedFile == null) {
				fileField.requestFocus();
				return;
			}
			// Stores the untrimmed text; callers are expected to normalise it themselves.
			result.set(f);
			confirmed.set(Boolean.TRUE);
			modal.close();
		};

		okButton.setOnAction(e -> submit.run());
		cancelButton.setOnAction(e -> modal.close());

		// Enter and Escape are handled on the field as well as through the default and cancel
		// buttons; consume stops the event from firing the button a second time.
		fileField.setOnKeyPressed(e -> {
			if (e.getCode() == KeyCode.ENTER) {
				submit.run();
				e.consume();
			} else if (e.getCode() == KeyCode.ESCAPE) {
				modal.close();
				e.consume();
			}
		});

		// Selection is applied after the stage is shown because requesting focus before the window
		// is visible does not take effect.
		modal.setOnShown(e -> {
			fileField.requestFocus();
			positionCursorBeforeExtension(fileField, initialName);
		});

		modal.showAndWait();

		// Closing through the window decoration leaves confirmed false, so it counts as a cancel.
		return confirmed.get() ? result.get() : null;
	}

	/**
	 * Select the stem of a file name in {@code field} so the user can
	 * immediately type a replacement without having to delete the existing
	 * extension first.
	 */
	private static void positionCursorBeforeExtension(TextField field, String fileName) {
		if (fileName == null || fileName.isEmpty()) return;
		String lower = fileName.toLowerCase();
		// For "Kick.WAV" the selection covers "Kick" (0..4); a name without .wav is selected in
		// full.
		int extLen = lower.endsWith(".wav") ? ".wav".length() : 0;
		int end = fileName.length() - extLen;
		field.selectRange(0, end);
	}
}
