/*
 * Drives a five-column browser of similar audio samples. updateSimilar builds a WaveDetailsNode
 * tree for a library key inside a submitted task and makes it the root of a HierarchicalMultiList;
 * the ColumnSpines overlay and PathTrail are built on that list. Each selection change runs
 * updateSimilarNote. If the user's own mouse or key input caused the change, playback goes through
 * a ClickToPlayGate; otherwise the sample is only selected in the library. The userSelecting flag
 * links the columns' event filters to that callback. initialize must run before the getters for
 * the spines, trail or MIDI explorer are used, and setLibrary and setAudioView enable querying and
 * playback.
 */
package com.galbenia.audio.pattern.ui;

import com.galbenia.audio.ui.AudioLibraryUI;
import com.galbenia.audio.ui.AudioView;
import com.galbenia.audio.ui.ClickToPlayGate;
import com.galbenia.audio.ui.DragSupport;
import com.galbenia.ui.FXController;

import java.io.File;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.galbenia.audio.data.WaveDetailsNode;

/**
 * Controller for the similarity panel in the audio library.
 * Displays a {@link HierarchicalMultiList} of similar audio samples across 5 columns,
 * with a {@link ColumnSpines} overlay showing connections between columns and a
 * {@link PathTrail} showing the navigation breadcrumb trail.
 *
 * @see HierarchicalMultiList
 * @see ColumnSpines
 * @see PathTrail
 */
public class SimilarityController implements FXController {
	/**
	 * Minimum width handed to fitColumns, which sizes the columns against the width of
	 * similarColumnBox.
	 */
	public static final double MIN_COLUMN_WIDTH = 230;

	@FXML
	private VBox exploreBox;

	@FXML
	private HBox trailBox;

	@FXML
	private HBox spineBox;

	@FXML
	private HBox similarColumnBox;

	private AudioView audioView;
	private ClickToPlayGate playGate;
	/**
	 * Set by a mouse or key press in any column and cleared just after the release;
	 * updateSimilarNote reads it to tell user selections from programmatic ones such as a new
	 * root.
	 */
	private boolean userSelecting;

	@FXML
	private StackPane similarColumn1Pane;

	@FXML
	private ListView<WaveDetailsNode> similarColumn1;

	@FXML
	private ListView<WaveDetailsNode> similarColumn2;

	@FXML
	private ListView<WaveDetailsNode> similarColumn3;

	@FXML
	private ListView<WaveDetailsNode> similarColumn4;

	@FXML
	private ListView<WaveDetailsNode> similarColumn5;

	@FXML
	private ProgressIndicator similarColumn1Progress;

	@FXML
	private ProgressIndicator similarColumn2Progress;

	@FXML
	private ProgressIndicator similarColumn3Progress;

	@FXML
	private ProgressIndicator similarColumn4Progress;

	@FXML
	private ProgressIndicator similarColumn5Progress;

	/**
	 * Model behind all five columns; null until initialize runs.
	 */
	private HierarchicalMultiList<WaveDetailsNode> similarNoteList;
	private MidiExplorerController midiExplorer;

	private LibraryController library;

	@Override
	public Pane getTop() { return exploreBox; }

	/**
	 * Returns the {@link HBox} containing the similar audio list columns.
	 *
	 * @return The column container for the similarity panel
	 */
	public HBox getColumnBox() { return similarColumnBox; }

	/**
	 * Returns the first column's {@link StackPane} wrapper.
	 *
	 * @return The first similarity column pane
	 */
	public StackPane getFirstColumnPane() { return similarColumn1Pane; }

	/**
	 * Returns the MIDI explorer controller managing the interactive sequence explorer.
	 *
	 * @return The MIDI explorer controller
	 */
	public MidiExplorerController getMidiExplorer() { return midiExplorer; }

	/**
	 * Sets the library controller reference for querying similar audio samples.
	 *
	 * @param library The library controller to query for similarity results
	 */
	public void setLibrary(LibraryController library) { this.library = library; }

