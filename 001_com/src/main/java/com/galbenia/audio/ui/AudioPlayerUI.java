package com.galbenia.audio.ui;

import io.galbenia.lifecycle.Destroyable;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.Tooltip;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.stage.FileChooser;

import org.galbenia.io.ConsoleFeatures;
import org.galbenia.spatial.SpatialDataHub;
import org.galbenia.studio.AudioPlayer;
import org.galbenia.studio.AudioPlayerBase;
import org.apache.commons.io.FileUtils;

/**
 * JavaFX UI controller for {@link AudioPlayer} display, providing
 * stem export labels, timeline controls (play/stop, time slider, volume slider),
 * and drag-and-drop export. UI component references are set by the owning controller.
 *
 * @see AudioPlayerBase
 */
public class AudioPlayerUI implements Destroyable, ConsoleFeatures {
	private Button exportButton;
	private Label dragExportChannel0, dragExportChannel1, dragExportChannel2,
				dragExportChannel3, dragExportChannel4, dragExportChannel5,
				dragExport;
	private Button timelinePlayButton;
	private Slider timelineTimeSlider;
	private Label timelineVolumeLabel;
	private Slider timelineVolumeSlider;

	private AudioPlayer player;

	/** Initializes all UI sections: stem pane, export button, and timeline controls. */
	public void init() {
		setupStemPane();
		setupExportButton();
		setupTimelineControls();
	}

	/** Refreshes stem export labels and updates timeline control states. */
	public void update(boolean direct) {
		setVolumeLabel(direct ? "Volume" : "Mix");
		updateStemExports();

		// Playback controls are disabled whenever no player is attached; update assumes both
		// controls were injected before it runs.
		timelinePlayButton.setDisable(player == null);
		timelineTimeSlider.setDisable(player == null);
	}

	private int stemCount() {
		List<String> stems = player instanceof AudioPlayerBase ?
				((AudioPlayerBase) player).getStems() : null;
		// A player that is not an AudioPlayerBase, or one with no stem list, counts as zero stems,
		// hiding every channel label.
		return stems == null ? 0 : stems.size();
	}

	/** Shows or hides per-channel export labels based on the player's stem count. */
	public void updateStemExports() {
		int count = stemCount();
		List<Label> labels = getChannelExportLabels();

		for (int i = 0; i < labels.size(); i++) {
			Label label = labels.get(i);
			// Only the first count labels are shown; with more than six stems the extra stems get
			// no label.
			boolean available = i < count;

			label.setVisible(available);
			// Tooltips number stems from one while the channel index starts at zero.
			label.setTooltip(available ? new Tooltip("Drag to export stem " + (i + 1)) : null);
		}
	}

	private void setupStemPane() {
		// Setup individual stem export labels
		setupDragExport(dragExportChannel0, 0);
		setupDragExport(dragExportChannel1, 1);
		setupDragExport(dragExportChannel2, 2);
		setupDragExport(dragExportChannel3, 3);
		setupDragExport(dragExportChannel4, 4);
		setupDragExport(dragExportChannel5, 5);
		setupDragExport(dragExport);
	}

	private void setupDragExport(Label target) {
		// The combined label drags nothing when the player is not an AudioPlayerBase.
		setupDragExport(target, () -> player instanceof AudioPlayerBase p ?
				p.getExportFiles().stream() : Stream.empty());

		target.setOnMouseClicked(e -> {
			if (player != null) export();
		});
	}
	
	private void setupDragExport(Label target, int channel) {
		// Reading the stem count at drag time keeps the label in step with the current player, and
		// an out-of-range channel drags nothing.
		setupDragExport(target, () -> channel < stemCount() ?
				((AudioPlayerBase) player).getExportFiles(channel).stream() : Stream.empty());
	}

	private void setupDragExport(Label target, Supplier<Stream<File>> source) {
		target.setOnDragDetected(e -> {
			if (e == null) return;

			if (player != null) {
				// Files whose canonical path cannot be resolved are logged and dropped instead of
				// aborting the whole drag.
				List<File> files = source.get()
						.map(f -> {
							try {
								return f.getCanonicalFile();
							} catch (IOException ex) {
								warn("Unable to get canonical file for " + f, ex);
								return null;
							}
						})
						.filter(Objects::nonNull)
						.toList();

				// A drag only starts when at least one file remains, on the label the user dragged.
				if (!files.isEmpty()) {
					Dragboard db = target.startDragAndDrop(TransferMode.COPY);

					ClipboardContent content = new ClipboardContent();
					content.putFiles(files);
					db.setContent(content);
				}
			}
		});
	}

	private void setupExportButton() {
		// The export button is optional, unlike the timeline controls, which are used without a
		// null check.
		if (exportButton != null) {
			exportButton.setOnAction(e -> export());
		}
	}

