package com.galbenia.audio.auhost.ui;

import com.galbenia.audio.auhost.AUCaptureStaging;
import com.galbenia.audio.pattern.ui.LibraryController;
import com.galbenia.audio.ui.AudioView;
import com.galbenia.audio.ui.DragSupport;
import com.galbenia.ui.FXFeatures;

import java.io.File;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.Button;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;

import org.galbenia.audio.api.Audio;
import org.galbenia.audio.data.WaveData;
import org.galbenia.spatial.SoundData;
import org.galbenia.spatial.SoundDataHub;
import org.galbenia.studio.persistence.AudioLayerPitch;

/**
 * Wires the group list, layer list, and action buttons to {@link AUCaptureStaging} and the
 * library, and makes both lists drag sources for captured audio.
 *
 * <p><b>Selection auto-loads the WAV.</b> Clicking a group shows its layers in the
 * layer list. Clicking a layer loads the corresponding WAV into the audio view and starts
 * playback, so users can audition variations before adding them to the library.</p>
 *
 * <p><b>Refresh runs off-FX.</b> {@link #refresh()} reads the staging groups on a background
 * thread; results are committed back to the FX list via {@link Platform#runLater}.</p>
 */
public class AUStagingView implements FXFeatures {
	private static final Logger log = Logger.getLogger(AUStagingView.class.getName());

	/** Display prefix on the currently-playing layer in the list. */
	static final String NOW_PLAYING_PREFIX = "\u25B6 ";

	private final ListView<AUCaptureStaging.StagedGroup> groupsList;
	private final ListView<Audio.AudioLayer> layersList;
	private LibraryController libraryCtrl;
	private AudioView audioView;
	private Audio.AudioLayer currentlyPlayingLayer;

	public AUStagingView(ListView<AUCaptureStaging.StagedGroup> groups,
						 ListView<Audio.AudioLayer> layers) {
		this.groupsList = groups;
		this.layersList = layers;
		// The cells show only text labels; an empty or recycled cell must clear its text so stale
		// labels do not remain.
		groups.setCellFactory(lv -> new ListCell<>() {
			@Override protected void updateItem(AUCaptureStaging.StagedGroup item, boolean empty) {
				super.updateItem(item, empty);
				setText(empty || item == null ? null : groupLabel(item));
			}
		});
		layers.setCellFactory(lv -> new ListCell<>() {
			@Override protected void updateItem(Audio.AudioLayer item, boolean empty) {
				super.updateItem(item, empty);
				if (empty || item == null) {
					setText(null);
					return;
				}
				String base = layerLabel(item);
				// The marker depends on currentlyPlayingLayer, so changing that field requires
				// layersList.refresh() to redraw the cells.
				setText(isCurrentlyPlaying(item) ? NOW_PLAYING_PREFIX + base : base);
			}
		});
		ChangeListener<AUCaptureStaging.StagedGroup> onGroupSelected =
				(obs, o, n) -> refreshLayers(n);
		groups.getSelectionModel().selectedItemProperty().addListener(onGroupSelected);
		ChangeListener<Audio.AudioLayer> onLayerSelected =
				(obs, o, n) -> onLayerSelected(n);
		layers.getSelectionModel().selectedItemProperty().addListener(onLayerSelected);
	}

	/** Accepts the main controller's library so captured samples can be written into it. */
	public void setLibrary(LibraryController libraryCtrl) {
		this.libraryCtrl = libraryCtrl;
	}

	/** Accepts the audio view so layer clicks can load-and-play the WAV. */
	public void setAudioView(AudioView view) {
		this.audioView = view;
	}

	/**
	 * Installs audio-file drag sources on the layer and group lists via
	 * {@link DragSupport}.
	 */
	public void installDragSources() {
		DragSupport.installAudioFileDragSource(layersList,
				this::resolveLayerDragPayload, () -> false);
		DragSupport.installAudioFileDragSource(groupsList,
				this::resolveGroupDragPayload, () -> false);
	}

