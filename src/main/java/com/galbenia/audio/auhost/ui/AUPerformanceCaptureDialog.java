/*
 * Runs the record-a-performance flow on the capture worker that AUPluginCaptureFlow starts. Once a
 * plugin has been picked, capture asks for a take name and tempo on the JavaFX thread, loads the
 * plugin under a fresh instance id and starts recording through AUPerformanceLibraryCapture. It
 * then waits on a Stop dialog, stops and saves the take with the chosen tempo, and reports the
 * outcome. The plugin is always unloaded once loading has succeeded, whether the take saved or
 * failed, and the host manager itself is closed by the base flow afterwards.
 */
package com.galbenia.audio.auhost.ui;

import com.galbenia.audio.auhost.AUHostManager;
import com.galbenia.audio.auhost.AUPluginInfo;
import com.galbenia.audio.auhost.PerformanceTiming;
import com.galbenia.audio.mcp.UniquePatternSaveSink;

import java.io.IOException;
import java.util.Objects;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

import org.galbenia.studio.AudioScene;

/**
 * Drives the performance-capture flow: pick an instrument plugin, record what is
 * played on a connected MIDI source and store it to the library as a pattern.
 *
 * <p>A settings dialog configures the take (name and tempo); the plugin is then
 * loaded and recording started; a Stop dialog is shown while the user plays; and
 * when the user stops the take the notes are stored to the library and reported.</p>
 */
public class AUPerformanceCaptureDialog extends AUPluginCaptureFlow {
	/**
	 * Bounds of the tempo spinner; a scene tempo outside them is clamped into range rather than
	 * rejected.
	 */
	private static final double MIN_BPM = 20.0;
	private static final double MAX_BPM = 400.0;
	private static final String DEFAULT_NAME_SUFFIX = " performance";

	/**
	 * The library the take is saved into, and the scene that supplies the default tempo and the
	 * beats per measure.
	 */
	private final UniquePatternSaveSink library;
	private final AudioScene<?> scene;

	public AUPerformanceCaptureDialog(UniquePatternSaveSink library, AudioScene<?> scene) {
		super("Record Performance from AudioUnit", "Choose the AudioUnit instrument to play");
		this.library = Objects.requireNonNull(library, "library");
		this.scene = Objects.requireNonNull(scene, "scene");
	}

	@Override
	protected void capture(AUHostManager manager, AUPluginInfo plugin) {
		// The scene's tempo seeds the dialog, and its ticks per beat and beats per measure are
		// carried unchanged into the capture timing.
		PerformanceTiming defaults = new PerformanceTiming(
				scene.getBPM(), 480, scene.getMeasureSize());
		// The worker waits here while the prompt runs on the JavaFX thread; a null result means
		// the user cancelled or closed the dialog, so nothing is loaded.
		Settings settings = awaitFxThread(() ->
				promptForSettings(plugin.getDisplayName() + " performance", defaults.getBpm()));
		if (settings == null) return;

		// Only the tempo can differ from the defaults; the ticks per beat and the meter come from
		// the scene.
		PerformanceTiming captureTiming = new PerformanceTiming(
				settings.bpm, defaults.getTicksPerBeat(), defaults.getBeatsPerMeasure());

		// The nanosecond suffix keeps each take's instance id distinct, and the same id is used to
		// record from the plugin and to unload it.
		String pluginInstanceId = "performance_" + System.nanoTime();
		try {
			// A failed load returns before the try below, so no unload is attempted for a plugin
			// that never loaded.
			manager.loadPlugin(plugin.getIdentifier(), pluginInstanceId);
		} catch (IOException e) {
			displayError("Could not load AudioUnit plugin: " + e.getMessage());
			return;
		}

		try {
			AUPerformanceLibraryCapture capture = new AUPerformanceLibraryCapture(manager, library);
			// Passing true asks the coordinator to connect the available MIDI sources, so a
			// connected keyboard reaches the plugin.
			capture.start(pluginInstanceId, true);

			// Blocks the worker until the Stop dialog closes; that return is what ends the take.
			awaitFxThread(() -> showRecording(plugin));

			report(capture.stopAndSave(captureTiming, settings.name));
		} catch (IOException e) {
			displayError("Recording from " + plugin.getName() + " failed: " + e.getMessage());
		} finally {
			// Runs on success and on failure, so the instance never outlives this take even when
			// saving throws.
			try {
				manager.unloadPlugin(pluginInstanceId);
			} catch (IOException ignored) {
				// Closing the host is the backstop if the unload fails.
			}
		}
	}