	/**
	 * Initializes this controller by creating and configuring the {@link HierarchicalMultiList},
	 * installing drag support, wiring the double-click reveal handler, and adding the
	 * {@link ColumnSpines} and {@link PathTrail} overlays.
	 */
	@FXML
	public void initialize() {
		// The label is the short name of the resource path, or an empty string for a null item or
		// one without a path; the second function runs on every selection change.
		similarNoteList = new HierarchicalMultiList<>(
				item -> item == null || item.getResourcePath() == null ?
						"" : AudioLibraryUI.shortName(item.getResourcePath()),
				selected -> updateSimilarNote());
		similarNoteList.setSelectionPreprocessor(WaveDetailsNode::prepareChildren);
		// Detail text is the name of the sample's parent directory, so a path
		// samples/drums/kick.wav yields "drums"; it is null when there is no path or no parent.
		similarNoteList.setDetailFactory(item -> {
			if (item == null || item.getResourcePath() == null) return null;
			File parent = new File(item.getResourcePath()).getParentFile();
			return parent == null ? null : parent.getName();
		});
		// Columns are registered left to right, each paired with its own progress indicator.
		similarNoteList.addList(similarColumn1, similarColumn1Progress);
		similarNoteList.addList(similarColumn2, similarColumn2Progress);
		similarNoteList.addList(similarColumn3, similarColumn3Progress);
		similarNoteList.addList(similarColumn4, similarColumn4Progress);
		similarNoteList.addList(similarColumn5, similarColumn5Progress);
		installDragSources();

		ContextMenu contextMenu = new ContextMenu();
		MenuItem selectItem = new MenuItem("Show in library");
		// The action reveals the current selection, not necessarily the row that was
		// right-clicked.
		selectItem.setOnAction(event -> revealInLibrary(similarNoteList.getSelected()));
		contextMenu.getItems().addAll(selectItem);
		similarNoteList.setContextMenu(contextMenu);
		similarNoteList.setDoubleClickHandler(this::revealInLibrary);

		// Track whether the selection change comes from the user's own
		// mouse or key input, so only those go through the play gate
		java.util.List<ListView<WaveDetailsNode>> columns = java.util.List.of(
				similarColumn1, similarColumn2, similarColumn3, similarColumn4, similarColumn5);
		// One gate is shared by every column, so selections in different columns are all handled
		// by the same gate.
		playGate = new ClickToPlayGate();
		columns.forEach(column -> {
			playGate.attach(column);
			column.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> userSelecting = true);
			// Clearing is deferred with runLater so the flag is still set while the selection
			// change caused by this input is handled, and cleared only afterward.
			column.addEventFilter(MouseEvent.MOUSE_RELEASED, e -> Platform.runLater(() -> userSelecting = false));
			column.addEventFilter(KeyEvent.KEY_PRESSED, e -> userSelecting = true);
			column.addEventFilter(KeyEvent.KEY_RELEASED, e -> Platform.runLater(() -> userSelecting = false));
		});

		// start follows all five addList calls so every column is registered before the list
		// starts.
		this.similarNoteList.start();

		// getSpines and getTrail cast child 0 of these boxes, so these overlays must stay the
		// first children added.
		spineBox.getChildren().add(new ColumnSpines(similarNoteList));
		trailBox.getChildren().add(new PathTrail(similarNoteList,
				"Select a sound in the library, then follow the sounds most like it from column to column."));

		similarNoteList.fitColumns(similarColumnBox.widthProperty(), MIN_COLUMN_WIDTH);

