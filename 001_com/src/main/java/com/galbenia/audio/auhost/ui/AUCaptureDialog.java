package com.galbenia.audio.auhost.ui;

import com.galbenia.audio.auhost.AUHostManager;
import com.galbenia.audio.auhost.AUPluginInfo;
import com.galbenia.ui.FXFeatures;

import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyDoubleWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

import org.galbenia.audio.midi.MidiNotes;
import org.galbenia.io.SystemUtils;
import org.apache.commons.io.IOUtils;

/**
 * Top-level orchestrator for capturing samples from an AudioUnit plugin
 * into the staging area.
 *
 * <p>Flow:</p>
 * <ol>
 *   <li>List available AU plugins via {@link AUHostManager#listPlugins()}.</li>
 *   <li>Present a {@link javafx.scene.control.ChoiceDialog} for plugin selection.</li>
 *   <li>Present a configuration dialog with instructions for setting up the
 *       plugin's own UI, and the MIDI note (or range), velocity and duration.</li>
 *   <li>Show a {@link javafx.scene.control.Dialog} with a progress bar and
 *       cancel button while {@link AUScaleCaptureCoordinator} runs the capture plan.</li>
 *   <li>Show a summary ("Captured N of M notes from {plugin}") and call
 *       the supplied {@code onStaged} callback.</li>
 * </ol>
 *
 * <p>The flow runs on a background worker thread; dialogs are opened on the
 * JavaFX Application Thread, so the caller can invoke {@link #open(Runnable)}
 * from any thread.</p>
 *
 * @see AUScaleCaptureCoordinator
 * @see AUStagingView
 */
public class AUCaptureDialog implements FXFeatures {

	public static final int DEFAULT_SINGLE_NOTE = 60;

	/** Instructions shown at the top of the configuration dialog. */
	private static final String CAPTURE_INSTRUCTIONS =
			"The plugin's own window opens next. Set it up the way you want it to sound, "
					+ "then click Done (or close the window) to start capturing the notes below.";

	/** Most recent capture configuration, pre-populating the dialog on the next open. */
	private AUScaleCaptureCoordinator.ScaleConfig lastConfig;

	/**
	 * Open the capture flow. Returns immediately; the flow runs asynchronously
	 * on a daemon worker thread and completes when the capture finishes
	 * (or when the user cancels).
	 *
	 * @param onStaged callback invoked after the capture plan has run,
	 *                 suitable for refreshing a {@link AUStagingView}.
	 *                 May be {@code null}.
	 */
	public void open(Runnable onStaged) {
		if (!SystemUtils.isMacOS()) {
			displayError("AudioUnit hosting is only supported on macOS.");
			return;
		}

		// The capture blocks on dialogs and plugin I/O, so it runs off the caller's thread; daemon
		// status keeps an unfinished capture from holding the JVM open at exit.
		Thread worker = new Thread(() -> runFlow(onStaged), "AUCaptureDialog");
		worker.setDaemon(true);
		worker.start();
	}

	/**
	 * Run the full picker → configure → capture → summarize flow off the FX
	 * Application Thread.
	 */
	private void runFlow(Runnable onStaged) {
		AUHostManager manager;
		try {
			manager = new AUHostManager();
		} catch (IOException e) {
			displayError("Could not start the AudioUnit host process: " + e.getMessage());
			return;
		}

		try {
			List<AUPluginInfo> plugins;
			try {
				plugins = manager.listPlugins();
			} catch (IOException e) {
				displayError("Could not list AudioUnit plugins: " + e.getMessage());
				return;
			}

			if (plugins.isEmpty()) {
				displayInfo("No AudioUnit instrument plugins were found on this system.");
				return;
			}

			AUCaptureSupport.PickResult pick =
					AUCaptureSupport.pickPluginOnFx(plugins, "Capture from AudioUnit",
							"Choose an AudioUnit instrument");
			// The error is checked before the plugin, because a failed pick also carries a null
			// plugin and would otherwise look like a cancel.
			if (pick.error != null) {
				displayError("AudioUnit picker failed: " + pick.error);
				return;
			}
			if (pick.plugin == null) {
				return;  // cancelled
			}

			AUScaleCaptureCoordinator.ScaleConfig cfg = promptForConfigOnFx();
			if (cfg == null) return;

			// Inclusive note count, so a single note (low == high) gives 1 and the range 36..84
			// gives 49.
			int total = cfg.high - cfg.low + 1;
			// Set from the FX thread by the Cancel button and polled by the coordinator on this
			// worker thread, so it must be thread-safe.
			AtomicBoolean cancelled = new AtomicBoolean(false);
			ProgressDialogHandle progress = openProgressDialogOnFx(pick.plugin, total, cancelled);

			AUScaleCaptureCoordinator coordinator = new AUScaleCaptureCoordinator();
			AUScaleCaptureCoordinator.CaptureCounts counts;
			try {
				counts = coordinator.runCapturePlan(
						manager, pick.plugin, cfg, true,
						progress::update,
						cancelled::get);
			} catch (IOException e) {
				displayError("Could not load AudioUnit plugin: " + e.getMessage());
				return;
			} finally {
				// Closes the progress dialog on success, on load failure and on any runtime
				// exception, so it never stays open after the capture ends.
				progress.close();
			}

			summarize(pick.plugin, counts.captured, counts.attempted, counts.failures, counts.cancelled);
			if (onStaged != null) onStaged.run();
		} finally {
			// The host manager is closed on every exit path, including the early returns after a
			// failed listing, an empty list or a cancelled pick.
			IOUtils.closeQuietly(manager);
		}
	}

