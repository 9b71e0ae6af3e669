/*
 * Drives the JavaFX controls for one AudioPlayer. The setters inject the labels, buttons and
 * sliders. init then attaches drag-out export to six per-stem labels and one whole-mix label, a
 * save action to the export button, and play, seek and volume handlers to the timeline controls.
 * The player field is shared by every handler and may be null or replaced at any time, so each
 * handler checks it when it fires, not when it is installed. Play state leaves through a single
 * listener that is told only about changes, whether they come from play, stop or the periodic
 * updatesValues sync.
 */
package com.galbenia.audio.ui;

import io.galbenia.lifecycle.Destroyable;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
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

public class AudioPlayerUI implements Destroyable, ConsoleFeatures {
	private Button exportButton;

	/**
	 * These are six fixed stem slots, and getChannelExportLabels defines their index order. Slots
	 * at or beyond the player's stem count are hidden.
	 */
	private Label dragExportChannel0;
	private Label dragExportChannel1;
	private Label dragExportChannel2;
	private Label dragExportChannel3;
	private Label dragExportChannel4;
	private Label dragExportChannel5;

	private Label dragExport;

	private Button timelinePlayButton;
	private Slider timelineTimeSlider;
	private Label timelineVolumeLabel;
	private Slider timelineVolumeSlider;

	private AudioPlayer player;
	private Consumer<Boolean> playingListener;
	/**
	 * The last playing state sent to playingListener. signalPlaying compares against it so that
	 * repeated states are dropped.
	 */
	private boolean playingSignaled;

	/**
	 * Every setter except setExportButton must be called before this. The stem setup and
	 * setupTimelineControls use the labels, slider and button without null checks, so a missing
	 * one throws NullPointerException.
	 */
	public void init() {
		setupStemPane();
		setupExportButton();
		setupTimelineControls();
	}

	/**
	 * direct true shows Volume and false shows Mix. Play and seek are disabled while no player is
	 * set.
	 */
	public void update(boolean direct) {
		setVolumeLabel(direct ? "Volume" : "Mix");
		updateStemExports();
		timelinePlayButton.setDisable(player == null);
		timelineTimeSlider.setDisable(player == null);
	}

	/** Stem count exposed by the active player, or zero when it exposes none. */
	private int stemCount() {
		// Only AudioPlayerBase exposes stems. Any other player, a null player, or a null stem list
		// counts as zero.
		List<String> stems = player instanceof AudioPlayerBase base ? base.getStems() : null;
		return stems == null ? 0 : stems.size();
	}

	public void updateStemExports() {
		int count = stemCount();
		List<Label> labels = getChannelExportLabels();
		// Example: with three stems, labels 0 to 2 are shown with tooltips numbered 1 to 3, and
		// labels 3 to 5 are hidden with their tooltips cleared.
		for (int i = 0; i < labels.size(); i++) {
			Label label = labels.get(i);
			boolean available = i < count;
			label.setVisible(available);
			label.setTooltip(available ? new Tooltip("Drag to export stem " + (i + 1)) : null);
		}
	}

	private void setupStemPane() {
		setupDragExport(dragExportChannel0, 0);
		setupDragExport(dragExportChannel1, 1);
		setupDragExport(dragExportChannel2, 2);
		setupDragExport(dragExportChannel3, 3);
		setupDragExport(dragExportChannel4, 4);
		setupDragExport(dragExportChannel5, 5);
		setupDragExport(dragExport);
	}

	private void setupDragExport(Label target) {
		// The whole-mix drag yields no files when the player is not an AudioPlayerBase. A click
		// on this label opens the save dialog through export.
		setupDragExport(target,
				() -> player instanceof AudioPlayerBase base
						? base.getExportFiles().stream()
						: Stream.empty());
		target.setOnMouseClicked(e -> {
			if (player != null) export();
		});
	}

	private void setupDragExport(Label target, int channel) {
		// A channel at or above the current stem count yields no files, so dragging a stale slot
		// starts no drag.
		setupDragExport(target,
				() -> channel < stemCount()
						? ((AudioPlayerBase) player).getExportFiles(channel).stream()
						: Stream.empty());
	}

