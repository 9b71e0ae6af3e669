/*
 * Shows a tree of audio for a row of slots held in one MultiSceneAudioNode: slot 0 holds the
 * current selection, and slots 1 and up hold published timeseries. Selection and publish events
 * arrive through selected and published, which route through set to put a scene node or an audio
 * provider node into a slot and rebuild the tree. Tree selection flows back out to the
 * AudioLibraryUI supplier. The radio buttons push the play mode to SoundDataHub, and setPlayMode
 * mirrors that mode back onto the buttons without sending it again. start must run before any
 * event or tree update, because it creates root and sets library.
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

import javafx.fxml.FXML;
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
 * The {@link SceneAudioController} is an {@link FXController} that shows
 * the audio of the selected and published scenes in a tree and controls
 * the playback mode.
 */
public class SceneAudioController implements FXController, SoundDataListener,
											SpatialSelectionListener<SpatialTimeseries>,
											SpatialDataListener<SpatialTimeseries> {
	/** Default number of tree levels to auto-expand after a tree update. */
	public static final int EXPAND_DEPTH = 2;

	@FXML private Pane top;
	@FXML private TreeView<NoteAudioNode> audioTree;
	@FXML private Button clearProjectButton;
	@FXML private RadioButton playbackAllChoice, playbackSelectedChoice;

	/**
	 * True while setPlayMode changes the radio buttons, so the toggle listener does not send that
	 * change back to SoundDataHub.
	 */
	private boolean adjustingMode;

	/**
	 * Created in start with playerCount; every set method writes into it, and updateTree wraps it
	 * in a fresh tree item.
	 */
	private MultiSceneAudioNode root;
	private AudioScene<?> scene;
	/**
	 * Holds the selected GeneratedPattern's channels; for any other selection it is null.
	 */
	private List<Integer> activeChannels;
	/**
	 * Remembers the last selection so that a repeated selected call with an equal value is
	 * ignored.
	 */
	private FrequencyTimeseries selected;
	/**
	 * A supplier rather than a value, so each use fetches the current library UI.
	 */
	private Supplier<AudioLibraryUI> library;

	@FXML
	public void initialize() {
		audioTree.setCellFactory(new Callback<>() {
			@Override
			public TreeCell<NoteAudioNode> call(TreeView<NoteAudioNode> param) {
				return new TreeCell<>() {
					@Override
					protected void updateItem(NoteAudioNode item, boolean empty) {
						super.updateItem(item, empty);

						// Only NoteAudioTreeItem wrappers give a title; any other tree item yields
						// null.
						String title = getTreeItem() instanceof NoteAudioTreeItem ? ((NoteAudioTreeItem) getTreeItem()).getTitle() : null;

						// Provider nodes show a shortened name. Scene nodes combine title and
						// name, so title A and name B give "A - B", and an empty name gives just
						// A. Empty cells get empty text so that a reused cell drops its old text.
						if (item instanceof AudioProviderNode) {
							setText(AudioLibraryUI.shortName(item.getName()));
						} else if (item instanceof SceneAudioNode) {
							String text = item.getName();
							if (text == null || text.isEmpty()) {
								text = title == null ? "" : title;
							} else if (title != null){
								text = title + " - " + text;
							}

							setText(text);
						} else if (item != null) {
							setText(item.getName());
						} else {
							setText("");
						}
					}
				};
			}
		});

		audioTree.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
			// A cleared selection does nothing.
			if (newValue == null) return;

			Object nodeValue = newValue.getValue();

			if (nodeValue instanceof SceneAudioNode) {
				SceneAudioNode s = (SceneAudioNode) nodeValue;
				log("Selecting " + s.getKey());
				// Scene nodes are selected in the library by their key.
				library.get().select(s.getKey());
			} else {
				Object patternValue = newValue.getValue();
				if (patternValue instanceof PatternNoteNode) {
					PatternNoteNode pattern = (PatternNoteNode) patternValue;
					// A pattern node is wrapped in a new timeseries, and its details are
					// initialised against the library before it is selected.
					PatternNoteTimeseries timeseries = new PatternNoteTimeseries(pattern);
					timeseries.initDetails(library.get().getLibrary());
					library.get().select(timeseries);
				} else {
					Object providerValue = newValue.getValue();
					if (providerValue instanceof AudioProviderNode) {
						AudioProviderNode provider = (AudioProviderNode) providerValue;
						library.get().select(provider);
					}
				}
			}
		});

		if (clearProjectButton != null) {
			clearProjectButton.setOnAction(event -> clearTree());
		}

		// The group makes the two buttons mutually exclusive.
		ToggleGroup playbackGroup = new ToggleGroup();
		playbackAllChoice.setToggleGroup(playbackGroup);
		playbackSelectedChoice.setToggleGroup(playbackGroup);
		playbackGroup.selectedToggleProperty().addListener((observable, oldValue, newValue) -> {
			if (adjustingMode) return;

			// Anything other than the All button being selected, including no selection at all,
			// maps to SELECTED.
			PlayMode mode = playbackAllChoice.isSelected() ? PlayMode.ALL : PlayMode.SELECTED;
			SoundDataHub.getCurrent().setPlayMode(mode);
		});

		MenuItem remove = new MenuItem("Remove");
		remove.setOnAction(event -> removeTreeSelection());
		ContextMenu contextMenu = new ContextMenu();
		contextMenu.getItems().add(remove);

		audioTree.setContextMenu(contextMenu);

		// Drag-out: any tree item that resolves to an on-disk audio file can
		// be dragged. Non-file items produce an empty payload.
		DragSupport.installAudioFileDragSource(audioTree,
				this::resolveAudioTreeDragPayload, () -> false);
	}

	/**
	 * Resolves the AudioTree's drag payload.  Prefers the focused or
	 * selected start item itself, then falls back to descending the
	 * subtree looking for any {@link AudioProviderNode} that resolves to
	 * a file.
	 */
	private DragSupport.AudioFilePayload resolveAudioTreeDragPayload() {
		TreeItem<NoteAudioNode> item = DragSupport.focusedOrSelected(audioTree);
		if (item == null) return DragSupport.AudioFilePayload.EMPTY;

		// A selected provider that is itself file-backed wins. Otherwise the first provider file
		// found breadth-first below it is used, so a shallower file beats a deeper one.
		File resolved = resolveFileForNode(item.getValue());
		if (resolved == null) {
			resolved = findProviderFileInSubtree(item);
		}
		return resolved == null ? DragSupport.AudioFilePayload.EMPTY :
				DragSupport.AudioFilePayload.fromFile(resolved);
	}

	/**
	 * Returns the on-disk file referenced by an
	 * {@link AudioProviderNode}, or {@code null} when the node isn't a
	 * provider or its key doesn't point at an existing file.
	 */
	private File resolveFileForNode(NoteAudioNode node) {
		if (!(node instanceof AudioProviderNode)) return null;
		AudioProviderNode provider = (AudioProviderNode) node;
		// The provider's name is used as a file path.
		String key = provider.getName();
		if (key == null || key.isBlank()) return null;
		File file = new File(key);
		// Missing paths and directories both give null.
		return (file.exists() && !file.isDirectory()) ? file : null;
	}

	/**
	 * Breadth-first search for the first descendant
	 * {@link AudioProviderNode} that resolves to an existing file.
	 */
	private File findProviderFileInSubtree(TreeItem<NoteAudioNode> root) {
		if (root == null) return null;
		ArrayDeque<TreeItem<NoteAudioNode>> queue = new ArrayDeque<>();
		queue.add(root);
		while (!queue.isEmpty()) {
			TreeItem<NoteAudioNode> current = queue.pollFirst();
			File f = resolveFileForNode(current.getValue());
			if (f != null) return f;
			// The item itself is checked first, and children are queued behind their siblings,
			// which gives level-by-level order.
			queue.addAll(current.getChildren());
		}
		return null;
	}

	public void start(AudioScene<?> scene, Supplier<AudioLibraryUI> library, int playerCount) {
		this.scene = scene;
		this.library = library;
		// A new root is built here, so calling start again discards any earlier slot contents.
		this.root = new MultiSceneAudioNode(playerCount);
		// Registering with SoundDataHub is what lets setPlayMode keep the radio buttons in sync.
		SoundDataHub.getCurrent().addListener(this);

		updateTree();
	}

	public AudioSceneChangeHandler getSceneChangeHandler() {
		AudioSceneChangeHandler handler = new AudioSceneChangeHandler();
		// Any change in the audio choices just rebuilds the tree from root.
		handler.setAudioChoicesUpdated(this::updateTree);
		return handler;
	}

	public void setScene(int index, SceneAudioNode node) {
		root.setScene(index, node);
	}

	public void setNote(int index, WaveDataProvider node) {
		// A null provider empties the slot. A provider that AudioProviderNode.create cannot wrap
		// also empties it after a warning, so the slot never keeps its previous audio.
		if (node == null) {
			clearScene(index);
		} else {
			AudioProviderNode n = AudioProviderNode.create(node);
			if (n == null) {
				warn("Cannot show audio from " + node.getClass().getSimpleName());
				clearScene(index);
			} else {
				root.setNote(index, n);
			}
		}
	}

	protected void setGenomic(int index, GenomicTimeseries info) {
		// Prefers the scene node. Otherwise it falls back to the WAV path when that is an existing
		// regular file, and if not, it empties the slot.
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
		// An empty slot is a fresh SceneAudioNode, not null.
		root.setScene(index, new SceneAudioNode());
	}

	public void updateTree() {
		// A new item tree is built on each call and the root is hidden, so the slots appear as
		// top-level rows and expansion is set again by expandTree.
		NoteAudioTreeItem root = new NoteAudioTreeItem(this.root);
		audioTree.setRoot(root);
		audioTree.setShowRoot(false);

		expandTree(root);
	}

	/**
	 * Expands the given tree item and its children up to {@link #EXPAND_DEPTH} levels deep.
	 *
	 * @param item the tree item to expand
	 */
	protected void expandTree(NoteAudioTreeItem item) {
		item.setExpanded(true);
		List<NoteAudioTreeItem> children = item.getChildren();

		// Expand one layer per iteration up to the configured depth
		for (int i = 0; i < EXPAND_DEPTH; i++) {
			List<NoteAudioTreeItem> nextLayer = new ArrayList<>();
			for (NoteAudioTreeItem child : children) {
				child.setExpanded(true);
				nextLayer.addAll(child.getChildren());
			}
			children = nextLayer;
		}
	}

	protected void clearTree() {
		// Calls removeTreeItem for each index from 0 up to the root node's child count. The slots
		// are cleared by the hub events that removeTreeItem publishes, not here.
		for (int i = 0; i < root.getChildren().size(); i++) {
			removeTreeItem(i);
		}
	}

	/**
	 * Removes the timeseries item at the current tree selection, if any.
	 */
	protected void removeTreeSelection() {
		// With no selection nothing is removed. A child row stands for the slot that holds it,
		// and empty slots have no row, so the rows are matched to the slots in order.
		TreeItem<NoteAudioNode> item = audioTree.getSelectionModel().getSelectedItem();
		if (item == null) return;
		while (item.getParent() != null && item.getParent() != audioTree.getRoot()) {
			item = item.getParent();
		}
		List<TreeItem<NoteAudioNode>> rows = audioTree.getRoot().getChildren();
		for (int slot = 0, row = 0; slot < root.getChildren().size() && row < rows.size(); slot++) {
			if (root.getChildren().get(slot) != rows.get(row).getValue()) continue;
			if (rows.get(row) == item) removeTreeItem(slot);
			row++;
		}
	}

	/**
	 * Removes the timeseries item at the given index by publishing an empty
	 * {@link SpatialData} with index {@code itemIndex - 1} through
	 * {@link SpatialDataHub#getCurrent()}, so that every registered listener,
	 * including this controller's {@link #published}, can respond.
	 * Indices below 1 are ignored.
	 *
	 * @param itemIndex the tree item index
	 */
	protected void removeTreeItem(int itemIndex) {
		if (itemIndex > 0) {
			// Tree row 3 becomes spatial index 2, which published turns back into slot 3; its null
			// timeseries reaches set as null and clears that slot.
			int sceneIndex = itemIndex - 1;
			SpatialDataHub.getCurrent().publish(new SpatialData<>(sceneIndex, null));
		}
	}

	// === SpatialSelectionListener<SpatialTimeseries> ================================================

	@Override
	public void selected(SpatialTimeseries info) {
		// A selection that is not a FrequencyTimeseries is treated as a cleared selection.
		if (!(info instanceof FrequencyTimeseries)) {
			info = null;
		}

		// Equal values return early, so selecting the same item again does not rebuild the tree.
		if (Objects.equals(selected, info)) return;
		selected = (FrequencyTimeseries) info;

		// Start with the channels for the selected Pattern
		activeChannels = selected instanceof GeneratedPattern ?
				((GeneratedPattern) selected).getChannels() : null;

		set(0, selected);
	}

	// === SpatialDataListener<SpatialTimeseries> =====================================================

	@Override
	public void published(SpatialData<SpatialTimeseries> data) {
		SpatialTimeseries info = data.getTimeseries();
		// A published value that is not a FrequencyTimeseries, including null, clears the slot.
		if (!(info instanceof FrequencyTimeseries)) {
			info = null;
		}

		set(data.getIndex() + 1, (FrequencyTimeseries) info);
	}

	// === Shared Helpers ==============================================================================

	protected void set(int index, FrequencyTimeseries info) {
		// Checked in order when a value matches several types: genomic first, then sound data,
		// then wave details looked up by key in the library. Any other non-null type changes
		// nothing and does not rebuild the tree.
		if (info instanceof GenomicTimeseries) {
			setGenomic(index, (GenomicTimeseries) info);
			updateTree();
		} else if (info instanceof SoundDataTimeseries) {
			setNote(index, ((SoundDataTimeseries) info).getProvider());
			updateTree();
		} else if (info instanceof SpatialWaveDetails) {
			setNote(index, library.get().getLibrary().find(info.getKey()));
			updateTree();
		} else if (info == null) {
			clearScene(index);
			updateTree();
		}
	}

	// === SoundDataListener ================================================================================

	@Override
	public void selected(SoundData d) { }

	/**
	 * Sound data selection and publish events leave the tree unchanged; only the play mode from
	 * SoundDataHub is reflected here.
	 */
	@Override
	public void published(int index, SoundData d) { }

	@Override
	public void setPlayMode(PlayMode mode) {
		try {
			// The guard is reset in finally, so an exception while setting the buttons does not
			// leave the toggle listener silenced.
			adjustingMode = true;
			playbackAllChoice.setSelected(mode == PlayMode.ALL);
			playbackSelectedChoice.setSelected(mode == PlayMode.SELECTED);
		} finally {
			adjustingMode = false;
		}
	}

	// === FXML Accessors ==================================================================

	@Override
	public Pane getTop() { return top; }
	/**
	 * initialize expects audioTree and both radio buttons to be set, either by FXML or through
	 * these setters, while clearProjectButton may be null.
	 */
	public void setTop(Pane top) { this.top = top; }

	public TreeView<NoteAudioNode> getAudioTree() { return audioTree; }
	public void setAudioTree(TreeView<NoteAudioNode> audioTree) { this.audioTree = audioTree; }

	public Button getClearButton() { return clearProjectButton; }
	public void setClearButton(Button clearButton) { this.clearProjectButton = clearButton; }

	public RadioButton getPlaybackSelectedChoice() { return playbackSelectedChoice; }
	public void setPlaybackSelectedChoice(RadioButton playbackSelectedChoice) { this.playbackSelectedChoice = playbackSelectedChoice; }

	public RadioButton getPlaybackAllChoice() { return playbackAllChoice; }
	public void setPlaybackAllChoice(RadioButton playbackAllChoice) { this.playbackAllChoice = playbackAllChoice; }
}