	/**
	 * Show the configuration dialog modally on the FX Application Thread
	 * and return the user's choice, or {@code null} if cancelled.
	 */
	private AUScaleCaptureCoordinator.ScaleConfig promptForConfigOnFx() {
		CompletableFuture<AUScaleCaptureCoordinator.ScaleConfig> result = new CompletableFuture<>();

		Runnable show = () -> {
			Dialog<AUScaleCaptureCoordinator.ScaleConfig> dialog = new Dialog<>();
			dialog.setTitle("Capture from AudioUnit");
			dialog.setHeaderText("Choose what to capture");

			ButtonType captureButton = new ButtonType("Capture", ButtonBar.ButtonData.OK_DONE);
			dialog.getDialogPane().getButtonTypes().addAll(captureButton, ButtonType.CANCEL);

			// Default to the previous config's scope: single note when its
			// low and high notes matched, otherwise a range.
			boolean single = lastConfig != null && lastConfig.low == lastConfig.high;

			// Choice between capturing one note or a range of notes.
			ToggleGroup modeGroup = new ToggleGroup();
			RadioButton singleMode = new RadioButton("Single note");
			singleMode.setToggleGroup(modeGroup);
			singleMode.setSelected(single);
			RadioButton rangeMode = new RadioButton("Range of notes");
			rangeMode.setToggleGroup(modeGroup);
			rangeMode.setSelected(!single);

			// lastConfig is never null when single is true, so reading lastConfig.low here cannot
			// throw.
			Spinner<Integer> singleSpinner = noteSpinner(single ? lastConfig.low : DEFAULT_SINGLE_NOTE);
			Label singleName = new Label(MidiNotes.noteName(singleSpinner.getValue()));
			singleSpinner.valueProperty().addListener((obs, o, n) -> singleName.setText(MidiNotes.noteName(n)));

			// Without a previous range, the range defaults to 36..84 (C2..C6 in the C4 = 60
			// convention).
			Spinner<Integer> lowSpinner = noteSpinner(!single && lastConfig != null ? lastConfig.low : 36);
			Spinner<Integer> highSpinner = noteSpinner(!single && lastConfig != null ? lastConfig.high : 84);
			Label lowName = new Label(MidiNotes.noteName(lowSpinner.getValue()));
			Label highName = new Label(MidiNotes.noteName(highSpinner.getValue()));
			lowSpinner.valueProperty().addListener((obs, o, n) -> lowName.setText(MidiNotes.noteName(n)));
			highSpinner.valueProperty().addListener((obs, o, n) -> highName.setText(MidiNotes.noteName(n)));

			Spinner<Integer> velocitySpinner = new Spinner<>(1, 127,
					lastConfig == null ? 100 : lastConfig.velocity);
			velocitySpinner.setEditable(true);

			// The duration is narrowed to int for the spinner; the 50..30000 bounds keep it within
			// int range, and the step is 50 ms.
			Spinner<Integer> durationSpinner = new Spinner<>(50, 30000,
					(int) (lastConfig == null ? 1000L : lastConfig.durationMs), 50);
			durationSpinner.setEditable(true);

			Label noteLabel = new Label("Note");
			Label lowLabel = new Label("Low note");
			Label highLabel = new Label("High note");

			Label instructions = new Label(CAPTURE_INSTRUCTIONS);
			instructions.setWrapText(true);
			instructions.setMaxWidth(360);

			GridPane grid = new GridPane();
			grid.setHgap(10);
			grid.setVgap(8);
			grid.setPadding(new Insets(10, 10, 0, 10));

			int row = 0;
			grid.add(instructions, 0, row, 3, 1);
			row++;

			grid.add(singleMode, 0, row, 3, 1);
			row++;
			grid.add(noteLabel, 0, row); grid.add(singleSpinner, 1, row); grid.add(singleName, 2, row);
			row++;

			grid.add(rangeMode, 0, row, 3, 1);
			row++;
			grid.add(lowLabel, 0, row); grid.add(lowSpinner, 1, row); grid.add(lowName, 2, row);
			row++;
			grid.add(highLabel, 0, row); grid.add(highSpinner, 1, row); grid.add(highName, 2, row);
			row++;

			grid.add(new Label("Velocity"), 0, row); grid.add(velocitySpinner, 1, row);
			row++;
			grid.add(new Label("Duration (ms)"), 0, row); grid.add(durationSpinner, 1, row);

			Runnable applyMode = () -> {
				boolean singleSelected = singleMode.isSelected();
				noteLabel.setDisable(!singleSelected);
				singleSpinner.setDisable(!singleSelected);
				singleName.setDisable(!singleSelected);
				lowLabel.setDisable(singleSelected);
				lowSpinner.setDisable(singleSelected);
				lowName.setDisable(singleSelected);
				highLabel.setDisable(singleSelected);
				highSpinner.setDisable(singleSelected);
				highName.setDisable(singleSelected);
			};
			applyMode.run();
			modeGroup.selectedToggleProperty().addListener((obs, o, n) -> applyMode.run());

			dialog.getDialogPane().setContent(grid);

			dialog.setResultConverter(button -> {
				// Cancel and window close both yield null, which the caller treats as a cancelled
				// capture.
				if (button != captureButton) return null;
				int velocity = velocitySpinner.getValue();
				int duration = durationSpinner.getValue();
				if (singleMode.isSelected()) {
					int note = singleSpinner.getValue();
					return new AUScaleCaptureCoordinator.ScaleConfig(note, note, velocity, duration);
				}
				int low = lowSpinner.getValue();
				int high = highSpinner.getValue();
				// An inverted range is rejected and the dialog closes with null instead of
				// reopening, so the user has to start the flow again.
				if (low > high) {
					displayError("Low note must be less than or equal to high note.");
					return null;
				}
				return new AUScaleCaptureCoordinator.ScaleConfig(low, high, velocity, duration);
			});

			Optional<AUScaleCaptureCoordinator.ScaleConfig> picked = dialog.showAndWait();
			// Only a confirmed config is remembered, so cancelling keeps the previous defaults for
			// the next open.
			picked.ifPresent(config -> lastConfig = config);
			result.complete(picked.orElse(null));
		};

		// This method is meant to be called from the worker thread. If it ran on the FX thread,
		// showAndWait completes the future before result.get(), so it still returns instead of
		// deadlocking.
		if (Platform.isFxApplicationThread()) {
			show.run();
		} else {
			Platform.runLater(show);
		}

		try {
			// Blocks the worker thread until the dialog closes.
			return result.get();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return null;
		} catch (ExecutionException e) {
			Throwable cause = e.getCause();
			displayError("Capture configuration failed: "
					+ (cause == null ? e.getMessage() : cause.getMessage()));
			return null;
		}
	}

