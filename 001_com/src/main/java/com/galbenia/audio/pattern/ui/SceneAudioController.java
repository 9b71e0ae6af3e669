/*
 * Keeps an audio-source tree in step with the current selection and published timeseries. Slot 0
 * holds the selected timeseries and slot n+1 holds the one published at index n. set turns each
 * incoming timeseries into a scene node, an audio provider node or an empty scene in a
 * MultiSceneAudioNode, then rebuilds the whole tree. initialize wires cell text, selection
 * forwarding, play-mode radios, a Remove menu and drag-out; start must run after it and before any
 * event, since start creates the root and supplies the library. Removing a row publishes an empty
 * timeseries for its index.
 */
package com.galbenia.audio.pattern.ui;

import com.galbenia.audio.pattern.GeneratedPattern;
import com.galbenia.audio.pattern.PatternNoteTimeseries;
import com.galbenia.audio.ui.AudioLibraryUI;
import com.galbenia.audio.ui.AudioSceneChangeHandler;
import com.galbenia.audio.ui.DragSupport;
import com.galbenia.audio.ui.NoteAudioTreeItem;
import com.galbenia.ui.FXController;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.Pane;
import javafx.util.Callback;

import org.galbenia.audio.data.FileWaveDataProvider;
import org.galbenia.audio.data.WaveDataProvider;
import org.galbenia.music.notes.AudioProviderNode;
import org.galbenia.music.notes.NoteAudioNode;
import org.galbenia.music.notes.PatternNoteNode;
import org.galbenia.spatial.FrequencyTimeseries;
import org.galbenia.spatial.GenomicTimeseries;
import org.galbenia.spatial.SoundData;
import org.galbenia.spatial.SoundDataHub;
import org.galbenia.spatial.SoundDataListener;
import org.galbenia.spatial.SpatialData;
import org.galbenia.spatial.SpatialDataHub;
import org.galbenia.spatial.SpatialDataListener;
import org.galbenia.spatial.SpatialSelectionListener;
import org.galbenia.spatial.SpatialTimeseries;
import org.galbenia.spatial.SpatialWaveDetails;
import org.galbenia.spatial.series.SoundDataTimeseries;
import org.galbenia.studio.AudioScene;
import org.galbenia.studio.notes.MultiSceneAudioNode;
import org.galbenia.studio.notes.SceneAudioNode;

/**
 * Controller for the audio-source panel.  Owns the treeview + clear/play-mode
 * controls and implements the spatial-data listeners needed to keep the
 * tree in sync with the selected and published timeseries.
 */