	/**
	 * Resolves the current layer selection to a single-file payload. Returns
	 * {@link DragSupport.AudioFilePayload#EMPTY} when nothing draggable is selected.
	 */
	private DragSupport.AudioFilePayload resolveLayerDragPayload() {
		AUCaptureStaging.StagedGroup group = groupsList.getSelectionModel().getSelectedItem();
		Audio.AudioLayer layer = layersList.getSelectionModel().getSelectedItem();
		if (group == null || layer == null) return DragSupport.AudioFilePayload.EMPTY;
		File wav = group.resolveWavForLayer(layer);
		return wav != null && wav.isFile()
				? DragSupport.AudioFilePayload.fromFile(wav)
				: DragSupport.AudioFilePayload.EMPTY;
	}

	/**
	 * Resolves the current group selection to a payload carrying only the group key;
	 * no WAV paths are included.
	 */
	private DragSupport.AudioFilePayload resolveGroupDragPayload() {
		AUCaptureStaging.StagedGroup group = groupsList.getSelectionModel().getSelectedItem();
		if (group == null) return DragSupport.AudioFilePayload.EMPTY;
		String key = group.getKey();
		// A group drag carries the key with an empty file list. A blank key yields no payload.
		return key == null || key.isBlank()
				? DragSupport.AudioFilePayload.EMPTY
				: new DragSupport.AudioFilePayload(List.of(), key);
	}

	/**
	 * Wires the action-bar buttons. Safe to call with {@code null} for either button.
	 */
	public void wireButtons(Button addToLibrary, Button clear) {
		if (addToLibrary != null) addToLibrary.setOnAction(e -> addSelectionToLibrary());
		if (clear != null) clear.setOnAction(e -> clearStaging());
	}

	/**
	 * Reloads the group list from disk. The disk read happens on a background thread;
	 * the resulting list is committed back to the FX layer via {@link Platform#runLater}.
	 */
	public void refresh() {
		Runnable load = () -> {
			// The disk read runs here, off the FX thread. Only the list update below touches UI
			// controls.
			List<AUCaptureStaging.StagedGroup> groupList = AUCaptureStaging.listGroups();
			ObservableList<AUCaptureStaging.StagedGroup> groupItems =
					FXCollections.observableArrayList(groupList);
			Platform.runLater(() -> {
				// setItems clears the selection, so the previous selection is captured first and
				// restored by key. Group objects are reloaded, so reference equality would not
				// match.
				AUCaptureStaging.StagedGroup previousSelection =
						groupsList.getSelectionModel().getSelectedItem();
				groupsList.setItems(groupItems);

				if (previousSelection != null) {
					String previousKey = previousSelection.getKey();
					groupItems.stream()
							.filter(g -> g.getKey().equals(previousKey))
							.findFirst()
							.ifPresent(g -> groupsList.getSelectionModel().select(g));
				}

				// When the old group is gone, the layer list is emptied explicitly because no
				// selection event may fire.
				if (groupsList.getSelectionModel().getSelectedItem() == null) {
					layersList.setItems(FXCollections.observableArrayList());
				}
			});
		};
		Thread loader = new Thread(load, "AUStagingView-refresh");
		loader.setDaemon(true);
		loader.start();
	}

	private void refreshLayers(AUCaptureStaging.StagedGroup group) {
		// Switching groups stops audition before the layer list changes, so nothing from the old
		// group keeps playing.
		stopCurrentPreview();
		if (group == null) {
			layersList.setItems(FXCollections.observableArrayList());
			return;
		}
		layersList.setItems(FXCollections.observableArrayList(group.getGroup().getLayersList()));
	}

	/**
	 * Loads the selected layer's WAV into the audio view and starts playback,
	 * so users can audition captures without going through the add-to-library flow.
	 */
	private void onLayerSelected(Audio.AudioLayer layer) {
		if (layer == null) return;
		AUCaptureStaging.StagedGroup group = groupsList.getSelectionModel().getSelectedItem();
		if (group == null) return;

		File wav = group.resolveWavForLayer(layer);
		// A missing file is logged and skipped rather than shown to the user, since selection
		// fires on every click.
		if (wav == null || !wav.isFile()) {
			System.err.println("[AUStagingView] No WAV on disk for staged layer "
					+ layer.getLayerId() + " in group " + group.getKey());
			return;
		}

		if (audioView == null) return;

		// Pausing before publishing keeps the previous sample from playing while the new one
		// loads.
		audioView.pause();
		publishSelection(wav);
		audioView.play();

		setCurrentlyPlaying(layer);
	}

