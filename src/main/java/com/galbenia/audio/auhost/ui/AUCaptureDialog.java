/*
 * Runs one capture from a chosen AudioUnit plugin. capture first blocks on a configuration dialog
 * built on the FX thread, which returns a ScaleConfig whose low equals its high in single-note
 * mode. It then opens a non-blocking progress dialog, runs the coordinator's plan on the calling
 * thread, summarizes the counts and runs the onStaged hook. Progress reaches the dialog through FX
 * properties held by ProgressDialogHandle, and the Cancel button reaches the coordinator through a
 * shared AtomicBoolean. The last confirmed configuration is kept in memory and in user
 * preferences, so the next prompt opens with it.
 */
package com.galbenia.audio.auhost.ui;

import com.galbenia.audio.auhost.AUHostManager;
import com.galbenia.audio.auhost.AUPluginInfo;
import com.galbenia.audio.auhost.ui.AUScaleCaptureCoordinator.ScaleConfig;

import java.io.IOException;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyDoubleWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.event.ActionEvent;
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

/**
 * Capture flow that records samples from an installed AudioUnit instrument via the
 * {@link AUScaleCaptureCoordinator}. It prompts the user for a single note or a range of
 * notes plus shared MIDI parameters (velocity, note duration), shows a progress dialog
 * with a determinate progress bar while the coordinator drives the per-note plan, and
 * summarizes the outcome once the plan finishes.
 *
 * <p>Mode selection between <em>Single note</em> and <em>Range of notes</em> is offered
 * within a single dialog: only the editor controls matching the chosen mode are
 * enabled. The last chosen configuration is remembered in user preferences.</p>
 *
 * <p>Cancellation is bound to the cancel button on the progress dialog: pressing it
 * sets a flag that is handed to the coordinator.</p>
 */
public class AUCaptureDialog extends AUPluginCaptureFlow {

	/** Default MIDI note for single-note capture (middle C). */
	public static final int DEFAULT_SINGLE_NOTE = 60;

	/** Informational text shown above the mode selector while capture editors are shown. */
	private static final String CAPTURE_INSTRUCTIONS =
			"The plugin's own window opens next. Set it up the way you want it to sound, "
					+ "then click Done (or close the window) to start capturing the notes below.";

	/**
	 * Loaded from preferences the first time the prompt is built and replaced whenever the user
	 * confirms. It is read and written only inside the FX-thread prompt builder.
	 */
	private AUScaleCaptureCoordinator.ScaleConfig lastConfig;

	/** Run once after each completed capture. */
	private final Runnable onStaged;

	/**
	 * Creates the capture flow.
	 *
	 * @param onStaged run once after a capture has finished, or null
	 */
	public AUCaptureDialog(Runnable onStaged) {
		super("Capture from AudioUnit", "Choose an AudioUnit instrument");
		this.onStaged = onStaged;
	}

	/**
	 * Prompts for the capture configuration, opens the progress dialog, drives the
	 * coordinator and reports the result.
	 *
	 * @param manager the plugin host manager
	 * @param plugin the selected plugin metadata
	 */
	@Override
	protected void capture(AUHostManager manager, AUPluginInfo plugin) {
		// Returns null when the user cancels, when the range is invalid, when the wait is
		// interrupted or when the dialog fails; in every such case no progress dialog is opened.
		ScaleConfig cfg = promptForConfigOnFx();
		if (cfg == null) return;

		// Single-note mode gives 1, and the default range of 36 to 84 gives 49.
		int total = cfg.high - cfg.low + 1;
		AtomicBoolean cancelFlag = new AtomicBoolean(false);
		// Progress updates can arrive before the FX thread has built the dialog. They still show,
		// because the bar and label bind to these properties when the dialog is built.
		ProgressDialogHandle handle = openProgressDialogOnFx(plugin, total, cancelFlag);

		AUScaleCaptureCoordinator coordinator = new AUScaleCaptureCoordinator();
		AUScaleCaptureCoordinator.CaptureCounts counts;
		try {
			// The coordinator receives handle::update for progress and cancelFlag::get as its
			// cancellation check.
			counts = coordinator.runCapturePlan(manager, plugin, cfg, true,
					handle::update,
					cancelFlag::get);
		} catch (IOException e) {
			// A load failure ends the flow with no summary, and onStaged is not run.
			displayError("Could not load AudioUnit plugin: " + e.getMessage());
			return;
		} finally {
			// The progress dialog is closed on success, on IOException and on any unchecked
			// exception alike.
			handle.close();
		}

		summarize(plugin, counts.captured, counts.attempted, counts.failures, counts.cancelled);
		// Runs after the summary even when the capture was cancelled or had failures.
		if (onStaged != null) onStaged.run();
	}

