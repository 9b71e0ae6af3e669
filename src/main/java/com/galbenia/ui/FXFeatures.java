/*
 * Provides JavaFX helpers: modal info, error, input and yes/no dialogs, tooltips, and an event
 * listener list shared across the process. Every dialog is built and shown inside awaitFxThread,
 * so a caller on any thread blocks until the user closes it and then gets the result. The display
 * overloads all lead into the five-argument display.
 */
package com.galbenia.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import org.galbenia.event.DefaultErrorEvent;
import org.galbenia.event.DefaultEvent;

public interface FXFeatures extends ExecutionFeatures {
	/**
	 * As an interface field this list is static and final, so every implementor shares it;
	 * recordEvent calls the listeners in the order they were added.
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
		// A message of 41 or more characters selects the 16-row layout, but that layout is used
		// only when data is given or the field is editable.
		display(message, data, error, message.length() > 40, false);
	}

	default String ask(String message) {
		// Returns what the user typed, starting from an empty field.
		return display(message, null, false, message.length() > 40, true);
	}

	default void applyTheme(Alert alert) {
		try {
			alert.getDialogPane().getStylesheets().add("stylesheet.css");
		} catch (RuntimeException e) {
			// Styling is optional; proceed without theme.
		}
	}

	default boolean confirm(String message) {
		Boolean confirmed = awaitFxThread(() -> {
			Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
			alert.setTitle("Confirm");
			alert.setHeaderText(null);
			alert.setContentText(message);
			alert.getButtonTypes().setAll(new ButtonType("No"), new ButtonType("Yes"));
			applyTheme(alert);
			Optional<ButtonType> response = alert.showAndWait();
			// The buttons are told apart by their text; closing the dialog without pressing a
			// button leaves the Optional empty, which counts as no.
			return response.isPresent() && response.get().getText().equals("Yes");
		});
		// Also false when the wait was interrupted and awaitFxThread returned null.
		return Boolean.TRUE.equals(confirmed);
	}

	/**
	 * Runs the given code on the JavaFX application thread without blocking the caller.
	 * Use when frontend state is to be mutated from a worker thread, so the work is
	 * marshalled rather than silently mutating the scene graph off-thread.
	 */
	default void runOnFxThread(Runnable task) {
		if (Platform.isFxApplicationThread()) {
			task.run();
		} else {
			Platform.runLater(task);
		}
	}

	/**
	 * Runs the given code on the JavaFX application thread and blocks this thread until it
	 * completes, returning its result. Use to marshal a single FX query or mutation from an
	 * API that must stay synchronous.
	 */
	default <T> T awaitFxThread(Supplier<T> task) {
		// Running inline here matters, because blocking the FX thread on a future that only the FX
		// thread can complete would never return.
		if (Platform.isFxApplicationThread()) {
			return task.get();
		}

		CompletableFuture<T> future = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				future.complete(task.get());
			} catch (Exception t) {
				future.completeExceptionally(t);
			}
		});

		try {
			// An interrupted wait restores the interrupt flag and returns null; an exception
			// thrown by the task reaches the caller wrapped in a RuntimeException.
			return future.get();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return null;
		} catch (ExecutionException e) {
			throw new RuntimeException(e);
		}
	}

	default String display(String message, String data, boolean error, boolean large, boolean editable) {
		return awaitFxThread(() -> {
			Alert alert = new Alert(error ? Alert.AlertType.ERROR : Alert.AlertType.INFORMATION);
			alert.setTitle(error ? "Error" : "Info");
			alert.setHeaderText(null);
			applyTheme(alert);

			if (data != null || editable) {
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
				alert.showAndWait();

				// When the field is read-only, this returns the data exactly as it was shown.
				return textField.getText();
			} else {
				alert.setContentText(message);
				alert.showAndWait();
				return null;
			}
		});
	}

	default void recordEvent(DefaultEvent event) {
		eventListeners.forEach(l -> l.accept(event));
	}

	default void recordError(Exception e) {
		// Falls back to the simple class name when the exception has no message, so a bare
		// NullPointerException is logged as NullPointerException.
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