	/** Modal settings dialog, shown on the JavaFX thread. Cancel aborts the take. */
	private Settings promptForSettings(String defaultName, double defaultBpm) {
		Dialog<Settings> dialog = new Dialog<>();
		dialog.setTitle(getTitle());
		dialog.setHeaderText("Record what you play into the library");

		ButtonType recordButton = new ButtonType("Record", ButtonBar.ButtonData.OK_DONE);
		dialog.getDialogPane().getButtonTypes().addAll(recordButton, ButtonType.CANCEL);

		TextField name = new TextField(defaultName);
		// The initial value is clamped into the spinner range, so a scene tempo of 500 opens at
		// 400 and one of 10 opens at 20.
		Spinner<Double> bpm = new Spinner<>(MIN_BPM, MAX_BPM,
				Math.max(MIN_BPM, Math.min(MAX_BPM, defaultBpm)), 1.0);
		bpm.setEditable(true);

		Label instructions = new Label("Recording starts when you click Record. "
				+ "Play the instrument from a connected MIDI keyboard, then click "
				+ "Stop. The notes are saved to the library as a pattern you can "
				+ "open into any channel.");
		instructions.setWrapText(true);
		instructions.setMaxWidth(360);

		GridPane grid = new GridPane();
		grid.setHgap(10);
		grid.setVgap(8);
		grid.setPadding(new Insets(10, 10, 0, 10));
		grid.add(instructions, 0, 0, 2, 1);
		grid.add(new Label("Pattern name"), 0, 1);
		grid.add(name, 1, 1);
		grid.add(new Label("Tempo (BPM)"), 0, 2);
		grid.add(bpm, 1, 2);
		dialog.getDialogPane().setContent(grid);

		// Only the Record button yields settings; Cancel or closing the window converts to null,
		// which aborts the take.
		dialog.setResultConverter(button -> button == recordButton
				? new Settings(name.getText(), bpm.getValue()) : null);
		return dialog.showAndWait().orElse(null);
	}

	/**
	 * Shown while recording; blocks until the user clicks Stop, which ends the take.
	 */
	private Void showRecording(AUPluginInfo plugin) {
		// Returns Void so it can be run through awaitFxThread like the settings prompt.
		Dialog<Void> dialog = new Dialog<>();
		dialog.setTitle(getTitle());
		dialog.setHeaderText("Recording " + plugin.getName());
		dialog.getDialogPane().getButtonTypes().add(
				new ButtonType("Stop", ButtonBar.ButtonData.OK_DONE));
		VBox content = new VBox(10,
				new Label("Play now. Click Stop when you are done."));
		content.setPadding(new Insets(10, 10, 0, 10));
		dialog.getDialogPane().setContent(content);
		dialog.showAndWait();
		return null;
	}

	/**
	 * The count is of stored pattern elements, not raw notes. For example, 0 elements and 2
	 * out-of-range notes take the second branch and report "Nothing was saved." followed by the
	 * out-of-range description.
	 */
	private void report(AUPerformanceLibraryCapture.SavedPerformance saved) {
		int notes = saved.getElements().size();
		String unstorable = saved.getUnstorableNotes().isEmpty()
				? "" : " " + saved.describeUnstorableNotes();

		// Zero elements with nothing dropped means the take was silent, so it is reported as
		// information rather than as an error.
		if (notes == 0 && unstorable.isEmpty()) {
			displayInfo("No notes were played, so nothing was saved.");
		} else if (notes == 0) {
			displayError("Nothing was saved." + unstorable);
		} else if (!saved.isSaved()) {
			displayError("Recorded " + notes + (notes == 1 ? " note" : " notes")
					+ ", but there is no library location to save into. "
					+ "Choose a library folder first." + unstorable);
		} else if (unstorable.isEmpty()) {
			displayInfo("Saved " + notes + (notes == 1 ? " note" : " notes")
					+ " to the library as \"" + saved.getName() + "\".");
		} else {
			// The save succeeded, but some notes were dropped, so it is shown as an error to make
			// the loss visible.
			displayError("Saved " + notes + (notes == 1 ? " note" : " notes")
					+ " to the library as \"" + saved.getName() + "\"." + unstorable);
		}
	}

	/** The take's settings, captured from the settings dialog. */
	private static final class Settings {
		private final String name;
		private final double bpm;

		private Settings(String name, double bpm) {
			this.name = name;
			this.bpm = bpm;
		}
	}
}