	/**
	 * An editable spinner over the full MIDI note range.
	 */
	private static Spinner<Integer> noteSpinner(int initial) {
		Spinner<Integer> spinner = new Spinner<>(0, 127, initial);
		spinner.setEditable(true);
		return spinner;
	}

	/**
	 * Show a non-modal progress dialog on the FX thread and return a handle
	 * the worker thread can use to update progress + close it.
	 */
	private ProgressDialogHandle openProgressDialogOnFx(
			AUPluginInfo plugin, int total, AtomicBoolean cancelFlag) {
		ReadOnlyDoubleWrapper progressValue = new ReadOnlyDoubleWrapper(0.0);
		ReadOnlyStringWrapper statusValue =
				new ReadOnlyStringWrapper("Preparing capture from " + plugin.getName() + " (0 of " + total + ")");
		// The dialog is created asynchronously on the FX thread, so the handle reaches it through
		// this future rather than holding it directly.
		CompletableFuture<Dialog<Void>> dialogRef = new CompletableFuture<>();

		Runnable show = () -> {
			Dialog<Void> dialog = new Dialog<>();
			dialog.setTitle("Capture from AudioUnit");
			dialog.setHeaderText("Capturing samples from " + plugin.getName());

			ButtonType cancelButton = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);
			dialog.getDialogPane().getButtonTypes().add(cancelButton);

			ProgressBar bar = new ProgressBar();
			bar.setPrefWidth(320);
			bar.progressProperty().bind(progressValue.getReadOnlyProperty());

			Label status = new Label();
			status.textProperty().bind(statusValue.getReadOnlyProperty());

			VBox content = new VBox(10, bar, status);
			content.setPadding(new Insets(10, 10, 0, 10));
			dialog.getDialogPane().setContent(content);

			Node cancelNode = dialog.getDialogPane().lookupButton(cancelButton);
			if (cancelNode != null) {
				// An event filter sets the flag before the button's default close handling runs,
				// so a cancel is recorded even as the dialog closes.
				cancelNode.addEventFilter(javafx.event.ActionEvent.ACTION, e -> cancelFlag.set(true));
			}

			dialog.show();
			dialogRef.complete(dialog);
		};