	/**
	 * Publishes the selected WAV through the library. Without a library, falls back to
	 * publishing on {@link SoundDataHub} only and logs a warning.
	 */
	private void publishSelection(File wav) {
		// A library without a root still publishes through it here, unlike addSelectionToLibrary,
		// which requires a root.
		if (libraryCtrl == null || libraryCtrl.getLibrary() == null) {
			log.warning("AUStagingView selection has no LibraryController wired; falling back " +
					"to SoundDataHub-only publish for " + wav.getAbsolutePath() +
					" \u2014 frequency-distribution visualization will not update.");
			SoundDataHub.getCurrent().selected(new SoundData(wav.getAbsolutePath()));
			return;
		}
		libraryCtrl.getLibrary().select(wav.getAbsolutePath());
	}

	private void setCurrentlyPlaying(Audio.AudioLayer layer) {
		// Skips the list refresh when the same layer is selected again.
		if (sameLayer(currentlyPlayingLayer, layer)) return;
		currentlyPlayingLayer = layer;
		layersList.refresh();
	}

	private void stopCurrentPreview() {
		// Does nothing when no preview is active, so switching groups before any layer is
		// auditioned leaves the audio view alone.
		if (currentlyPlayingLayer == null) return;
		currentlyPlayingLayer = null;
		if (audioView != null) audioView.pause();
		layersList.refresh();
	}

	private boolean isCurrentlyPlaying(Audio.AudioLayer layer) {
		return sameLayer(layer, currentlyPlayingLayer);
	}

	private static boolean sameLayer(Audio.AudioLayer a, Audio.AudioLayer b) {
		// Two nulls count as the same layer; null and non-null do not. Otherwise layers are
		// compared by id, because list items can be new objects after a reload.
		if (a == null || b == null) return a == b;
		return Objects.equals(a.getLayerId(), b.getLayerId());
	}

	// ── Actions ───────────────────────────────────────────────────────────────

	/** Prompts for a name and adds either the selected layer or the whole group to the library. */
	private void addSelectionToLibrary() {
		if (libraryCtrl == null || libraryCtrl.getLibrary() == null
				|| libraryCtrl.getLibrary().getRoot() == null) {
			displayError("Choose a library location before adding samples.");
			return;
		}
		AUCaptureStaging.StagedGroup group = groupsList.getSelectionModel().getSelectedItem();
		if (group == null) {
			displayError("Select a capture session to add to the library.");
			return;
		}
		Audio.AudioLayer selectedLayer = layersList.getSelectionModel().getSelectedItem();
		// A cancelled dialog yields an empty Optional, and the method returns without action.
		AUPromotionDialog.Choice choice = new AUPromotionDialog()
				.prompt(group, selectedLayer, suggestedName(group, selectedLayer)).orElse(null);
		if (choice == null) return;

		if (choice.isWholeGroup()) {
			submitGroup(group, choice.getName());
		} else {
			// Runs only when the dialog did not choose the whole group. If no layer is selected,
			// selectedLayer is null and submitLayer is handed null.
			submitLayer(group, selectedLayer, choice.getName());
		}
	}

	/**
	 * The dialog's pre-fill: the layer id of the selected (or first) layer without its
	 * captured-note suffix, or the group key when there is no layer id.
	 */
	private static String suggestedName(AUCaptureStaging.StagedGroup group, Audio.AudioLayer selectedLayer) {
		Audio.AudioLayer first = selectedLayer != null ? selectedLayer
				: group.getGroup().getLayersCount() > 0 ? group.getGroup().getLayers(0) : null;
		String layerId = first == null ? null : first.getLayerId();
		if (layerId == null || layerId.isBlank()) return group.getKey();

		String note = AudioLayerPitch.capturedNoteName(first).orElse(null);
		// Removes the note suffix only after a space, e.g. "Pad C4" with note "C4" gives "Pad".
		// Otherwise the id is kept as is.
		return note != null && layerId.endsWith(" " + note)
				? layerId.substring(0, layerId.length() - note.length() - 1)
				: layerId;
	}