	/** Enables dragging the files produced by {@code source} out of this player. */
	private void setupDragExport(Label target, Supplier<Stream<File>> source) {
		// The supplier is evaluated when the drag begins, so the files reflect whichever player is
		// set at that moment.
		target.setOnDragDetected(e -> {
			if (e == null || player == null) return;
			// Each file is made canonical. A file that fails is logged and dropped instead of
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
			if (!files.isEmpty()) {
				// Only a COPY transfer is offered, and DragSupport is told about the first file
				// only.
				Dragboard db = target.startDragAndDrop(TransferMode.COPY);
				ClipboardContent content = new ClipboardContent();
				content.putFiles(files);
				db.setContent(content);
				DragSupport.externalDragStarted(files.get(0));
			}
		});
	}

	private void setupExportButton() {
		// The export button is optional. Without it, export is reachable only by clicking the
		// whole-mix label.
		if (exportButton != null) exportButton.setOnAction(e -> export());
	}

	public void setDragExportChannel0(Label dragExportChannel0) {
		this.dragExportChannel0 = dragExportChannel0;
	}

	public void setDragExportChannel1(Label dragExportChannel1) {
		this.dragExportChannel1 = dragExportChannel1;
	}

	public void setDragExportChannel2(Label dragExportChannel2) {
		this.dragExportChannel2 = dragExportChannel2;
	}

	public void setDragExportChannel3(Label dragExportChannel3) {
		this.dragExportChannel3 = dragExportChannel3;
	}

	public void setDragExportChannel4(Label dragExportChannel4) {
		this.dragExportChannel4 = dragExportChannel4;
	}

	public void setDragExportChannel5(Label dragExportChannel5) {
		this.dragExportChannel5 = dragExportChannel5;
	}

	public void setDragExport(Label dragExport) {
		this.dragExport = dragExport;
	}

	public void setExportButton(Button exportButton) {
		this.exportButton = exportButton;
	}

	public void setTimelinePlayButton(Button timelinePlayButton) {
		this.timelinePlayButton = timelinePlayButton;
	}

	public void setTimelineTimeSlider(Slider timelineTimeSlider) {
		this.timelineTimeSlider = timelineTimeSlider;
	}

	public void setTimelineVolumeLabel(Label timelineVolumeLabel) {
		this.timelineVolumeLabel = timelineVolumeLabel;
	}

	public void setTimelineVolumeSlider(Slider timelineVolumeSlider) {
		this.timelineVolumeSlider = timelineVolumeSlider;
	}

	/**
	 * @see AudioPlayerUI#setPlayer(AudioPlayer)
	 */
	public AudioPlayer getPlayer() {
		return player;
	}

	/**
	 * Sets the {@link AudioPlayer} that this {@link AudioPlayerUI} will use for playing and exporting.
	 */
	public void setPlayer(AudioPlayer player) {
		this.player = player;
	}

	/**
	 * Returns the {@link Label}s in the order they map to stem export indices.
	 */
	public List<Label> getChannelExportLabels() {
		// List.of rejects null elements, so all six stem labels must be set before init or update
		// uses this.
		return List.of(dragExportChannel0, dragExportChannel1, dragExportChannel2,
				dragExportChannel3, dragExportChannel4, dragExportChannel5);
	}