	/**
	 * Shows the capture configuration dialog on the FX thread and waits for it.
	 *
	 * @return the chosen configuration, or null when cancelled or invalid
	 */
	private ScaleConfig promptForConfigOnFx() {
		// Carries the dialog's result from the FX thread back to the waiting caller thread.
		CompletableFuture<ScaleConfig> result = new CompletableFuture<>();
		Runnable build = () -> {
			Dialog<ScaleConfig> dialog = new Dialog<>();
			dialog.setTitle(getTitle());
			dialog.setHeaderText("Choose what to capture");

			ButtonType okButton = new ButtonType("Capture", ButtonBar.ButtonData.OK_DONE);
			dialog.getDialogPane().getButtonTypes().addAll(okButton, ButtonType.CANCEL);

			Preferences prefs = Preferences
					.userNodeForPackage(AUCaptureDialog.class);
			// Preferences are read only while lastConfig is still null. ScaleConfig.load may also
			// yield null, which the defaults below handle.
			if (lastConfig == null) lastConfig = ScaleConfig.load(prefs);

			// Range mode is chosen when nothing is saved or when the saved low and high differ. A
			// saved config with low equal to high reopens in single-note mode.
			boolean initialRange = lastConfig == null || lastConfig.low != lastConfig.high;

			// ---- Mode selector ----
			ToggleGroup modeGroup = new ToggleGroup();
			RadioButton singleRadio = new RadioButton("Single note");
			singleRadio.setToggleGroup(modeGroup);
			singleRadio.setSelected(!initialRange);
			RadioButton rangeRadio = new RadioButton("Range of notes");
			rangeRadio.setToggleGroup(modeGroup);
			rangeRadio.setSelected(initialRange);

			// ---- Single-note editors ----
			int initialSingle = !initialRange && lastConfig != null
					? lastConfig.low : DEFAULT_SINGLE_NOTE;
			Spinner<Integer> singlePitch = noteSpinner(initialSingle);
			Label singlePitchName = new Label(MidiNotes.noteName(singlePitch.getValue()));
			singlePitch.valueProperty().addListener((o, v, n) ->
					singlePitchName.setText(MidiNotes.noteName(n)));

			// ---- Range editors ----
			int initialLow = initialRange && lastConfig != null ? lastConfig.low : 36;
			int initialHigh = initialRange && lastConfig != null ? lastConfig.high : 84;
			Spinner<Integer> lowSpinner = noteSpinner(initialLow);
			Spinner<Integer> highSpinner = noteSpinner(initialHigh);
			Label lowName = new Label(MidiNotes.noteName(lowSpinner.getValue()));
			Label highName = new Label(MidiNotes.noteName(highSpinner.getValue()));
			lowSpinner.valueProperty().addListener((o, v, n) ->
					lowName.setText(MidiNotes.noteName(n)));
			highSpinner.valueProperty().addListener((o, v, n) ->
					highName.setText(MidiNotes.noteName(n)));

			// ---- Shared MIDI parameters ----
			Spinner<Integer> velocitySpinner = new Spinner<>(1, 127,
					lastConfig == null ? 100 : lastConfig.velocity);
			velocitySpinner.setEditable(true);
			// The duration is stored as a long in the config and cast to int here. The spinner
			// allows 50 to 30000 ms in steps of 50.
			Spinner<Integer> durationSpinner = new Spinner<>(50, 30000,
					(int) (lastConfig == null ? 1000L : lastConfig.durationMs), 50);
			durationSpinner.setEditable(true);

			// ---- Layout ----
			Label singleLabel = new Label("Note");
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
			// Each row++ moves to the next grid row. The instructions and the two radio buttons
			// span all three columns, and the other rows hold a label, an editor and, for notes, a
			// name.
			grid.add(instructions, 0, row++, 3, 1);
			grid.add(singleRadio, 0, row++, 3, 1);
			grid.add(singleLabel, 0, row);
			grid.add(singlePitch, 1, row);
			grid.add(singlePitchName, 2, row++);
			grid.add(rangeRadio, 0, row++, 3, 1);
			grid.add(lowLabel, 0, row);
			grid.add(lowSpinner, 1, row);
			grid.add(lowName, 2, row++);
			grid.add(highLabel, 0, row);
			grid.add(highSpinner, 1, row);
			grid.add(highName, 2, row++);
			grid.add(new Label("Velocity"), 0, row);
			grid.add(velocitySpinner, 1, row++);
			grid.add(new Label("Duration (ms)"), 0, row);
			grid.add(durationSpinner, 1, row);

			// ---- Mode-dependent enablement ----
			Runnable updateMode = () -> {
				boolean single = singleRadio.isSelected();
				singleLabel.setDisable(!single);
				singlePitch.setDisable(!single);
				singlePitchName.setDisable(!single);
				lowLabel.setDisable(single);
				lowSpinner.setDisable(single);
				lowName.setDisable(single);
				highLabel.setDisable(single);
				highSpinner.setDisable(single);
				highName.setDisable(single);
			};
			// Run once by hand so the initial enablement matches the preselected mode, since the
			// listener fires only on later changes.
			updateMode.run();
			modeGroup.selectedToggleProperty().addListener((o, v, n) -> updateMode.run());

			dialog.getDialogPane().setContent(grid);

			// Only the Capture button yields a config; Cancel or closing the window yields null. A
			// range with low above high shows an error and also yields null, so nothing is stored
			// and the flow stops as if cancelled.
			dialog.setResultConverter(bt -> {
				if (bt != okButton) return null;
				int velocity = velocitySpinner.getValue();
				int durationMs = durationSpinner.getValue();
				if (singleRadio.isSelected()) {
					int pitch = singlePitch.getValue();
					return new ScaleConfig(pitch, pitch, velocity, durationMs);
				}
				int low = lowSpinner.getValue();
				int high = highSpinner.getValue();
				if (low > high) {
					displayError("Low note must be less than or equal to high note.");
					return null;
				}
				return new ScaleConfig(low, high, velocity, durationMs);
			});

			// showAndWait keeps the FX thread responsive while it waits. Only a confirmed config
			// replaces lastConfig and is written to preferences.
			Optional<ScaleConfig> chosen = dialog.showAndWait();
			chosen.ifPresent(c -> {
				lastConfig = c;
				c.store(prefs);
			});
			// Completing inside the builder is what wakes the caller blocked in result.get.
			result.complete(chosen.orElse(null));
		};

		// On the FX thread the builder must run inline. Queuing it with runLater and then blocking
		// in result.get would stop it from ever running.
		if (Platform.isFxApplicationThread()) build.run();
		else Platform.runLater(build);
		// Blocks the calling thread until the dialog has closed.
		try {
			return result.get();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return null;
		} catch (ExecutionException e) {
			// The cause's message is preferred, because it describes the actual failure.
			Throwable cause = e.getCause();
			displayError("Capture configuration failed: "
					+ (cause == null ? e.getMessage() : cause.getMessage()));
			return null;
		}
	}