public class SceneAudioController implements FXController,
		SoundDataListener,
		SpatialSelectionListener<SpatialTimeseries>,
		SpatialDataListener<SpatialTimeseries> {

	/** Depth of audio-tree expansion at panel open. */
	public static final int EXPAND_DEPTH = 2;

	/**
	 * The view fields are set through the setters below before initialize runs, and initialize
	 * uses all of them except clearButton without a null check.
	 */
	private Pane top;
	private TreeView<NoteAudioNode> audioTree;
	private Button clearButton;
	private RadioButton playbackAllChoice;
	private RadioButton playbackSelectedChoice;

	/** Guards against re-entry when we sync radio state from {@link #setPlayMode}. */
	private boolean adjustingMode;

	/** Backing root for the audio source tree. */
	private MultiSceneAudioNode root;

	private AudioScene<?> scene;
	/**
	 * Channels of the selected GeneratedPattern, or null for any other selection.
	 */
	private List<Integer> activeChannels;
	/**
	 * Last frequency selection; selected() compares against it so that a repeat of the same
	 * selection does not rebuild slot 0.
	 */
	private FrequencyTimeseries selected;
	/**
	 * The supplier is read on each use, so the library is looked up when a row is selected, not
	 * when start is called.
	 */
	private Supplier<AudioLibraryUI> library;

	public void initialize() {
		audioTree.setCellFactory(new Callback<>() {
			@Override
			public TreeCell<NoteAudioNode> call(TreeView<NoteAudioNode> param) {
				return new TreeCell<>() {
					@Override
					protected void updateItem(NoteAudioNode item, boolean empty) {
						super.updateItem(item, empty);

						String title = getTreeItem() instanceof NoteAudioTreeItem i ? i.getTitle() : null;

						// Provider rows show a shortened name. Scene rows join the row title and
						// node name, so title "A" and name "Kick" give "A - Kick"; an empty name
						// shows the title alone, or nothing.
						if (item instanceof AudioProviderNode) {
							setText(AudioLibraryUI.shortName(item.getName()));
						} else if (item instanceof SceneAudioNode) {
							String text = item.getName();
							if (text == null || text.isEmpty()) {
								text = title == null ? "" : title;
							} else if (title != null) {
								text = title + " - " + text;
							}
							setText(text);
						} else if (item != null) {
							setText(item.getName());
						} else {
							// Cells are reused, so an empty cell must clear text left over from an
							// earlier item.
							setText("");
						}
					}
				};
			}
		});

		audioTree.getSelectionModel().selectedItemProperty().addListener((obs, oldV, newV) -> {
			// The selection becomes null when nothing is selected, for example after updateTree
			// swaps the root.
			if (newV == null) return;

			if (newV.getValue() instanceof SceneAudioNode s) {
				log("Selecting " + s.getKey());
				library.get().select(s.getKey());
			} else if (newV.getValue() instanceof PatternNoteNode node) {
				// A pattern note is wrapped as a timeseries and given its details from the library
				// before it is selected.
				PatternNoteTimeseries pns = new PatternNoteTimeseries(node);
				pns.initDetails(library.get().getLibrary());
				library.get().select(pns);
			} else if (newV.getValue() instanceof AudioProviderNode node) {
				library.get().select(node);
			}
		});

		if (clearButton != null) {
			clearButton.setOnAction(event -> clearTree());
		}

		ToggleGroup playbackGroup = new ToggleGroup();
		playbackAllChoice.setToggleGroup(playbackGroup);
		playbackSelectedChoice.setToggleGroup(playbackGroup);
		playbackGroup.selectedToggleProperty().addListener((obs, oldV, newV) -> {
			// setPlayMode sets this flag while it syncs the radios from the hub, so that change is
			// not sent back to the hub.
			if (adjustingMode) return;
			// Anything other than the All radio, including no toggle at all, maps to SELECTED.
			SoundDataListener.PlayMode mode = playbackAllChoice.isSelected()
					? SoundDataListener.PlayMode.ALL : SoundDataListener.PlayMode.SELECTED;
			SoundDataHub.getCurrent().setPlayMode(mode);
		});

		MenuItem remove = new MenuItem("Remove");
		remove.setOnAction(event -> removeTreeSelection());

		ContextMenu contextMenu = new ContextMenu();
		contextMenu.getItems().add(remove);
		audioTree.setContextMenu(contextMenu);

		DragSupport.installAudioFileDragSource(audioTree,
				this::resolveAudioTreeDragPayload,
				() -> false);
	}

	/**
	 * Resolves the focused (or single-selected) tree item to an audio
	 * source {@link DragSupport.AudioFilePayload} for drag-out.
	 * Walks the selected subtree to find a backing
	 * {@link AudioProviderNode} whose key is a real file on disk.
	 * Returns {@link DragSupport.AudioFilePayload#EMPTY} when no
	 * resolvable file is found.
	 */
	private DragSupport.AudioFilePayload resolveAudioTreeDragPayload() {
		TreeItem<NoteAudioNode> item = DragSupport.focusedOrSelected(audioTree);
		if (item == null) return DragSupport.AudioFilePayload.EMPTY;

		// The row's own provider file wins; otherwise the nearest provider file below it is used,
		// found breadth-first.
		File resolved = resolveFileForNode(item.getValue());
		if (resolved == null) resolved = findProviderFileInSubtree(item);
		return resolved == null
				? DragSupport.AudioFilePayload.EMPTY
				: DragSupport.AudioFilePayload.fromFile(resolved);
	}

	private File resolveFileForNode(NoteAudioNode node) {
		if (node instanceof AudioProviderNode provider) {
			String key = provider.getName();
			// A provider's name is used as a file path; a blank name, a missing path or a
			// directory gives null.
			if (key == null || key.isBlank()) return null;
			File file = new File(key);
			return file.exists() && !file.isDirectory() ? file : null;
		}
		return null;
	}

	private File findProviderFileInSubtree(TreeItem<NoteAudioNode> root) {
		if (root == null) return null;
		// The search is breadth-first, so a provider one level down is found before one two levels
		// down, and the first match ends it.
		ArrayDeque<TreeItem<NoteAudioNode>> queue = new ArrayDeque<>();
		queue.add(root);
		while (!queue.isEmpty()) {
			TreeItem<NoteAudioNode> current = queue.pollFirst();
			File file = resolveFileForNode(current.getValue());
			if (file != null) return file;
			queue.addAll(current.getChildren());
		}
		return null;
	}

	/**
	 * Wiring entry point, called once the scene and library are bound.
	 * Initialises the backing {@link MultiSceneAudioNode} and subscribes
	 * to sound-data events.
	 */
	public void start(AudioScene<?> scene, Supplier<AudioLibraryUI> library, int playerCount) {
		this.scene = scene;
		this.library = library;
		// A new root discards any slots filled earlier; playerCount is passed to it.
		this.root = new MultiSceneAudioNode(playerCount);
		SoundDataHub.getCurrent().addListener(this);
		updateTree();
	}

	public AudioSceneChangeHandler getSceneChangeHandler() {
		AudioSceneChangeHandler handler = new AudioSceneChangeHandler();
		handler.setAudioChoicesUpdated(this::updateTree);
		return handler;
	}

	public void setScene(int index, SceneAudioNode node) {
		root.setScene(index, node);
	}

	public void setNote(int index, WaveDataProvider node) {
		// A null provider, or one that AudioProviderNode cannot wrap, empties the slot instead of
		// leaving its old audio.
		if (node == null) {
			clearScene(index);
			return;
		}

		AudioProviderNode audio = AudioProviderNode.create(node);
		if (audio == null) {
			warn("Cannot show audio from " + node.getClass().getSimpleName());
			clearScene(index);
			return;
		}

		root.setNote(index, audio);
	}

	protected void setGenomic(int index, GenomicTimeseries info) {
		// The scene node is preferred. Failing that, the WAV path must name an existing regular
		// file; otherwise the slot is emptied.
		SceneAudioNode node = info.getSceneAudioNode();

		if (node != null) {
			setScene(index, node);
		} else {
			String wav = info.getWavFile();

			if (wav != null && new File(wav).isFile()) {
				setNote(index, new FileWaveDataProvider(wav));
			} else {
				warn("No scene or audio file for selected pattern (" + wav + ")");
				clearScene(index);
			}
		}
	}

	public void clearScene(int index) {
		// An empty SceneAudioNode stands in for the cleared slot, so the number of slots does not
		// change.
		root.setScene(index, new SceneAudioNode());
	}

	public void updateTree() {
		// The tree is rebuilt from the root each time, which drops the previous expansion and
		// selection; hiding the root makes each slot a top-level row.
		NoteAudioTreeItem root = new NoteAudioTreeItem(this.root);
		audioTree.setRoot(root);
		audioTree.setShowRoot(false);
		expandTree(root);
	}

	protected void expandTree(NoteAudioTreeItem item) {
		// Expands the given item and EXPAND_DEPTH layers beneath it: with depth 2, the item, its
		// children and its grandchildren are expanded, while great-grandchildren stay collapsed.
		item.setExpanded(true);

		List<NoteAudioTreeItem> children = item.getChildren();
		for (int i = 0; i < EXPAND_DEPTH; i++) {
			List<NoteAudioTreeItem> nextLayer = new ArrayList<>();
			for (NoteAudioTreeItem ch : children) {
				ch.setExpanded(true);
				nextLayer.addAll(ch.getChildren());
			}
			children = nextLayer;
		}
	}

	protected void clearTree() {
		// Every slot index is passed on, but removeTreeItem ignores slot 0, so only published
		// slots are cleared.
		for (int i = 0; i < root.getChildren().size(); i++) {
			removeTreeItem(i);
		}
	}

	protected void removeTreeSelection() {
		// A child row stands for the slot that holds it, and empty slots have no row, so the rows
		// are matched to the slots in order.
		TreeItem<NoteAudioNode> item = audioTree.getSelectionModel().getSelectedItem();
		if (item == null) return;
		while (item.getParent() != null && item.getParent() != audioTree.getRoot()) item = item.getParent();
		// At this point item is the top-level row, under the hidden root, that contains the
		// selection.
		List<TreeItem<NoteAudioNode>> rows = audioTree.getRoot().getChildren();
		// Rows and slots are matched by identity. With slots [A, empty, B] and rows [A, B], slot 1
		// is skipped, and selecting row B removes slot 2.
		for (int slot = 0, row = 0; slot < root.getChildren().size() && row < rows.size(); slot++) {
			if (root.getChildren().get(slot) != rows.get(row).getValue()) continue;
			if (rows.get(row) == item) removeTreeItem(slot);
			row++;
		}
	}

	protected void removeTreeItem(int index) {
		// Slot 0 is the selection and is never removed here. Slot n is cleared by publishing a
		// null timeseries at index n-1, the reverse of the +1 in published.
		if (index > 0) {
			SpatialDataHub.getCurrent().publish(new SpatialData<>(index - 1, null));
		}
	}

	@Override
	public void selected(SpatialTimeseries info) {
		// A non-null, non-frequency selection resets selected first, so it always counts as a
		// change and clears slot 0.
		if (info != null && !(info instanceof FrequencyTimeseries)) selected = null;
		if (Objects.equals(selected, info)) return;

		selected = info instanceof FrequencyTimeseries ? (FrequencyTimeseries) info : null;
		activeChannels = selected instanceof GeneratedPattern ? ((GeneratedPattern) selected).getChannels() : null;
		set(0, selected);
	}

	@Override
	public void published(SpatialData<SpatialTimeseries> data) {
		SpatialTimeseries info = data.getTimeseries();
		// A non-frequency timeseries empties the slot, so such a series published at index 0
		// clears slot 1.
		if (!(info instanceof FrequencyTimeseries)) info = null;

		set(data.getIndex() + 1, (FrequencyTimeseries) info);
	}

	protected void set(int index, FrequencyTimeseries info) {
		// GenomicTimeseries is tested first, so a class that is also one of the later types takes
		// this branch. A frequency timeseries of none of these types changes nothing and leaves
		// the tree as it is.
		if (info instanceof GenomicTimeseries) {
			setGenomic(index, (GenomicTimeseries) info);
			updateTree();
		} else if (info instanceof SoundDataTimeseries) {
			setNote(index, ((SoundDataTimeseries) info).getProvider());
			updateTree();
		} else if (info instanceof SpatialWaveDetails) {
			// The provider is looked up in the library by key; if the lookup returns null, setNote
			// empties the slot.
			setNote(index, library.get().getLibrary().find(info.getKey()));
			updateTree();
		} else if (info == null) {
			clearScene(index);
			updateTree();
		}
	}

	/**
	 * Sound-data selection and publishing are ignored; from this listener only play-mode changes
	 * are used.
	 */
	@Override
	public void selected(SoundData d) { }

	@Override
	public void published(int index, SoundData d) { }

	@Override
	public void setPlayMode(SoundDataListener.PlayMode mode) {
		// The finally block clears the guard even if setSelected throws, so later user clicks
		// still reach the hub.
		try {
			adjustingMode = true;
			playbackAllChoice.setSelected(mode == SoundDataListener.PlayMode.ALL);
			playbackSelectedChoice.setSelected(mode == SoundDataListener.PlayMode.SELECTED);
		} finally {
			adjustingMode = false;
		}
	}

	@Override
	public Pane getTop() { return top; }
	public void setTop(Pane top) { this.top = top; }

	public TreeView<NoteAudioNode> getAudioTree() { return audioTree; }
	public void setAudioTree(TreeView<NoteAudioNode> audioTree) { this.audioTree = audioTree; }

	public Button getClearButton() { return clearButton; }
	public void setClearButton(Button clearButton) { this.clearButton = clearButton; }

	public RadioButton getPlaybackSelectedChoice() { return playbackSelectedChoice; }
	public void setPlaybackSelectedChoice(RadioButton playbackSelectedChoice) {
		this.playbackSelectedChoice = playbackSelectedChoice;
	}

	public RadioButton getPlaybackAllChoice() { return playbackAllChoice; }
	public void setPlaybackAllChoice(RadioButton playbackAllChoice) {
		this.playbackAllChoice = playbackAllChoice;
	}
}
