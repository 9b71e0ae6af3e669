package com.galbenia.audio.auhost.ui;

import com.galbenia.audio.auhost.AUCaptureStaging;
import com.galbenia.audio.ui.SampleFileName;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.VBox;

import org.galbenia.audio.api.Audio;

/**
 * The "Add to Library..." prompt: asks what to promote (an entire captured
 * group, or just the currently selected sample) and under what name.
 *
 * <p>{@link #prompt} may be called from any thread; the dialog is shown on
 * the FX Application Thread and the caller is blocked until dismissal.</p>
 */
public class AUPromotionDialog {
	private static final Logger log = Logger.getLogger(AUPromotionDialog.class.getName());

	/**
	 * The user's choices from the dialog.
	 */
	public static final class Choice {
		private final boolean wholeGroup;
		private final String name;

		Choice(boolean wholeGroup, String name) {
			this.wholeGroup = wholeGroup;
			this.name = name;
		}

		/** {@code true} to promote the entire captured group; {@code false}
		 *  for the currently selected sample only. */
		public boolean isWholeGroup() { return wholeGroup; }

		/** The name to promote under; for a whole group, the prefix applied
		 *  to each member's name. */
		public String getName() { return name; }
	}

	/**
	 * Show the prompt modally and block until it is dismissed.
	 *
	 * @param group the staged group being promoted
	 * @param selectedLayer the currently selected sample, or {@code null}
	 *        when nothing is selected (which disables the single-sample choice)
	 * @param suggestedName the initial content of the name field; may be blank
	 * @return the user's choice, or empty if cancelled
	 */
	public Optional<Choice> prompt(AUCaptureStaging.StagedGroup group,
								   Audio.AudioLayer selectedLayer,
								   String suggestedName) {
		CompletableFuture<Optional<Choice>> result = new CompletableFuture<>();
		Runnable show = () -> {
			try {
				// Errors are passed through the future so that prompt() can log them and return
				// empty instead of hanging.
				result.complete(showDialog(group, selectedLayer, suggestedName));
			} catch (RuntimeException | Error e) {
				result.completeExceptionally(e);
			}
		};

		if (Platform.isFxApplicationThread()) {
			show.run();
		} else {
			Platform.runLater(show);
		}

		try {
			// Like the capture dialogs, this blocks until the prompt closes. On the FX thread the
			// future is already complete by this point.
			return result.get();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return Optional.empty();
		} catch (ExecutionException e) {
			log.log(Level.WARNING, "Could not present the add-to-library dialog", e.getCause());
			return Optional.empty();
		}
	}

	private Optional<Choice> showDialog(AUCaptureStaging.StagedGroup group,
										Audio.AudioLayer selectedLayer,
										String suggestedName) {
		List<Audio.AudioLayer> layers = group.getGroup().getLayersList();

		Dialog<Choice> dialog = new Dialog<>();
		dialog.setTitle("Add to Library");
		dialog.setHeaderText("Choose what to add");

		ButtonType addButton = new ButtonType("Add", ButtonBar.ButtonData.OK_DONE);
		dialog.getDialogPane().getButtonTypes().addAll(addButton, ButtonType.CANCEL);

		ToggleGroup scope = new ToggleGroup();
		RadioButton wholeGroup = new RadioButton("Whole capture (" + layers.size()
				+ (layers.size() == 1 ? " sample)" : " samples)"));
		wholeGroup.setToggleGroup(scope);
		wholeGroup.setSelected(true);

		RadioButton singleLayer = new RadioButton(selectedLayer == null
				? "Selected sample only (none selected)"
				: "Selected sample only (" + selectedLayer.getLayerId() + ")");
		singleLayer.setToggleGroup(scope);
		// Without a selected sample, the whole group is the only choice the user can make.
		singleLayer.setDisable(selectedLayer == null);

		TextField nameField = new TextField(suggestedName == null ? "" : suggestedName);
		nameField.setPrefColumnCount(24);

		Label nameLabel = new Label("Name");
		Label preview = new Label();

		VBox content = new VBox(8, wholeGroup, singleLayer, nameLabel, nameField, preview);
		content.setPadding(new Insets(10, 10, 0, 10));
		dialog.getDialogPane().setContent(content);

		Node addNode = dialog.getDialogPane().lookupButton(addButton);
		Runnable updateState = () -> {
			String name = enteredName(nameField);
			preview.setText(previewText(layers, name, wholeGroup.isSelected()));
			if (addNode != null) {
				// Add is disabled whenever the name cannot be turned into a filename, which also
				// covers a blank name.
				addNode.setDisable(new SampleFileName(name).fileName() == null);
			}
		};
		updateState.run();
		nameField.textProperty().addListener((obs, o, n) -> updateState.run());
		scope.selectedToggleProperty().addListener((obs, o, n) -> updateState.run());

		dialog.setResultConverter(button -> {
			if (button != addButton) return null;
			String name = enteredName(nameField);
			// The result converter checks for a blank name as well, which covers the case where
			// the Add button could not be looked up and so was never disabled.
			return name.isEmpty() ? null : new Choice(wholeGroup.isSelected(), name);
		});

		// Focus is requested after the dialog is shown; a request made before the window appears
		// may not take effect.
		dialog.setOnShown(e -> Platform.runLater(nameField::requestFocus));
		return dialog.showAndWait();
	}

	private static String enteredName(TextField nameField) {
		String name = nameField.getText();
		return name == null ? "" : name.trim();
	}

	/**
	 * Build the preview line showing the filename(s) the prompt will write.
	 *
	 * @param layers the staged group's samples
	 * @param name the entered name, possibly blank or unusable
	 * @param wholeGroup {@code true} previewing the whole-group prefix rule
	 *        instead of a single sample
	 * @return the preview text; describes the problem when the name cannot
	 *         become a filename
	 */
	static String previewText(List<Audio.AudioLayer> layers, String name, boolean wholeGroup) {
		String trimmed = name == null ? "" : name.trim();
		if (trimmed.isEmpty()) {
			return "Enter a name.";
		}

		String fileName = new SampleFileName(trimmed).fileName();
		if (fileName == null) {
			return "That name cannot be used as a filename.";
		}
		if (!wholeGroup) {
			return "Saved as: " + fileName;
		}

		StringBuilder preview = new StringBuilder("Saved as: ");
		// At most two member filenames are listed; for a group of 5 the preview reads "a, b, … (5
		// total)".
		int shown = Math.min(2, layers.size());
		for (int i = 0; i < shown; i++) {
			if (i > 0) preview.append(", ");
			preview.append(new SampleFileName(
					AUStagingView.memberName(trimmed, layers.get(i))).fileName());
		}
		if (layers.size() > shown) {
			preview.append(", \u2026 (").append(layers.size()).append(" total)");
		}
		return preview.toString();
	}
}