	/**
	 * Builds an editable integer spinner over the full MIDI note range (0-127).
	 */
	private static Spinner<Integer> noteSpinner(int initial) {
		// Every note editor is limited to 0 to 127, matching the MIDI note numbers the config
		// carries.
		Spinner<Integer> spinner = new Spinner<Integer>(0, 127, initial);
		spinner.setEditable(true);
		return spinner;
	}

	/**
	 * Returns at once without waiting for the dialog. The returned handle owns the two properties
	 * and the future that resolves to the shown dialog.
	 */
	private ProgressDialogHandle openProgressDialogOnFx(AUPluginInfo plugin,
														int total,
														AtomicBoolean cancelFlag) {
		ReadOnlyDoubleWrapper progressProp = new ReadOnlyDoubleWrapper(0.0);
		ReadOnlyStringWrapper statusProp = new ReadOnlyStringWrapper(
				"Preparing capture from " + plugin.getName() + " (0 of " + total + ")");

		// Completed only once the dialog is shown; ProgressDialogHandle.close waits on it.
		CompletableFuture<Dialog<Void>> dialogRef = new CompletableFuture<>();
		Runnable build = () -> {
			Dialog<Void> dialog = new Dialog<>();
			dialog.setTitle(getTitle());
			dialog.setHeaderText("Capturing samples from " + plugin.getName());

			ButtonType close = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);
			dialog.getDialogPane().getButtonTypes().add(close);

			ProgressBar bar = new ProgressBar();
			bar.setPrefWidth(320);
			bar.progressProperty().bind(progressProp.getReadOnlyProperty());

			Label status = new Label();
			status.textProperty().bind(statusProp.getReadOnlyProperty());

			VBox content = new VBox(10, bar, status);
			content.setPadding(new Insets(10, 10, 0, 10));
			dialog.getDialogPane().setContent(content);

			Node closeBtn = dialog.getDialogPane().lookupButton(close);
			if (closeBtn != null) {
				// The filter sets the flag before the button's own closing action runs, so the
				// cancellation request is recorded even though the dialog itself goes away.
				closeBtn.addEventFilter(ActionEvent.ACTION, e -> cancelFlag.set(true));
			}

			// show rather than showAndWait, so the FX thread is not held and the caller can go on
			// to run the capture.
			dialog.show();
			dialogRef.complete(dialog);
		};
		// Unlike the prompt, this path tolerates a missing FX toolkit. In that case the dialog is
		// never built, dialogRef never completes and close has no effect.
		if (Platform.isFxApplicationThread()) build.run();
		else runOnFxThreadIfAvailable(build);