	/**
	 * A member's name as it sits in the library: the name the user gave, plus the note it was
	 * captured at (or the layer id), so layers become distinct samples. No suffix, no change.
	 */
	static String memberName(String name, Audio.AudioLayer layer) {
		// Falls back to the layer id when the layer has no captured note, e.g. name "Pad" with
		// note "C4" gives "Pad C4".
		String suffix = AudioLayerPitch.capturedNoteName(layer).orElseGet(layer::getLayerId);
		return suffix == null || suffix.isBlank() ? name : name + " " + suffix;
	}

	private void submitGroup(AUCaptureStaging.StagedGroup group, String groupName) {
		// The copy is renamed to the chosen name; the staged group itself keeps its original key.
		Audio.AudioLayerGroup named = group.getGroup().toBuilder().setKey(groupName).build();
		addToLibrary(groupName, () -> {
			Optional<String> key = libraryCtrl.getLibrary()
					.saveGroup(named, group::resolveWavForLayer, layer -> memberName(groupName, layer));
			if (key.isEmpty())
				throw new IllegalStateException("The library rejected the capture; see the log for the cause");
			libraryCtrl.updateLibraryContents();
		});
	}

	private void submitLayer(AUCaptureStaging.StagedGroup group, Audio.AudioLayer layer, String sampleName) {
		File src = group.resolveWavForLayer(layer);
		if (src == null || !src.isFile()) {
			displayError("No audio is on disk for " + layer.getLayerId()
					+ " in capture session " + group.getKey() + ".");
			return;
		}
		addToLibrary(sampleName, () -> {
			WaveData data = WaveData.load(src);
			File added = libraryCtrl.getLibrary().add(sampleName, data);
			if (added == null) throw new IllegalStateException("The sample could not be written to the library");
			libraryCtrl.updateLibraryContents(() -> libraryCtrl.selectInTree(added.getAbsolutePath()));
		});
	}

	private void addToLibrary(String description, PromotionAction action) {
		// Runs on the library's "add-to-library" executor, so file writes stay off the FX thread.
		// Failures are reported through displayError instead of being thrown.
		libraryCtrl.getExecutionManager().getExecutor("add-to-library").submit(() -> {
			try {
				action.run();
			} catch (Exception e) {
				log.warning("Could not add " + description + " to the library: " + e);
				displayError("Could not add " + description + " to the library: " + e.getMessage());
			}
		});
	}

	@FunctionalInterface
	private interface PromotionAction {
		void run() throws Exception;
	}

	private void clearStaging() {
		// Listed on the calling FX thread, unlike refresh, so the confirmation can show an
		// accurate count.
		List<AUCaptureStaging.StagedGroup> staged = AUCaptureStaging.listGroups();
		if (staged.isEmpty()) {
			displayInfo("There are no captured samples to clear.");
			return;
		}
		if (!confirm("Delete all " + staged.size()
				+ (staged.size() == 1 ? " capture" : " captures")
				+ " from the staging area? Samples already added to the library are kept.")) return;
		// Stops the preview before deleting so no WAV that is being played is removed underneath
		// it.
		stopCurrentPreview();
		AUCaptureStaging.deleteAllSessions();
		refresh();
	}

	// ── Cell renderers ────────────────────────────────────────────────────────

	/** Group row label — name + layer count. */
	private static String groupLabel(AUCaptureStaging.StagedGroup group) {
		int n = group.getGroup().getLayersCount();
		// Singular form only for exactly one, e.g. "key (1 layer)" and "key (0 layers)".
		return group.getKey() + " (" + n + (n == 1 ? " layer)" : " layers)");
	}

	/** Layer row label — the layer id. */
	private static String layerLabel(Audio.AudioLayer layer) {
		return layer.getLayerId();
	}
}
