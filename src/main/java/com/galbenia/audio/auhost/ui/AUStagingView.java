/*
 * Drives the two staging lists: a background scan fills the sessions list, choosing a session
 * loads its layers, and choosing a layer publishes that layer's WAV through the library controller
 * and restarts playback on the shared view. The currently-playing layer is the one piece of shared
 * state: layer cells read it to draw their marker, and every session change or clear resets it.
 * setLibrary and setAudioView should be called before use. Without a library, Add to Library only
 * reports an error, and without a view, selecting a layer does nothing. Promotion prompts on the
 * FX thread and writes on the controller's executor.
 */
package com.galbenia.audio.auhost.ui;

import com.galbenia.audio.auhost.AUCaptureStaging;
import com.galbenia.audio.pattern.ui.LibraryController;
import com.galbenia.audio.ui.AudioView;
import com.galbenia.audio.ui.ClickToPlayGate;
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
 * View-model for the AU capture staging area.
 *
 * <p>The view fills two panes: the on-disk capture sessions on the
 * left and the layers of the selected session on the right. Selecting
 * a layer publishes its WAV through the shared
 * {@linkplain LibraryController library controller} and plays it
 * through the shared {@link AudioView}. The owning controller supplies
 * the Add to Library and Clear buttons, which this view wires through
 * {@link #wireButtons}.
 *
 * <p>"Add to Library" promotes a capture through a
 * {@link AUPromotionDialog}: either the selected layer alone or the
 * entire capture session.
 *
 * <p>Selection behaviour:
 *
 * <ol>
 *   <li>Selecting a capture session populates the layers list with
 *       the captured layers.</li>
 *   <li>Selecting a layer publishes that WAV through the controller
 *       and marks the layer as currently playing.</li>
 *   <li>Selecting another session clears the currently-playing state
 *       and pauses transport.</li>
 * </ol>
 *
 * @see AUCaptureStaging On-disk staging model
 */
public class AUStagingView implements FXFeatures {
	private static final Logger log =
			Logger.getLogger(AUStagingView.class.getName());

	/**
	 * List-cell prefix marking the layer that is currently published
	 * to the shared views.
	 */
	static final String NOW_PLAYING_PREFIX = "\u25B6 ";

	/** Leftmost pane &mdash; the staged capture sessions on disk. */
	private final ListView<AUCaptureStaging.StagedGroup> groupsList;

	/** Rightmost pane &mdash; the layers of the selected capture session. */
	private final ListView<Audio.AudioLayer> layersList;

	/**
	 * The library controller. Selected layer WAVs are published through
	 * its library, and it supplies the executor, the library-refresh
	 * entry point, and the tree-selection hook used by promotion.
	 */
	private LibraryController libraryCtrl;

	/**
	 * The shared view used for transport ({@code pause} / {@code play})
	 * when previewing a staged layer.
	 *
	 * @see #onLayerSelected(Audio.AudioLayer)
	 */
	private AudioView audioView;

	/**
	 * The currently-playing layer. Set while the staged WAV is being
	 * previewed; cleared when the selected capture session changes or
	 * staging is cleared. {@link #isCurrentlyPlaying} drives the
	 * per-cell marker.
	 */
	private Audio.AudioLayer currentlyPlayingLayer;

	/**
	 * Construct the view-model around the supplied list widgets.
	 * The view immediately installs its cell factories and
	 * selection listeners.
	 *
	 * @param groupsList capture-session list (leftmost pane)
	 * @param layersList layer list for the selected session (rightmost pane)
	 */
	public AUStagingView(ListView<AUCaptureStaging.StagedGroup> groupsList,
						 ListView<Audio.AudioLayer> layersList) {
		// Both lists are kept for the life of the view. The drag, refresh and promotion paths read
		// their selection models directly rather than caching a selection.
		this.groupsList = groupsList;
		this.layersList = layersList;

		groupsList.setCellFactory(c -> new StagedCaptureCell());
		// Layers render as their id, prefixed when currently playing.
		layersList.setCellFactory(c -> new ListCell<>() {
			@Override
			protected void updateItem(Audio.AudioLayer item, boolean empty) {
				super.updateItem(item, empty);
				// Cells are recycled, so an empty or null row must clear its text or it would keep
				// a previous layer's label.
				if (empty || item == null) {
					setText(null);
				} else {
					String label = AUStagingView.layerLabel(item);
					// The marker comes from comparing ids with currentlyPlayingLayer, so it only
					// moves when the list is refreshed after that field changes.
					setText(isCurrentlyPlaying(item) ? NOW_PLAYING_PREFIX + label : label);
				}
			}
		});

		// Every change of the selected session, including a change to null, goes through
		// refreshLayers, which also stops any running preview.
		ChangeListener<AUCaptureStaging.StagedGroup> groupListener = (obs, oldVal, newVal) -> refreshLayers(newVal);
		groupsList.getSelectionModel().selectedItemProperty().addListener(groupListener);

		// Layer selection changes are routed through the click-to-play
		// gate installed on the layers list before starting a preview.
		ClickToPlayGate layerPlayGate = ClickToPlayGate.install(layersList);
		// The preview callback is handed to the gate rather than run directly, so the gate decides
		// whether a selection change starts playback. newVal is captured separately for each
		// change.
		ChangeListener<Audio.AudioLayer> layerListener = (obs, oldVal, newVal) ->
				layerPlayGate.selectionChanged(() -> onLayerSelected(newVal));
		layersList.getSelectionModel().selectedItemProperty().addListener(layerListener);
	}

	/**
	 * Wire the library controller that owns promotion (the
	 * {@code Add to Library} action) and the library used to publish
	 * the selected layer.
	 *
	 * @param libraryController the library controller
	 *                          (see {@link LibraryController#getExecutionManager},
	 *                          {@link LibraryController#updateLibraryContents(Runnable)},
	 *                          and {@link LibraryController#selectInTree(String)})
	 */
	public void setLibrary(LibraryController libraryController) {
		this.libraryCtrl = libraryController;
	}

	/**
	 * Wires the shared view used to play the selected layer.
	 *
	 * @param audioView the shared view
	 */
	public void setAudioView(AudioView audioView) {
		this.audioView = audioView;
	}

	/**
	 * Install drag-source handlers on the two staging ListViews.
	 *
	 * <ul>
	 *   <li>A selected layer drags out as its on-disk WAV file.</li>
	 *   <li>A selected capture session drags out as a payload carrying
	 *       the group key.</li>
	 * </ul>
	 */
	public void installDragSources() {
		// Both drag sources resolve their payload at drag time from the current selections, so
		// nothing needs updating when selection changes. The third argument is always false here.
		DragSupport.installAudioFileDragSource(
				layersList,
				this::resolveLayerDragPayload,
				() -> false);
		DragSupport.installAudioFileDragSource(
				groupsList,
				this::resolveGroupDragPayload,
				() -> false);
	}

	/**
	 * Returns EMPTY unless both a session and a layer are selected and the layer's WAV resolves to
	 * an existing regular file, so a drag never carries a missing path.
	 */
	private DragSupport.AudioFilePayload resolveLayerDragPayload() {
		AUCaptureStaging.StagedGroup group =
				groupsList.getSelectionModel().getSelectedItem();
		Audio.AudioLayer layer =
				layersList.getSelectionModel().getSelectedItem();
		if (group == null || layer == null) return DragSupport.AudioFilePayload.EMPTY;
		File wav = group.resolveWavForLayer(layer);
		if (wav == null || !wav.isFile()) return DragSupport.AudioFilePayload.EMPTY;
		return DragSupport.AudioFilePayload.fromFile(wav);
	}

	private DragSupport.AudioFilePayload resolveGroupDragPayload() {
		AUCaptureStaging.StagedGroup group =
				groupsList.getSelectionModel().getSelectedItem();
		if (group == null) return DragSupport.AudioFilePayload.EMPTY;
		String key = group.getKey();
		// A session drag carries no files, only the key. A null or blank key yields EMPTY instead.
		if (key == null || key.isBlank()) return DragSupport.AudioFilePayload.EMPTY;
		return new DragSupport.AudioFilePayload(java.util.List.of(), key);
	}

	/**
	 * Wire the action handlers on the staging buttons. Either button
	 * may be {@code null}, in which case it is skipped.
	 */
	public void wireButtons(Button addToLibraryButton, Button clearButton) {
		if (addToLibraryButton != null) {
			addToLibraryButton.setOnAction(e -> addSelectionToLibrary());
		}
		if (clearButton != null) {
			clearButton.setOnAction(e -> clearStaging());
		}
	}

	/**
	 * Reload the capture-session list from disk. The disk scan runs on
	 * a background daemon thread; the list update and selection restore
	 * are marshalled onto the JavaFX application thread. The list is
	 * swapped in a single {@code setItems} call.
	 *
	 * <p>If no session is selected after the reload, the layers pane is
	 * cleared.
	 */
	public void refresh() {
		// The scan runs on the loader thread created below. Only the Runnable passed to
		// Platform.runLater touches the widgets.
		Runnable load = () -> {
			List<AUCaptureStaging.StagedGroup> groups = AUCaptureStaging.listGroups();
			// Materialize on the worker so the FX thread receives a ready
			// collection and the install is a single setItems swap.
			ObservableList<AUCaptureStaging.StagedGroup> items =
					FXCollections.observableArrayList(groups);
			Platform.runLater(() -> {
				// Restore the previous selection by group key rather than
				// instance equality.
				AUCaptureStaging.StagedGroup previousSelection =
						groupsList.getSelectionModel().getSelectedItem();

				groupsList.setItems(items);

				// Keys are compared with equals, so the matching group from the new scan is
				// selected even though it is a new instance. A session that vanished from disk
				// simply stays unselected.
				if (previousSelection != null) {
					String previousKey = previousSelection.getKey();
					items.stream()
							.filter(g -> g.getKey().equals(previousKey))
							.findFirst()
							.ifPresent(g -> groupsList.getSelectionModel().select(g));
				}

				// Covers both an empty scan and a previous session that is gone, so no stale
				// layers stay in the right pane.
				if (groupsList.getSelectionModel().getSelectedItem() == null) {
					layersList.setItems(FXCollections.observableArrayList());
				}
			});
		};

		// A daemon thread does not keep the JVM alive, so a scan still running at shutdown is
		// abandoned. Each call starts its own thread, and overlapping scans install their results
		// in whatever order their runLater tasks run.
		Thread loader = new Thread(load, "AUStagingView-refresh");
		loader.setDaemon(true);
		loader.start();
	}

	/**
	 * Repopulate the right pane with the layers of the newly-selected
	 * capture session. A null selection clears the pane.
	 */
	private void refreshLayers(AUCaptureStaging.StagedGroup group) {
		// Called on every session change, so switching sessions pauses transport and drops the
		// marker before the list is swapped.
		stopCurrentPreview();
		if (group == null) {
			layersList.setItems(FXCollections.observableArrayList());
			return;
		}
		// The layers are shown in the order the group lists them.
		layersList.setItems(FXCollections.observableArrayList(group.getGroup().getLayersList()));
	}

	/**
	 * Publish the selected layer WAV through the library controller and
	 * start playback so the user can listen to it. Nothing is played
	 * when no shared view is wired.
	 */
	private void onLayerSelected(Audio.AudioLayer layer) {
		// Both guards return silently; a null layer arrives whenever the layer selection is
		// cleared.
		if (layer == null) return;
		AUCaptureStaging.StagedGroup group = groupsList.getSelectionModel().getSelectedItem();
		if (group == null) return;

		File wavFile = group.resolveWavForLayer(layer);
		// A layer whose WAV is missing is reported on standard error and leaves the current
		// preview and marker untouched.
		if (wavFile == null || !wavFile.isFile()) {
			System.err.println("[AUStagingView] No WAV on disk for staged layer "
					+ layer.getLayerId() + " in group " + group.getKey());
			return;
		}

		// With no shared view the WAV is not published either, and the marker is not set.
		if (audioView == null) {
			return;
		}
		// Transport is paused before the new file is published and started again afterwards, so
		// the publish happens with playback stopped.
		audioView.pause();

		publishSelection(wavFile);

		audioView.play();
		// The marker is set only after play has been called, so a layer that failed any check
		// above never shows as playing.
		setCurrentlyPlaying(layer);
	}

	/**
	 * Publish the staged WAV through the library controller's library.
	 * When no library is wired, falls back to publishing on the
	 * {@link SoundDataHub} only.
	 */
	private void publishSelection(File wavFile) {
		// A controller whose library is still null is treated like no controller at all.
		if (libraryCtrl == null || libraryCtrl.getLibrary() == null) {
			log.warning("AUStagingView selection has no LibraryController wired; "
					+ "falling back to SoundDataHub-only publish for "
					+ wavFile.getAbsolutePath()
					+ " — frequency-distribution visualization will not update.");
			// The fallback only notifies the hub's current instance; the library's own selection
			// is not touched.
			SoundDataHub.getCurrent().selected(new SoundData(wavFile.getAbsolutePath()));
			return;
		}

		libraryCtrl.getLibrary().select(wavFile.getAbsolutePath());
	}

	/**
	 * Mark the supplied layer as currently playing and repaint the
	 * layers list so the marker moves to it. Layers are compared by
	 * their {@code layerId}.
	 */
	private void setCurrentlyPlaying(Audio.AudioLayer layer) {
		// Skipping an unchanged id avoids a needless repaint when the same layer is chosen again.
		if (sameLayer(currentlyPlayingLayer, layer)) return;
		currentlyPlayingLayer = layer;
		// refresh makes the visible cells run updateItem again, which is what moves the marker.
		layersList.refresh();
	}

	/**
	 * Clear the currently-playing preview, pausing the shared view if
	 * one is wired and dropping the per-cell marker.
	 */
	private void stopCurrentPreview() {
		// With nothing playing this returns before pausing, so changing sessions without a preview
		// leaves transport alone.
		if (currentlyPlayingLayer == null) return;
		currentlyPlayingLayer = null;
		if (audioView != null) audioView.pause();
		layersList.refresh();
	}

	/**
	 * @return true iff the supplied layer is the one currently playing
	 *         (used by the layers-list cell factory to decide
	 *         whether to prepend {@link #NOW_PLAYING_PREFIX}).
	 */
	private boolean isCurrentlyPlaying(Audio.AudioLayer layer) {
		return sameLayer(layer, currentlyPlayingLayer);
	}

	/**
	 * Comparison on the layer's {@code layerId}. Both null is equal.
	 */
	private static boolean sameLayer(Audio.AudioLayer a, Audio.AudioLayer b) {
		// Null only equals null. Two non-null layers whose ids are both null also compare equal
		// through Objects.equals.
		if (a == null || b == null) return a == b;
		return Objects.equals(a.getLayerId(), b.getLayerId());
	}

	/**
	 * Prompt for how to add the selected capture to the library, then
	 * submit either the whole session or the selected layer.
	 */
	private void addSelectionToLibrary() {
		// The root check rejects a library that exists but has no location yet, since both submit
		// paths write into it.
		if (libraryCtrl == null || libraryCtrl.getLibrary() == null
				|| libraryCtrl.getLibrary().getRoot() == null) {
			displayError("Choose a library location before adding samples.");
			return;
		}

		AUCaptureStaging.StagedGroup group =
				groupsList.getSelectionModel().getSelectedItem();
		if (group == null) {
			displayError("Select a capture session to add to the library.");
			return;
		}

		Audio.AudioLayer selectedLayer =
				layersList.getSelectionModel().getSelectedItem();
		// The selected layer, possibly null, and a suggested name seed the dialog. Its answer
		// decides between submitting the whole session and submitting that layer.
		AUPromotionDialog.Choice choice = new AUPromotionDialog()
				.prompt(group, selectedLayer, suggestedName(group, selectedLayer))
				.orElse(null);
		// An empty dialog result, turned into null above, ends the action with nothing submitted.
		if (choice == null) return;

		if (choice.isWholeGroup()) {
			submitGroup(group, choice.getName());
		} else {
			submitLayer(group, selectedLayer, choice.getName());
		}
	}

	/**
	 * The name the dialog starts from: the selected (or first) layer's id
	 * with a trailing captured note name removed, or the group key when
	 * there is no usable layer id.
	 *
	 * @param group selected capture session
	 * @param selectedLayer selected layer, or {@code null} for the session
	 * @return initial promotion name
	 */
	private static String suggestedName(AUCaptureStaging.StagedGroup group,
										Audio.AudioLayer selectedLayer) {
		// Falls back to the session's first layer when none is selected. An empty session leaves
		// name null, and the group key is returned.
		Audio.AudioLayer name = selectedLayer != null ? selectedLayer
				: group.getGroup().getLayersCount() > 0 ? group.getGroup().getLayers(0) : null;
		String layerId = name == null ? null : name.getLayerId();
		if (layerId == null || layerId.isBlank()) return group.getKey();
		// Only strip a trailing word that matches the layer's captured note name.
		String capturedNote = AudioLayerPitch.capturedNoteName(name).orElse(null);
		// For a layer id "Lead C4" whose captured note name is "C4", the check matches " C4" and
		// the substring drops 2 + 1 characters from 7, giving "Lead". An id that ends in the note
		// without a preceding space is kept whole.
		if (capturedNote != null && layerId.endsWith(" " + capturedNote)) {
			return layerId.substring(0, layerId.length() - capturedNote.length() - 1);
		}
		return layerId;
	}

	/**
	 * Name under which a layer is saved as a member of a named group:
	 * the group name followed by the layer's captured note name, or by
	 * its layer id when no note name is available.
	 *
	 * @param groupName collection name
	 * @param layer staged layer
	 * @return the member's name within the group
	 */
	static String memberName(String groupName, Audio.AudioLayer layer) {
		// The note name is preferred over the id. With groupName "Lead" and note "C4" the result
		// is "Lead C4"; with no note and a blank or null id it is just "Lead".
		String suffix = AudioLayerPitch.capturedNoteName(layer).orElseGet(layer::getLayerId);
		return suffix == null || suffix.isBlank() ? groupName : groupName + " " + suffix;
	}

	/**
	 * Saves the whole session under groupName. Each member WAV is located through the staged group
	 * and named by memberName, and an empty key from saveGroup becomes an exception so
	 * addToLibrary reports it.
	 */
	private void submitGroup(AUCaptureStaging.StagedGroup group, String groupName) {
		// The chosen name becomes the group key.
		Audio.AudioLayerGroup named =
				group.getGroup().toBuilder().setKey(groupName).build();
		addToLibrary(groupName, () -> {
			Optional<String> key = libraryCtrl.getLibrary().saveGroup(
					named, group::resolveWavForLayer, layer -> memberName(groupName, layer));
			if (key.isEmpty()) {
				throw new IllegalStateException("The library rejected the capture; see the log for the cause");
			}
			// The library view is refreshed only after a successful save.
			libraryCtrl.updateLibraryContents();
		});
	}

	/**
	 * Checks the WAV on the calling thread so a missing file is reported at once, then loads,
	 * writes and reselects on the executor.
	 */
	private void submitLayer(AUCaptureStaging.StagedGroup group,
							 Audio.AudioLayer layer, String sampleName) {
		File wavFile = group.resolveWavForLayer(layer);
		if (wavFile == null || !wavFile.isFile()) {
			displayError("No audio is on disk for " + layer.getLayerId()
					+ " in capture session " + group.getKey() + ".");
			return;
		}
		addToLibrary(sampleName, () -> {
			WaveData data = WaveData.load(wavFile);
			// A null path means nothing was written; throwing routes that case to the shared error
			// report.
			File path = libraryCtrl.getLibrary().add(sampleName, data);
			if (path == null) {
				throw new IllegalStateException("The sample could not be written to the library");
			}
			// The new sample's absolute path reaches selectInTree through the callback given to
			// the refresh.
			libraryCtrl.updateLibraryContents(() ->
					libraryCtrl.selectInTree(path.getAbsolutePath()));
		});
	}

	/**
	 * Runs a promotion step on the controller's add-to-library executor. Any exception, including
	 * those the steps throw for rejected writes, is logged and shown to the user instead of
	 * escaping the task. Assumes libraryCtrl is set, which addSelectionToLibrary checks first.
	 */
	private void addToLibrary(String description, PromotionAction action) {
		libraryCtrl.getExecutionManager().getExecutor("add-to-library").submit(() -> {
			try {
				action.run();
			} catch (Exception e) {
				log.warning("Could not add " + description + " to the library: " + e);
				displayError("Could not add " + description + " to the library: " + e.getMessage());
			}
		});
	}

	/**
	 * Remove all staged captures from the local staging store after
	 * confirmation. Samples already added to the library remain.
	 */
	private void clearStaging() {
		// Unlike refresh, this scans on the calling thread, only to count sessions for the prompt.
		List<AUCaptureStaging.StagedGroup> staged = AUCaptureStaging.listGroups();
		if (staged.isEmpty()) {
			displayInfo("There are no captured samples to clear.");
			return;
		}
		// The count picks the noun: 1 gives "Delete all 1 capture", 3 gives "Delete all 3
		// captures".
		if (!confirm("Delete all " + staged.size()
				+ (staged.size() == 1 ? " capture" : " captures")
				+ " from the staging area? Samples already added to the library are kept.")) {
			return;
		}
		// The preview is stopped before deletion, so transport is paused and the marker dropped
		// while the files still exist.
		stopCurrentPreview();
		AUCaptureStaging.deleteAllSessions();
		// refresh rescans on its own thread. The layers pane is cleared once no session remains
		// selected.
		refresh();
	}

	/**
	 * Single point that decides a layer's visible text; the cell factory prefixes it with the
	 * marker.
	 */
	private static String layerLabel(Audio.AudioLayer layer) {
		return layer.getLayerId();
	}

	/** A library promotion step, run on the library executor. */
	@FunctionalInterface
	private interface PromotionAction {
		void run() throws Exception;
	}
}