	public void setDragExportChannel0(Label dragExportChannel0) { this.dragExportChannel0 = dragExportChannel0; }
	public void setDragExportChannel1(Label dragExportChannel1) { this.dragExportChannel1 = dragExportChannel1; }
	public void setDragExportChannel2(Label dragExportChannel2) { this.dragExportChannel2 = dragExportChannel2; }
	public void setDragExportChannel3(Label dragExportChannel3) { this.dragExportChannel3 = dragExportChannel3; }
	public void setDragExportChannel4(Label dragExportChannel4) { this.dragExportChannel4 = dragExportChannel4; }
	public void setDragExportChannel5(Label dragExportChannel5) { this.dragExportChannel5 = dragExportChannel5; }
	public void setDragExport(Label dragExport) { this.dragExport = dragExport; }

	public void setExportButton(Button exportButton) { this.exportButton = exportButton; }

	public void setTimelinePlayButton(Button timelinePlayButton) { this.timelinePlayButton = timelinePlayButton; }
	public void setTimelineTimeSlider(Slider timelineTimeSlider) { this.timelineTimeSlider = timelineTimeSlider; }
	public void setTimelineVolumeLabel(Label timelineVolumeLabel) { this.timelineVolumeLabel = timelineVolumeLabel; }
	public void setTimelineVolumeSlider(Slider timelineVolumeSlider) { this.timelineVolumeSlider = timelineVolumeSlider; }

	public AudioPlayer getPlayer() { return player; }
	public void setPlayer(AudioPlayer player) { this.player = player; }

	/** Returns the six per-channel export labels used for drag-and-drop file export. */
	public List<Label> getChannelExportLabels() {
		return List.of(
			dragExportChannel0, dragExportChannel1, dragExportChannel2,
			dragExportChannel3, dragExportChannel4, dragExportChannel5
		);
	}

	private void setupTimelineControls() {
		timelineVolumeSlider.setPrefWidth(120.0);
		timelineVolumeSlider.setMinWidth(30.0);
		timelinePlayButton.setPrefWidth(30.0);
		timelineVolumeLabel.setText("Volume ");

		timelinePlayButton.setOnAction(e -> {
			if (player == null) return;

			// A player that is neither playing nor ready ignores the click.
			if (player.isPlaying()) {
				stop();
			} else if (player.isReady()) {
				play();
			}
		});

		timelineTimeSlider.valueProperty().addListener(ov -> {
			if (player == null) return;

			// Only user presses seek; the periodic updates in updatesValues also change the value,
			// and without this check they would trigger seeks.
			if (timelineTimeSlider.isPressed()) {
				// The slider runs from 0 to 100, so for example 25 on a 200 second track seeks to
				// 50 seconds.
				player.seek((player.getTotalDuration() * (timelineTimeSlider.getValue() / 100.0)));
			}
		});

		timelineVolumeSlider.valueProperty().addListener(ov -> {
			if (player == null) return;

			if (timelineVolumeSlider.isPressed()) {
				// Volume is likewise only pushed while the user holds the slider.
				player.setVolume(getVolume());
			}
		});
	}

	/** Starts playback and updates the play button label to "||". */
	public void play() {
		if (player != null && player.play()) {
			// The label changes only if the player reports that play succeeded, and it is applied
			// on the FX thread.
			Platform.runLater(() -> {
				if (timelinePlayButton != null)
					timelinePlayButton.setText("||");
			});
		}
	}

	/** Stops playback and updates the play button label to ">". */
	public void stop() {
		if (player != null && player.stop()) {
			Platform.runLater(() -> {
				if (timelinePlayButton != null)
					timelinePlayButton.setText(">");
			});
		}
	}

	/** Returns {@code true} if the audio player is currently playing. */
	public boolean isPlaying() { return player != null && player.isPlaying(); }

	/** Seeks the player to the given time in seconds. */
	public void seek(double t) { if (player != null) player.seek(t); }

	/** Returns the current volume as a 0.0-1.0 scale derived from the volume slider. */
	public double getVolume() { return timelineVolumeSlider.getValue() / 100.0; }

	protected void setVolumeLabel(String label) {
		if (timelineVolumeLabel != null)
			timelineVolumeLabel.setText(label);
	}

	protected void updatesValues(double t) {
		AudioPlayer p = player;
		if (p != null && timelineTimeSlider != null) {
			Platform.runLater(() -> {
				// Position is given as a percentage; a zero total duration would give an infinite
				// or NaN slider value.
				timelineTimeSlider.setValue(100.0 * p.getCurrentTime() / p.getTotalDuration());
				SpatialDataHub.getCurrent().scan(t);
			});
		}
	}

	/** Opens a file save dialog and copies the player's audio file to the chosen destination. */
	public void export() {
		// Only AudioPlayerBase players have a file to export; others make this method return
		// silently.
		String file = player instanceof AudioPlayerBase p ?
				p.getFileString() : null;

		if (file == null) return;

		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle("Export Audio");
		fileChooser.setInitialFileName("export.wav");

		// Show save file dialog
		File dest = fileChooser.showSaveDialog(null);
		if (dest == null) return;

		// Strings with a "file:" scheme are copied as URLs, anything else is treated as a plain
		// path.
		if (file.startsWith("file:")) {
			try {
				FileUtils.copyURLToFile(new URL(file), dest);
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			try {
				// An existing destination was confirmed in the save dialog, so it is replaced.
				Files.copy(new File(file).toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void destroy() {
		if (player != null)
			player.destroy();
	}
}