		// The explorer shares the same list model as the columns, so it sees the same selection.
		this.midiExplorer = new MidiExplorerController(this.similarNoteList);
	}

	/**
	 * Returns the underlying {@link HierarchicalMultiList} model.
	 *
	 * @return The hierarchical multi-list model
	 */
	public HierarchicalMultiList<WaveDetailsNode> getSimilarNoteList() { return similarNoteList; }

	/**
	 * Returns the {@link ColumnSpines} overlay managed by this controller.
	 *
	 * @return The column spines overlay
	 */
	public ColumnSpines<?> getSpines() { return (ColumnSpines<?>) spineBox.getChildren().get(0); }

	/**
	 * Returns the {@link PathTrail} breadcrumb display managed by this controller.
	 *
	 * @return The path trail display
	 */
	public PathTrail<?> getTrail() { return (PathTrail<?>) trailBox.getChildren().get(0); }

	/**
	 * Builds the similarity tree for the given sample and populates the similarity panel.
	 *
	 * @param key The resource key of the audio sample to find similar matches for
	 */
	public void updateSimilar(String key) {
		// Without a key or a library controller there is nothing to query, so the call does
		// nothing.
		if (key == null || library == null) return;

		submitImmediate("similarities", () -> {
			// The node is built inside the submitted task; only the root swap and refresh are
			// posted back with runLater, because JavaFX controls may only be changed on the
			// application thread.
			WaveDetailsNode details = new WaveDetailsNode(library.getLibrary().getLibrary(), key);
			Platform.runLater(() -> {
				similarNoteList.setRoot(details);
				similarNoteList.refresh();
			});
		});
	}

	/**
	 * Called when the similar note selection changes. Updates the library selection.
	 */
	private void updateSimilarNote() {
		WaveDetailsNode details = similarNoteList.getSelected();
		if (details == null || library == null) return;

		// User-driven selections go through the play gate; all others
		// only select the sample in the library
		if (audioView != null && playGate != null && userSelecting) {
			playGate.selectionChanged(() -> playSelected(details));
		} else {
			library.getLibrary().select(details.getResourcePath());
		}
	}

	private void playSelected(WaveDetailsNode details) {
		audioView.pause();
		// Current playback is paused first, and play resumes on the FX thread only when the future
		// completes with true; a false or null result leaves it paused.
		library.getLibrary().select(details.getResourcePath()).thenAccept(loaded -> {
			if (Boolean.TRUE.equals(loaded)) {
				Platform.runLater(audioView::play);
			}
		});
	}

	/**
	 * Sets the audio view for streaming playback of the selected similar sample.
	 *
	 * @param audioView The audio view
	 */
	public void setAudioView(AudioView audioView) { this.audioView = audioView; }

	/**
	 * Selects the given similar sample within the library tree.
	 *
	 * @param item The similar sample to reveal, ignored when null
	 */
	private void revealInLibrary(WaveDetailsNode item) {
		if (item != null && library != null) {
			library.selectInTree(item.getResourcePath());
		}
	}

	/**
	 * Installs drag-out support on each column so a similar sample can be
	 * dragged out as an audio file. The dragged file is the selected
	 * sound's file.
	 */
	private void installDragSources() {
		for (ListView<WaveDetailsNode> column : java.util.List.of(
				similarColumn1, similarColumn2, similarColumn3, similarColumn4, similarColumn5)) {
			// Every column drags out the current selection, resolved when the drag starts, rather
			// than the row under the pointer.
			DragSupport.installAudioFileDragSource(column,
					this::resolveDragPayload, () -> false);
		}
	}

	/**
	 * Resolves the drag payload for the currently selected similar sample,
	 * or {@link DragSupport.AudioFilePayload#EMPTY} if the selection is
	 * missing or its file no longer exists.
	 *
	 * @return the drag payload for the selected sound
	 */
	private DragSupport.AudioFilePayload resolveDragPayload() {
		// Before initialize the list is null, which yields EMPTY like a missing selection.
		WaveDetailsNode selected = similarNoteList == null ? null : similarNoteList.getSelected();
		if (selected == null) return DragSupport.AudioFilePayload.EMPTY;

		String resourcePath = selected.getResourcePath();
		if (resourcePath == null || resourcePath.isBlank()) {
			return DragSupport.AudioFilePayload.EMPTY;
		}

		File file = new File(resourcePath);
		// A path that no longer exists or names a directory also gives EMPTY, so only an existing
		// file is ever offered.
		if (!file.exists() || file.isDirectory()) return DragSupport.AudioFilePayload.EMPTY;
		return DragSupport.AudioFilePayload.fromFile(file);
	}
}