	private void setupTimelineControls() {
		timelineVolumeSlider.setPrefWidth(120);
		timelineVolumeSlider.setMinWidth(30);
		timelinePlayButton.setPrefWidth(30);
		timelineVolumeLabel.setText("Volume ");

		// The button toggles playback. A playing player is stopped; an idle one starts only when
		// isReady, and otherwise the click does nothing.
		timelinePlayButton.setOnAction(e -> {
			if (player == null) return;

			if (player.isPlaying()) {
				stop();
			} else if (player.isReady()) {
				play();
			}
		});

		timelineTimeSlider.valueProperty().addListener(ov -> {
			if (player == null) return;

			// The handler reacts only while the user holds the slider, so the programmatic updates
			// from updatesValues do not trigger a seek. The slider runs 0 to 100: a value of 25
			// with a total duration of 200 seeks to 50.
			if (timelineTimeSlider.isPressed()) {
				player.seek(player.getTotalDuration() * (timelineTimeSlider.getValue() / 100.0));
			}
		});

		timelineVolumeSlider.valueProperty().addListener(ov -> {
			if (player == null) return;

			// As with seeking, only user drags apply. getVolume maps the 0 to 100 slider onto 0.0
			// to 1.0, so 60 sets a volume of 0.6.
			if (timelineVolumeSlider.isPressed()) {
				player.setVolume(getVolume());
			}
		});
	}

	public void play() {
		if (player != null) {
			// If the player refuses to start, no state is signaled and the button keeps its label.
			if (!player.play()) return;
			signalPlaying(true);
			// The label change is posted to the FX application thread, so play may be called from
			// any thread.
			Platform.runLater(() -> {
				if (timelinePlayButton != null) {
					timelinePlayButton.setText("||");
				}
			});
		}
	}

	public void stop() {
		if (player != null) {
			if (!player.stop()) return;
			signalPlaying(false);
			Platform.runLater(() -> {
				if (timelinePlayButton != null) {
					timelinePlayButton.setText(">");
				}
			});
		}
	}

	public boolean isPlaying() { return player != null && player.isPlaying(); }

	/**
	 * Registers a listener that is called with the current playing state on registration and
	 * with the new playing state whenever it changes.
	 *
	 * @param playingListener the state listener, or null to remove it
	 */
	public void setPlayingListener(Consumer<Boolean> playingListener) {
		this.playingListener = playingListener;
		if (playingListener != null) {
			// The listener receives the current state immediately. playingSignaled is reset to
			// match, so later signals are compared against what this listener was told.
			this.playingSignaled = isPlaying();
			playingListener.accept(this.playingSignaled);
		}
	}

	private void signalPlaying(boolean playing) {
		if (playing == playingSignaled) return;
		playingSignaled = playing;
		if (playingListener != null) playingListener.accept(playing);
	}

	public void seek(double t) {
		if (player != null) {
			player.seek(t);
		}
	}

	public double getVolume() {
		return timelineVolumeSlider.getValue() / 100.0;
	}

	protected void setVolumeLabel(String label) {
		if (timelineVolumeLabel != null) timelineVolumeLabel.setText(label);
	}

	/**
	 * The signaled state is synced first, so a playing-state change that did not go through play
	 * or stop still reaches the listener.
	 */
	protected void updatesValues(double t) {
		// Sync UI with the player's actual playing state
		signalPlaying(player != null && player.isPlaying());

		AudioPlayer p = player;
		if (p != null && timelineTimeSlider != null) {
			Platform.runLater(() -> {
				// The slider shows percent of the total duration: a current time of 30 out of 120
				// sets 25.
				timelineTimeSlider.setValue(100.0 * p.getCurrentTime() / p.getTotalDuration());

				// Update the others too
				SpatialDataHub.getCurrent().scan(t);
			});
		}
	}

	public void export() {
		// Only an AudioPlayerBase with a file string can be exported. Any other player returns
		// silently before a dialog is shown.
		String file = player instanceof AudioPlayerBase pb ? pb.getFileString() : null;
		if (file == null) return;
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle("Export Audio");
		fileChooser.setInitialFileName("export.wav");

		File dest = fileChooser.showSaveDialog(null);
		if (dest == null) return;

		// A string starting with file: is treated as a URL and copied with commons-io. Anything
		// else is a plain path, copied with REPLACE_EXISTING. Either way, a copy failure only
		// prints a stack trace.
		if (file.startsWith("file:")) {
			try {
				FileUtils.copyURLToFile(new URL(file), dest);
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			try {
				Files.copy(new File(file).toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void destroy() {
		// Destroying this UI also destroys the attached player.
		if (player != null) player.destroy();
	}
}