		if (Platform.isFxApplicationThread()) {
			show.run();
		} else {
			// If the FX toolkit is not running, no dialog is shown and dialogRef never completes;
			// close() then does nothing.
			runOnFxThreadIfAvailable(show);
		}
		return new ProgressDialogHandle(dialogRef, progressValue, statusValue);
	}

	/** Show a summary of the capture. */
	private void summarize(AUPluginInfo plugin, int captured, int attempted,
						   int failures, boolean cancelled) {
		StringBuilder msg = new StringBuilder();
		msg.append("Captured ").append(captured).append(" of ").append(attempted)
				.append(attempted == 1 ? " note from " : " notes from ")
				.append(plugin.getName()).append(" to staging.");
		if (failures > 0) {
			msg.append(" ").append(failures).append(failures == 1 ? " failure." : " failures.");
		}
		if (cancelled) {
			msg.append(" (cancelled by user)");
		}
		// Any failure turns the summary into an error dialog, even when some notes were captured.
		if (failures > 0) {
			displayError(msg.toString());
		} else {
			displayInfo(msg.toString());
		}
	}

	/** Best-effort runs a task on the JavaFX Application Thread. */
	private static void runOnFxThreadIfAvailable(Runnable task) {
		try {
			Platform.runLater(task);
		} catch (IllegalStateException e) {
			// FX toolkit not started; nothing to display
		}
	}

	/** Handle that bridges the worker thread to the open progress dialog. */
	private static final class ProgressDialogHandle implements AUScaleCaptureCoordinator.CaptureProgressListener {
		private final CompletableFuture<Dialog<Void>> dialogRef;
		private final ReadOnlyDoubleWrapper progressValue;
		private final ReadOnlyStringWrapper statusValue;

		ProgressDialogHandle(CompletableFuture<Dialog<Void>> dialogRef,
						   ReadOnlyDoubleWrapper progressValue,
						   ReadOnlyStringWrapper statusValue) {
			this.dialogRef = dialogRef;
			this.progressValue = progressValue;
			this.statusValue = statusValue;
		}

		@Override
		public void update(int completed, int total, String status) {
			// Guards against dividing by zero when total is 0; for example, 3 of 12 gives 0.25.
			double fraction = total > 0 ? (double) completed / total : 0.0;
			// Property writes are posted to the FX thread because the bound ProgressBar and Label
			// are UI nodes.
			runOnFxThreadIfAvailable(() -> {
				progressValue.set(fraction);
				if (status != null) statusValue.set(status);
			});
		}

		void close() {
			// If close() runs before the dialog has been shown, thenAccept defers the close until
			// the dialog exists.
			dialogRef.thenAccept(dialog -> runOnFxThreadIfAvailable(() -> {
				// A Dialog whose only button is Cancel will not close unless a result is set, so
				// one is set here first.
				dialog.setResult(null);
				dialog.close();
			}));
		}
	}
}