		return new ProgressDialogHandle(dialogRef, progressProp, statusProp);
	}

	private void summarize(AUPluginInfo plugin, int captured, int attempted,
						   int failures, boolean cancelled) {
		StringBuilder sb = new StringBuilder();
		sb.append("Captured ").append(captured).append(" of ").append(attempted)
				.append(attempted == 1 ? " note from " : " notes from ")
				.append(plugin.getName()).append(" to staging.");
		if (failures > 0) {
			sb.append(" ").append(failures).append(failures == 1 ? " failure." : " failures.");
		}
		if (cancelled) sb.append(" (cancelled by user)");
		// Any failure switches the summary to an error message; a cancel without failures is still
		// reported as information. For example, 3 captured of 5 with 2 failures reads "Captured 3
		// of 5 notes from X to staging. 2 failures."
		if (failures > 0) displayError(sb.toString());
		else displayInfo(sb.toString());
	}

	/**
	 * Platform.runLater throws IllegalStateException when the FX toolkit is not running. Dropping
	 * it turns progress updates and closing into silent no-ops.
	 */
	private static void runOnFxThreadIfAvailable(Runnable r) {
		try {
			Platform.runLater(r);
		} catch (IllegalStateException ignored) {
			// FX toolkit not initialized — ignore.
		}
	}

	/**
	 * Adapter that hands the capture-progress callback off to a JavaFX dialog. Each
	 * {@link #update(int, int, String)} invocation marshals onto the FX thread via
	 * {@link Platform#runLater} so callers can invoke it from a worker thread without
	 * concerning themselves with FX toolkit affinity.
	 */
	private static final class ProgressDialogHandle
			implements AUScaleCaptureCoordinator.CaptureProgressListener {
		private final CompletableFuture<Dialog<Void>> dialogRef;
		private final ReadOnlyDoubleWrapper progressProp;
		private final ReadOnlyStringWrapper statusProp;

		ProgressDialogHandle(CompletableFuture<Dialog<Void>> dialogRef,
							 ReadOnlyDoubleWrapper progressProp,
							 ReadOnlyStringWrapper statusProp) {
			this.dialogRef = dialogRef;
			this.progressProp = progressProp;
			this.statusProp = statusProp;
		}

		@Override
		public void update(int completed, int total, String statusLine) {
			// The fraction is computed on the caller's thread, and a total of 0 gives 0 rather
			// than dividing by zero. For example, 12 of 49 gives about 0.245.
			double p = total > 0 ? ((double) completed / total) : 0;
			runOnFxThreadIfAvailable(() -> {
				progressProp.set(p);
				// A null status line keeps the previous text.
				if (statusLine != null) statusProp.set(statusLine);
			});
		}

		void close() {
			// Chained on dialogRef, so a close requested before the dialog exists runs once it has
			// been shown. The close itself is marshalled onto the FX thread.
			dialogRef.thenAccept(dlg -> runOnFxThreadIfAvailable(() -> {
				dlg.setResult(null);
				dlg.close();
			}));
		}
	}
}
