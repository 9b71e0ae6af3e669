/*
 * Mixin for JavaFX feedback: message and input dialogs, yes/no confirmation, event broadcasting
 * and tooltips. Every message overload ends in the five-argument display, which builds the Alert
 * inside a Runnable and runs it on the FX thread. Callers on other threads wait on a
 * CompletableFuture until the dialog closes. Events go to a single listener list held as an
 * interface constant.
 */
package com.galbenia.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import org.galbenia.event.DefaultErrorEvent;
import org.galbenia.event.DefaultEvent;

public interface FXFeatures extends ExecutionFeatures {
	/**
	 * As an interface field this is implicitly public static final, so one unsynchronized list is
	 * shared by every implementer.
	 */
	List<Consumer<DefaultEvent>> eventListeners = new ArrayList<>();

	default void displayInfo(String message) {
		displayInfo(message, null);
	}

	default void displayInfo(String message, String data) {
		display(message, data, false);
	}

	default void displayError(String message) {
		display(message, true);
	}

	default void display(String message, boolean error) {
		display(message, null, error);
	}

	default void display(String message, String data, boolean error) {
		// Messages longer than 40 characters get a 16-row text area instead of 2 rows, but only
		// when the text-area branch is taken.
		display(message, data, error, message.length() > 40, false);
	}

	default String ask(String message) {
		// Being editable, this always takes the text-field branch and returns whatever the user
		// typed, starting from an empty field.
		return display(message, null, false, message.length() > 40, true);
	}

	default void applyTheme(Alert alert) {
		try {
			DialogPane dialogPane = alert.getDialogPane();
			// The stylesheet is added by relative name, and runtime failures are swallowed so the
			// dialog still shows without the theme.
			dialogPane.getStylesheets().add("stylesheet.css");
		} catch (RuntimeException e) {
		}
	}

	default boolean confirm(String message) {
		Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
		alert.setTitle("Confirm");
		alert.setHeaderText(null);
		alert.setContentText(message);
		alert.getButtonTypes().setAll(new ButtonType("No"), new ButtonType("Yes"));
		applyTheme(alert);

		Optional<ButtonType> response = alert.showAndWait();
		// The choice is matched by button text, so closing the dialog or pressing "No" both return
		// false.
		return response.isPresent() && response.get().getText().equals("Yes");
	}

	default String display(String message, String data, boolean error, boolean large, boolean editable) {
		boolean appThread = Platform.isFxApplicationThread();
		CompletableFuture<String> result = new CompletableFuture<>();
		Runnable r = () -> {
			try {
				// Only a plain message with no data and no input uses the stock alert and returns
				// null; otherwise the content becomes a read-only text area above a text field.
				if (data == null && !editable) {
					Alert alert = new Alert(error ? Alert.AlertType.ERROR : Alert.AlertType.INFORMATION);
					alert.setTitle(error ? "Error" : "Info");
					alert.setHeaderText(null);
					alert.setContentText(message);
					applyTheme(alert);
					alert.showAndWait();
					result.complete(null);
				} else {
					Alert alert = new Alert(error ? Alert.AlertType.ERROR : Alert.AlertType.INFORMATION);
					alert.setTitle(error ? "Error" : "Info");
					alert.setHeaderText(null);
					TextArea messageArea = new TextArea(message);
					messageArea.setWrapText(true);
					messageArea.setPrefRowCount(large ? 16 : 2);
					messageArea.setPrefColumnCount(28);
					messageArea.setEditable(false);
					messageArea.setStyle("-fx-background-color: transparent;");

					TextField textField = new TextField(data == null ? "" : data);
					textField.setEditable(editable);

					VBox content = new VBox(10);
					content.getChildren().addAll(messageArea, textField);
					alert.getDialogPane().setContent(content);
					applyTheme(alert);

					alert.showAndWait();
					// When not editable, the field still returns the supplied data text unchanged.
					result.complete(textField.getText());
				}
			} catch (Exception e) {
				result.completeExceptionally(e);
			}
		};

		// On the FX thread showAndWait runs a nested event loop, so the future is already
		// completed here; if it completed exceptionally, getNow throws a CompletionException.
		if (Platform.isFxApplicationThread()) {
			r.run();
			return result.getNow(null);
		}

		try {
			// Off the FX thread the caller blocks until the dialog closes; interruption restores
			// the flag and returns null, and a failure is rethrown wrapped in a RuntimeException.
			Platform.runLater(r);
			return result.get();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return null;
		} catch (ExecutionException e) {
			throw new RuntimeException(e);
		}
	}


	default void recordEvent(DefaultEvent event) {
		eventListeners.forEach(l -> l.accept(event));
	}

	default void recordError(Exception e) {
		// Exceptions without a message are logged under their simple class name, for example
		// "NullPointerException".
		warn(e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage(), e);
		recordEvent(DefaultErrorEvent.forException(e));
	}

	default Tooltip createTooltip(String text) {
		Tooltip tooltip = new Tooltip(text);
		tooltip.setWrapText(true);
		tooltip.setMaxWidth(280);
		tooltip.setShowDelay(Duration.millis(85));
		tooltip.setHideDelay(Duration.millis(75));
		tooltip.setStyle("-fx-font-size: 16px; ");
		return tooltip;
	}
}
