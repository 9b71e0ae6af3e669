/*
 * Drives a library panel: a tree of the audio library's files and groups, five linked columns of
 * similar samples, a grid of prototype samples, disk and analysis progress readouts, and
 * per-channel pattern generation. initialize() wires the injected controls and must run first,
 * prepare() then builds the AudioLibraryUI, scene settings and pattern controller for a scene, and
 * start() pushes settings and synthesizer hooks into the scene's sources. Tree sorting shares memo
 * maps of identifiers, ranks and aggregated sort keys; applySort and rank moves clear all of these
 * except the identifier map. Imports, drops, library reloads, similarity lookups and generation
 * run as background tasks through submit, submitImmediate or submitLibraryUpdate, and their
 * results come back to the FX thread through Platform.runLater.
 */
package com.galbenia.audio.pattern.ui;

import com.galbenia.audio.SceneSettingsController;
import com.galbenia.audio.generative.ui.AudioModelController;
import com.galbenia.audio.ml.ChannelTrackMapping;
import com.galbenia.audio.ml.SkyTntAccompanimentGenerator;
import com.galbenia.audio.pattern.GeneratedPattern;
import com.galbenia.audio.ui.AudioLibraryUI;
import com.galbenia.audio.ui.AudioPrototype;
import com.galbenia.audio.ui.AudioRenderingFeatures;
import com.galbenia.audio.ui.AudioSceneChangeHandler;
import com.galbenia.audio.ui.CategoryController;
import com.galbenia.audio.ui.DragSupport;
import com.galbenia.audio.ui.LibraryAnalysisStatus;
import com.galbenia.audio.ui.LibraryFeatures;
import com.galbenia.audio.ui.LibraryNode;
import com.galbenia.audio.ui.LibraryScopeGroup;
import com.galbenia.audio.ui.LibraryTreeItem;
import com.galbenia.audio.ui.RatioStrings;
import com.galbenia.audio.ui.RenderOnSelectionCache;
import com.galbenia.audio.ui.SampleRenameDialog;
import com.galbenia.audio.ui.SampleRenameOperation;
import com.galbenia.config.ExperimentalFeatures;
import com.galbenia.ui.AppStatus;
import com.galbenia.ui.ColorManager;
import com.galbenia.ui.FXApp;
import com.galbenia.ui.FXController;
import com.galbenia.ui.TreeItemBase;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.DoubleConsumer;
import java.util.function.Function;
import java.util.function.IntConsumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.geometry.Side;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CheckBoxTreeItem;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.RadioButton;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.DragEvent;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;

import org.galbenia.audio.AudioLibrary;
import org.galbenia.audio.api.Audio;
import org.galbenia.audio.data.FileWaveDataProvider;
import org.galbenia.audio.data.FileWaveDataProviderFilter;
import org.galbenia.audio.data.WaveData;
import org.galbenia.audio.data.WaveDataProvider;
import org.galbenia.audio.data.WaveDetails;
import org.galbenia.audio.data.WaveDetailsNode;
import org.galbenia.audio.similarity.PrototypeIndexData;
import org.galbenia.audio.tone.KeyPosition;
import org.galbenia.io.SystemUtils;
import org.galbenia.music.notes.NoteAudioChoice;
import org.galbenia.music.notes.NoteAudioSourceBase;
import org.galbenia.music.notes.TreeNoteSource;
import org.galbenia.persist.assets.AssetInfoProvider;
import org.galbenia.spatial.SoundData;
import org.galbenia.spatial.SpatialWaveDetails;
import org.galbenia.spatial.TemporalSpatialContext;
import org.galbenia.spatial.series.AudioModelOutput;
import org.galbenia.studio.AudioScene;
import org.galbenia.studio.discovery.PrototypeDiscovery;
import org.galbenia.studio.persistence.LibraryDestination;
import org.galbenia.util.KeyUtils;

public class LibraryController implements FXController, LibraryFeatures, AudioRenderingFeatures {
	/**
	 * Name of the shared folder that loadImports scans; each file imported from it is deleted
	 * afterwards.
	 */
	public static final String IMPORTS = "Imports";
	protected static final String NO_SPLIT = "Don't split";

	public static boolean resynthEnabled = false;

	/**
	 * Pane returned from getTop as this controller's root.
	 */
	@FXML
	private AnchorPane top;

	@FXML
	private TreeView<LibraryNode> treeView;

	@FXML
	private ProgressIndicator libraryProgressIndicator;

	/**
	 * The five similarity columns are registered in this order with similarNoteList, which links
	 * them so that picking an entry in one column fills the next.
	 */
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

	/**
	 * Busy indicators, each paired with the similarity column of the same number in
	 * initSimilarity.
	 */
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
	 * Values of 5 or more map to depth 100, values of 0 or less flatten every directory, and
	 * anything between sets the depth directly.
	 */
	@FXML
	private Slider treeDepthSlider;

	@FXML
	private Button selectAllButton;

	@FXML
	private Button selectNoneButton;

	/**
	 * Holds the SORT_* labels; modeFor turns the chosen label into the active LibrarySort mode.
	 */
	@FXML
	private ComboBox<String> sortModeSelection;

	/**
	 * Selected means descending, so sortAscending is always the negation of this toggle.
	 */
	@FXML
	private ToggleButton sortDirectionToggle;

	private Tooltip treeDepthTooltip;
	/**
	 * Labels shown in sortModeSelection; modeFor and labelFor translate between them and
	 * LibrarySort.Mode, so a new label needs a case in both.
	 */
	private static final String SORT_NAME     = "Name";
	private static final String SORT_RANK     = "Rank";
	private static final String SORT_DURATION = "Duration";
	private static final String SORT_MODIFIED = "Modified";

	/**
	 * Active ordering; also gates the Move menu items and moveSelected, which act only in RANK
	 * mode.
	 */
	private LibrarySort.Mode sortMode = LibrarySort.Mode.NAME;
	private boolean sortAscending = true;
	/**
	 * Library identifier per file path, computed once per path; invalidateRankCache leaves it
	 * alone, so entries last for the controller's lifetime.
	 */
	private final Map<String, String> identifierCache = new HashMap<>();
	/**
	 * rankCache holds only non-null ranks, while rankResolved records every path already looked
	 * up, so a path in the set but not in the map means "no rank" and is not fetched again.
	 */
	private final Map<String, Double> rankCache = new HashMap<>();
	private final java.util.Set<String> rankResolved = new java.util.HashSet<>();
	/**
	 * Aggregated sort key per node, keyed by cacheKey, with the same resolved-set convention as
	 * the rank maps; it is not split by sort mode, which works because every mode change passes
	 * through applySort and clears it.
	 */
	private final Map<String, Double> sortKeyCache = new HashMap<>();
	private final java.util.Set<String> sortKeyResolved = new java.util.HashSet<>();

	/**
	 * Drives the five similarity columns; its selection feeds updateSimilarNote and the similarity
	 * drag payload.
	 */
	private HierarchicalMultiList<WaveDetailsNode> similarNoteList;
	/**
	 * Built over the same similarity list, so it reads the same columns and selection.
	 */
	private MidiExplorerController midiExplorer;

	/**
	 * The tree menu's context is the File of the selected tree node, and the search menu's context
	 * is the current search text.
	 */
	private CategoryFilterMenuManager<File> treeViewMenuManager;
	private CategoryFilterMenuManager<String> searchFilterMenuManager;

	@FXML
	private Label diskSpaceLabel;

	@FXML
	private ProgressBar diskSpaceBar;

	@FXML
	private TextField searchField;

	/**
	 * Not FXML-injected; set through its setter and may stay null, so each use checks it first.
	 */
	private Button addSearchFilterButton;

	@FXML
	private TextField bpm;

	@FXML
	private ComboBox<String> noteSelection;

	@FXML
	private ComboBox<String> scaleSelection;

	@FXML
	private ComboBox<String> chordProgressionDurationSelection;

	@FXML
	private ComboBox<String> chordChangeDurationSelection;

	@FXML
	private ComboBox<Integer> scaleTraversalDepthSelection;

	@FXML
	private RadioButton allNotesButton;

	@FXML
	private RadioButton categoryNotesButton;

	@FXML
	private RadioButton sourceNotesButton;

	@FXML
	private RadioButton uncategorizedNotesButton;

	/**
	 * Radio-button scope group handed to the CategoryController in prepare; changing scope
	 * rebuilds the tree.
	 */
	private LibraryScopeGroup scopes;

	@FXML
	private ProgressBar progressBar;

	@FXML
	private Label libraryAnalysisLabel;

	@FXML
	private Button chooseLibraryButton;

	private Tooltip progressTooltip;
	private Label migrationIndicator;
	/**
	 * Volatile because it is written on the FX thread and reset by loadLibrary, which may run on a
	 * background task; it limits the other-model feature check to one per library load.
	 */
	private volatile boolean otherModelFeaturesChecked;
	/**
	 * prepare can run again for a new scene, and this flag keeps the busy listener from being
	 * registered more than once.
	 */
	private boolean busyListenerAdded;

	@FXML
	private Pane patternPane;

	@FXML
	private ListView<GeneratedPattern> patternColumn1;

	@FXML
	private ListView<GeneratedPattern> patternColumn2;

	@FXML
	private ListView<GeneratedPattern> patternColumn3;

	@FXML
	private ListView<GeneratedPattern> patternColumn4;

	/**
	 * Channel index; generation stays disabled while it is empty because generate unboxes this
	 * value.
	 */
	@FXML
	private ComboBox<Integer> patternChannelSelection;

	@FXML
	private TextField durationField;

	@FXML
	private ComboBox<Integer> patternCountSelection;

	@FXML
	private ComboBox<Integer> layerCountSelection;

	@FXML
	private ComboBox<String> minLayerScaleSelection;

	@FXML
	private Label patternScaleTraversalDepthLabel;

	@FXML
	private ComboBox<Integer> patternScaleTraversalDepthSelection;

	@FXML
	private RadioButton chordTraversalChoice;

	@FXML
	private RadioButton sequenceTraversalChoice;

	@FXML
	private CheckBox patternMelodicBox;

	@FXML
	private CheckBox efxBox;

	@FXML
	private CheckBox reverbBox;

	@FXML
	private Slider automationVariationSlider;

	@FXML
	private RadioButton randomGenerateChoice;

	/**
	 * Selected by default in initGeneration; its state is passed to channelPatterns.generate as
	 * the first argument.
	 */
	@FXML
	private RadioButton similarGenerateChoice;

	/**
	 * Opts a pattern batch into the creative ML generation path. Injected
	 * optionally; when absent or unselected, the regular pattern generation is used.
	 */
	@FXML
	private CheckBox mlCreativeBox;

	@FXML
	private ProgressBar generationProgressBar;

	/**
	 * Its integer part is the number of patterns each Generate press asks for, and it also sets
	 * the button's label.
	 */
	@FXML
	private Slider generateCountSlider;

	@FXML
	private Button generateButton;

	@FXML
	private Button removePatternButton;

	@FXML
	private Button clearPatternsButton;

	/**
	 * Both are created in prepare, so any method that uses them must run after prepare.
	 */
	private SceneSettingsController sceneSettings;
	private ChannelPatternController channelPatterns;

	/**
	 * Optional source of the creative accompaniment generator. When unset,
	 * creative generation reports that it is unavailable.
	 */
	private AudioModelController modelController;

	private AudioScene<?> scene;
	/**
	 * Replaced on every prepare after the previous instance is disposed; cell factories and
	 * listeners read the field when they fire, so they follow the replacement.
	 */
	private AudioLibraryUI library;
	private CategoryController categories;
	private RatioStrings ratios;
	private IntConsumer channelSelectionListener;
	/**
	 * Run after a new category is created from a filter so that the user sees the category.
	 */
	private Runnable revealOrganizeTab;
	private AssetInfoProvider assetProvider;

	/**
	 * Directions handled by moveSelected; each one names which neighbours bound the new rank.
	 */
	private enum Move { UP, DOWN, TOP, BOTTOM }

	/**
	 * Prototype visualization overlay.
	 */
	private VBox prototypesOverlay;

	private GridPane prototypesGrid;

	private ProgressIndicator prototypesProgress;

	private Label prototypesStatusLabel;

	/**
	 * Set before loading starts so loadPrototypesIfNeeded does its work only once per controller.
	 */
	private boolean prototypesLoaded;

	/**
	 * Filled from the stored index on first load and replaced whenever background discovery
	 * finishes.
	 */
	private List<AudioPrototype> cachedPrototypes;

	/** Cached color manager and context for prototype rendering (avoid recreating per cell). */
	private ColorManager prototypeColors;

	private TemporalSpatialContext prototypeContext;

	/**
	 * Optional render-on-selection cache. When set, selected patterns are rendered
	 * through it so they can be dragged out as audio files.
	 */
	private RenderOnSelectionCache<Object> renderCache;

	/**
	 * Pattern keys this controller has pushed into {@link #renderCache}, so
	 * library-changing events can invalidate their stale renders.
	 */
	private final java.util.Set<GeneratedPattern> patternCacheKeys = new java.util.HashSet<>();

	@Override
	public Pane getTop() { return top; }

	@FXML
	public void initialize() {
		FXApp.registerTextField(searchField);
		ratios = new RatioStrings(7);
		ratios.addPowerConstants(6);
		// Stays hidden until updateProgressBar reports work in progress.
		progressBar.setVisible(false);

		// initTree must come first: it builds the menu managers that initSearch uses and the scope
		// group that prepare passes on.
		initTree();
		initSimilarity();
		initSearch();
		initDragAndDrop();
		initSort();
		initGeneration();
	}

	protected void initTree() {
		// The menu managers must exist before the two install calls, which add items to the tree
		// manager's context menu.
		createCategorizationMenus();
		// Rename is installed before reorder because the reorder step chains onto the onShowing
		// handler that rename sets.
		installRenameAffordances();
		installReorderAffordances();

		treeView.setShowRoot(false);
		// The library field is read when each cell is created, not here, so cells made after
		// prepare get the current library.
		treeView.setCellFactory(param -> new AudioLibraryFileTreeCell(library, treeViewMenuManager.getContextMenu()));
		// Group nodes resolve to their first resolvable layer file; directories and unresolved
		// groups update neither the library selection nor the similarity columns.
		treeView.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
			if (newValue != null && newValue.getValue() != null) {
				File file = resolveSelection(newValue.getValue());
				if (file != null && !file.isDirectory()) {
					String path = file.getAbsolutePath();
					library.select(path);
					updateSimilar(path);
				}

				// The menu context uses LibraryNode.fileOf on the node itself, so a directory
				// stays a valid target for folder filters.
				treeViewMenuManager.setContext(LibraryNode.fileOf(newValue.getValue()));
			} else {
				treeViewMenuManager.setContext(null);
			}
		});

		// Created here, after FXML injection, because the constructor reads the four scope radio
		// buttons.
		scopes = new TreeScopes();

		treeDepthTooltip = createTooltip("Adjust to flatten directories");
		treeDepthSlider.setTooltip(treeDepthTooltip);
		// Only a LibraryTreeItem root supports depth limits. For example, 3.7 gives intValue 3 and
		// flattens beyond depth 3, 6 becomes 100 with no flattening, and 0 flattens everything.
		treeDepthSlider.valueProperty().addListener((obs, old, newVal) -> {
			if (treeView.getRoot() instanceof LibraryTreeItem) {
				int newDepth = newVal.intValue();
				if (newDepth >= 5) {
					newDepth = 100;
					treeDepthTooltip.setText("Adjust to flatten directories");
				} else if (newDepth <= 0) {
					newDepth = 0;
					treeDepthTooltip.setText("Flattening all directories");
				} else {
					treeDepthTooltip.setText("Flattening directories beyond depth " + newVal.intValue());
				}

				((LibraryTreeItem) treeView.getRoot()).setMaxDepth(newDepth);
			}
		});

		// Checks or unchecks every CheckBoxTreeItem under the root; select-none reuses the same
		// walk with false.
		selectAllButton.setOnAction(event -> {
			if (treeView.getRoot() != null) {
				selectAllTreeItems(treeView.getRoot(), true);
			}
		});

		selectNoneButton.setOnAction(event -> {
			if (treeView.getRoot() != null) {
				selectAllTreeItems(treeView.getRoot(), false);
			}
		});

		chooseLibraryButton.setOnAction(event -> chooseLibrary());

		progressTooltip = createTooltip("Rings is learning about your audio library, which can take a while");
		Tooltip.install(progressBar, progressTooltip);

		// The analysis label is optional in the layout, so its setup is skipped when it is absent.
		if (libraryAnalysisLabel != null) {
			libraryAnalysisLabel.setVisible(false);
			libraryAnalysisLabel.setTooltip(createTooltip("Rings is learning about your audio library, which can take a while"));
		}
	}

	/**
	 * Adds the "Rename…" affordances to the library: an item in the tree's right-click context menu
	 * and the F2 shortcut on the tree. Both stay disabled while the application is busy.
	 */
	protected void installRenameAffordances() {
		// Items go into the tree menu manager's context menu, so they appear alongside the
		// category filter options.
		var menu = treeViewMenuManager.getContextMenu();
		var renameItem = new MenuItem("Rename…");
		renameItem.setOnAction(event -> renameSelectedSample());
		menu.getItems().addAll(new SeparatorMenuItem(), renameItem);

		// This replaces any earlier onShowing handler, and installReorderAffordances chains onto
		// it, so the call order in initTree matters.
		menu.setOnShowing(event ->
				renameItem.setDisable(getSelectedFile() == null || AppStatus.isBusy()));

		// setOnKeyPressed replaces any previous key handler on the tree; F2 is consumed only when
		// a rename is actually attempted.
		treeView.setOnKeyPressed(event -> {
			if (event.getCode() == KeyCode.F2 && !AppStatus.isBusy()) {
				renameSelectedSample();
				event.consume();
			}
		});
	}

	/**
	 * Adds the Move Up / Move Down / Move to Top / Move to Bottom affordances to the library tree's
	 * context menu. Only enabled when the "Rank" sort mode is active (the only sort mode that can
	 * represent a manual order), and they mutate the rank metadata of the selected leaf.
	 */
	protected void installReorderAffordances() {
		var menu = treeViewMenuManager.getContextMenu();
		var moveUp     = reorderItem("Move Up", Move.UP);
		var moveDown   = reorderItem("Move Down", Move.DOWN);
		var moveTop    = reorderItem("Move to Top", Move.TOP);
		var moveBottom = reorderItem("Move to Bottom", Move.BOTTOM);
		var reorderItems = List.of(moveUp, moveDown, moveTop, moveBottom);

		menu.getItems().addAll(new SeparatorMenuItem(), moveUp, moveDown, moveTop, moveBottom);

		// Keeps the rename handler set earlier so that one menu opening updates both the rename
		// and the reorder items.
		var existing = menu.getOnShowing();
		menu.setOnShowing(event -> {
			if (existing != null) existing.handle(event);
			// The four items share one disabled state: not in rank mode, no leaf file selected, or
			// the application busy.
			boolean disabled = sortMode != LibrarySort.Mode.RANK
					|| getSelectedFile() == null
					|| AppStatus.isBusy();
			reorderItems.forEach(item -> item.setDisable(disabled));
		});
	}

	private MenuItem reorderItem(String text, Move move) {
		var item = new MenuItem(text);
		item.setOnAction(event -> moveSelected(move));
		return item;
	}

	protected void initSort() {
		// The sort controls are optional; without them the tree stays in the initial NAME
		// ascending order.
		if (sortModeSelection == null || sortDirectionToggle == null) return;
		sortModeSelection.getItems().setAll(SORT_NAME, SORT_RANK, SORT_DURATION, SORT_MODIFIED);
		// The label is selected before the listener is attached, so this initial selection does
		// not trigger applySort.
		sortModeSelection.getSelectionModel().select(labelFor(sortMode));
		sortModeSelection.getSelectionModel().selectedItemProperty()
				.addListener((obs, old, mode) -> { sortMode = modeFor(mode); applySort(); });
		// Unselected means ascending, matching the initial sortAscending of true.
		sortDirectionToggle.setSelected(!sortAscending);
		updateSortDirectionText();
		sortDirectionToggle.setOnAction(event -> {
			sortAscending = !sortDirectionToggle.isSelected();
			updateSortDirectionText();
			applySort();
		});
	}

	/**
	 * A null or unknown label falls back to NAME.
	 */
	private static LibrarySort.Mode modeFor(String label) {
		if (SORT_RANK.equals(label)) return LibrarySort.Mode.RANK;
		if (SORT_DURATION.equals(label)) return LibrarySort.Mode.DURATION;
		if (SORT_MODIFIED.equals(label)) return LibrarySort.Mode.MODIFIED;
		return LibrarySort.Mode.NAME;
	}

	private static String labelFor(LibrarySort.Mode mode) {
		return switch (mode) {
			case RANK -> SORT_RANK;
			case DURATION -> SORT_DURATION;
			case MODIFIED -> SORT_MODIFIED;
			case NAME -> SORT_NAME;
		};
	}

	private void updateSortDirectionText() {
		if (sortDirectionToggle != null) {
			sortDirectionToggle.setText(sortAscending ? "Asc" : "Desc");
		}
	}

	public void applySort() {
		// Only a LibraryTreeItem root accepts a child comparator; before a library is loaded the
		// root is absent and nothing happens.
		if (!(treeView.getRoot() instanceof LibraryTreeItem root)) return;
		// Ranks or details may have changed since the last pass, so all memoized keys are dropped
		// before the new comparator reads them.
		invalidateRankCache();
		// In rank mode, leaves get seeded ranks first so unranked files have a value to compare;
		// force makes the root seed even if it reports no built children.
		if (sortMode == LibrarySort.Mode.RANK) seedRanks(root, true);
		root.setChildComparator(buildComparator());
	}

	/**
	 * Comparator over tree items. Names always come from the live node labels; numeric sort keys
	 * are fetched from the library lazily, and only when the active sort mode actually needs them.
	 * <p>Directories carry no metadata themselves, so for leaf modes a folder is keyed by
	 * {@link LibrarySort#maxKnown} over the values known for its leaf descendants.</p>
	 */
	private Comparator<TreeItemBase<LibraryNode>> buildComparator() {
		// LibrarySort picks which extractor to use from the mode; the three numeric extractors all
		// go through aggregateKey, so folders sort by their leaf descendants.
		return LibrarySort.comparator(sortMode, sortAscending,
				item -> nameOf(item.getValue()),
				item -> aggregateKey(item, this::rankFor),
				item -> aggregateKey(item, this::durationFor),
				item -> aggregateKey(item, this::modifiedFor));
	}

	/**
	 * Resolves the sort key for an item in the given leaf-valued mode: a leaf maps directly,
	 * while a container aggregates the known values of its leaf descendants. Results are memoized.
	 */
	private Double aggregateKey(TreeItemBase<LibraryNode> item,
								Function<File, Double> leafValue) {
		// A null item or node has no key, and such items are left to LibrarySort's null handling.
		LibraryNode node = item == null ? null : item.getValue();
		if (node == null) return null;
		String path = cacheKey(node);
		// A memo hit can return null on purpose: the path was resolved but had no known value.
		if (path != null && sortKeyResolved.contains(path)) {
			return sortKeyCache.get(path);
		}
		Double result;
		// Folders and groups have no metadata of their own. For example, a folder with leaves of
		// 1.5 s and 4.0 s and one unanalysed leaf is keyed from the two known durations only.
		if (isContainer(node)) {
			result = LibrarySort.maxKnown(item.getLeafDescendants(),
					member -> leafValue.apply(LibraryNode.fileOf(member)));
		} else {
			File file = LibraryNode.fileOf(node);
			result = file == null ? null : leafValue.apply(file);
		}
		// Nodes with neither a file nor a group key are not memoized and are recomputed on every
		// comparison.
		if (path != null) {
			sortKeyResolved.add(path);
			if (result != null) sortKeyCache.put(path, result);
		}
		return result;
	}

	private static boolean isContainer(LibraryNode node) {
		// Groups count as containers even though they are not directories, so their key comes from
		// their leaf descendants.
		if (node instanceof LibraryNode.GroupNode) return true;
		File file = LibraryNode.fileOf(node);
		return file != null && file.isDirectory();
	}

	private static String cacheKey(LibraryNode node) {
		File file = LibraryNode.fileOf(node);
		if (file != null) return file.getPath();
		// Group keys get a "group:" prefix to keep them apart from file paths in the shared memo
		// maps.
		if (node instanceof LibraryNode.GroupNode g) return "group:" + g.group().getKey();
		return null;
	}

	/**
	 * The name sort key of a node: the live tree label, which doesn't need the library.
	 */
	private static String nameOf(LibraryNode node) {
		return node == null ? null : node.getName();
	}

	/**
	 * Seeds ranks for the leaf items of a node in case-insensitive name order, then recurses
	 * into child containers whose children have already been built.
	 */
	private void seedRanks(TreeItemBase<LibraryNode> node, boolean force) {
		// Below the root, only containers whose children are already built are seeded, so sorting
		// does not force collapsed branches to load.
		if (!force && !node.hasBuiltChildren()) return;
		List<TreeItemBase<LibraryNode>> children = node.getChildren(true);
		// Only leaf files take part; directories and nodes without a file are dropped, and the
		// rest are put in case-insensitive name order before LibrarySort reads ranks through
		// rankFor and writes them through assignRank.
		List<File> files = children.stream().map(TreeItem::getValue).map(LibraryNode::fileOf)
				.filter(f -> f != null && !f.isDirectory())
				.sorted(Comparator.comparing(File::getName, String.CASE_INSENSITIVE_ORDER))
				.collect(Collectors.toList());
		LibrarySort.seedRanks(files, this::rankFor, this::assignRank);

		// Recursion goes into each container child, and the check at the top skips those whose
		// children were never built.
		for (TreeItemBase<LibraryNode> child : children) {
			if (isContainer(child.getValue())) seedRanks(child, false);
		}
	}

	private void moveSelected(Move move) {
		// Repeats the menu's rank-mode check, because the order shown is the rank order only in
		// RANK mode.
		if (sortMode != LibrarySort.Mode.RANK) return;
		TreeItem<LibraryNode> selected = treeView.getSelectionModel().getSelectedItem();
		// A selection without a parent is the hidden root or a detached item and has no siblings
		// to move among.
		if (selected == null || selected.getParent() == null) return;
		File file = LibraryNode.fileOf(selected.getValue());
		if (file == null || file.isDirectory()) return;

		// Siblings are the leaf files in the order currently shown, which under rank sorting is
		// rank order, so positions here match what the user sees.
		List<File> siblings = selected.getParent().getChildren().stream().map(TreeItem::getValue)
				.map(LibraryNode::fileOf).filter(Objects::nonNull).filter(f -> !f.isDirectory()).collect(Collectors.toList());
		int index = siblings.indexOf(file);
		int count = siblings.size();
		if (index < 0) return;

		// before and after are the ranks just above and just below the target slot in display
		// order; a null means that end is open.
		Double before, after;
		switch (move) {
			// For siblings A(1.0), B(2.0), C(3.0), moving C up gives index 2, before = 1.0 and
			// after = 2.0, and applyReorderRank places C between A and B.
			case UP -> {
				if (index == 0) return;
				before = index >= 2 ? rankFor(siblings.get(index - 2)) : null;
				after = rankFor(siblings.get(index - 1));
			}
			// Moving down uses the next sibling as the upper bound and the one after it, if any,
			// as the lower bound.
			case DOWN -> {
				if (index >= count - 1) return;
				before = rankFor(siblings.get(index + 1));
				after = index + 2 < count ? rankFor(siblings.get(index + 2)) : null;
			}
			case TOP -> {
				if (index == 0) return;
				before = null;
				after = rankFor(siblings.get(0));
			}
			case BOTTOM -> {
				if (index == count - 1) return;
				before = rankFor(siblings.get(count - 1));
				after = null;
			}
			// The arrow switch statement is not exhaustive for definite assignment, so this
			// default must return for the compiler to accept before and after as set.
			default -> { return; }
		}
		applyReorderRank(file, before, after);
		// The new comparator reorders the rows; re-anchor the selection on the moved item.
		treeView.getSelectionModel().select(selected);
	}

	private void applyReorderRank(File file, Double before, Double after) {
		double newRank;
		// An open end steps one unit past the known neighbour, with the sign following the sort
		// direction. For example, moving to the top in ascending order next to a first rank of 4.0
		// gives 3.0, and moving to the bottom in descending order next to a last rank of 2.0 gives
		// 1.0.
		if (before != null && after != null) newRank = LibrarySort.rerankBetween(before, after);
		else if (before != null) newRank = sortAscending ? before + 1.0 : before - 1.0;
		else if (after != null) newRank = sortAscending ? after - 1.0 : after + 1.0;
		else newRank = 1.0;
		// Nothing is written when the file is not in the library, and the order then stays as it
		// was.
		assignRank(file, newRank);
		// Aggregated folder keys still hold the old rank, so every memo is dropped before the
		// comparator is rebuilt.
		invalidateRankCache();
        root().ifPresent(root -> root.setChildComparator(buildComparator()));
	}

	private java.util.Optional<LibraryTreeItem> root() {
		// Empty until a LibraryTreeItem root is installed, which lets callers skip comparator work
		// on an empty tree.
		return treeView.getRoot() instanceof LibraryTreeItem root
				? java.util.Optional.of(root) : java.util.Optional.empty();
	}

	/** Library identifier for a file, memoized. */
	private String identifierFor(File file) {
		if (file == null) return null;
		// computeIfAbsent does not store a null result, so a file whose identifier comes back null
		// is looked up again on each call.
		return identifierCache.computeIfAbsent(file.getPath(),
				path -> new FileWaveDataProvider(path).getIdentifier());
	}

	/**
	 * The library record for a file, or {@code null} if it isn't in the library or no library is
	 * loaded. Directories and unresolvable files are skipped.
	 */
	private WaveDetails detailsFor(File file) {
		if (file == null || file.isDirectory()) return null;
		// Before prepare, or before a library is loaded, every lookup yields null.
		AudioLibrary lib = library == null ? null : library.getLibrary();
		if (lib == null) return null;
		String id = identifierFor(file);
		return id == null ? null : lib.get(id);
	}

	private Double rankFor(File file) {
		if (file == null || file.isDirectory()) return null;
		String path = file.getPath();
		// A resolved path returns its memoized rank, or null when it was found to have none.
		if (rankResolved.contains(path)) return rankCache.get(path);
		WaveDetails details = detailsFor(file);
		Double rank = details == null ? null : details.getRank();
		// The path is marked resolved even when the rank is null, so files without a rank are not
		// fetched again during the same sort pass.
		rankResolved.add(path);
		if (rank != null) rankCache.put(path, rank);
		return rank;
	}

	/** Duration in seconds (frames ÷ sample rate), or {@code null} when not computed yet. */
	private Double durationFor(File file) {
		// Not memoized here; aggregateKey memoizes the result per node.
		WaveDetails details = detailsFor(file);
		if (details == null) return null;
		int rate = details.getSampleRate();
		int frames = details.getFrameCount();
		// 88,200 frames at 44,100 Hz gives 2.0 seconds; a rate or frame count of zero means the
		// file is not analysed yet, so the result is null.
		return rate > 0 && frames > 0 ? (double) frames / rate : null;
	}

	/**
	 * File modification time in epoch millis, or {@code null} when unknown. Read from
	 * the filesystem directly so it works for every file (not only library entries).
	 */
	private Double modifiedFor(File file) {
		if (file == null || file.isDirectory()) return null;
		// File.lastModified returns 0 for a missing file or on an I/O error, and that becomes
		// null.
		long modified = file.lastModified();
		return modified > 0 ? (double) modified : null;
	}

	private void assignRank(File file, double rank) {
		// Only library records can hold a rank; directories and files not in the library are
		// skipped without notice.
		if (file == null || file.isDirectory()) return;
		AudioLibrary lib = library == null ? null : library.getLibrary();
		if (lib == null) return;
		String id = identifierFor(file);
		if (id == null) return;
		WaveDetails details = lib.get(id);
		if (details == null) return;
		// The rank is written to the record, and the record is passed back to the library through
		// include.
		details.setRank(rank);
		lib.include(details);
		String path = file.getPath();
		// The rank memo is updated directly so the next rankFor returns it without a library
		// lookup; aggregated keys are not touched, so callers still invalidate them.
		rankCache.put(path, rank);
		rankResolved.add(path);
	}

	/** Drops memoized ranks and sort keys so the next ordering pass re-fetches fresh values. */
	private void invalidateRankCache() {
		// identifierCache is deliberately left untouched, because a path's identifier does not
		// depend on rank or analysis.
		rankCache.clear();
		rankResolved.clear();
		sortKeyCache.clear();
		sortKeyResolved.clear();
	}

	/**
	 * Opens a dialog prompting for a new name for the selected library sample, suggesting the current
	 * one. On confirmation the file is renamed and the tree is refreshed. If the sample is still
	 * referenced by one or more category filters or scene sources, the user is warned that those
	 * references will not be retargeted and may break.
	 */
	public void renameSelectedSample() {
		TreeItem<LibraryNode> selectedItem = treeView.getSelectionModel().getSelectedItem();
		if (selectedItem == null) return;
		File selected = LibraryNode.fileOf(selectedItem.getValue());
		// Only leaf files can be renamed; directories and nodes without a file stop here.
		if (selected == null || selected.isDirectory()) return;

		// An empty Optional means the dialog was cancelled.
		var requested = SampleRenameDialog.prompt("Rename", "Rename \"" + selected.getName() + "\" to:", selected.getName());
		if (requested.isEmpty()) return;

		// The warning is shown only when the scene still refers to the file, and declining it
		// leaves the file unchanged.
		if (isSampleReferenced(selected) && !confirm("\"" + selected.getName() + "\" is referenced by one or more"
				+ " category filters or sources on this scene. Renaming the file will not update those references,"
				+ " and the sample may no longer match them.\n\nRename anyway?")) {
			return;
		}

		var outcome = new SampleRenameOperation(selected).rename(requested.get());
		// Any status other than SUCCESS or UNCHANGED is a failure, and its message is shown as an
		// error.
		switch (outcome.status()) {
			case SUCCESS -> applyRenameToTree(selectedItem, outcome.renamedFile());
			case UNCHANGED -> { /* identical name requested; nothing to do */ }
			default -> displayError(outcome.message());
		}
	}

	/**
	 * Whether the given sample is referenced by one or more category filters or scene sources
	 * on the current scene. Used to warn the user that renaming the file will not retarget
	 * those references.
	 */
	private boolean isSampleReferenced(File sample) {
		if (scene == null || sample == null) return false;
		// The canonical path is tried first; if resolving it throws, the absolute path is checked
		// instead.
		try {
			return scene.checkResourceUsed(sample.getCanonicalPath());
		} catch (IOException e) {
			return scene.checkResourceUsed(sample.getAbsolutePath());
		}
	}

	/** Refreshes the tree after a rename so the sample now appears under its new name. */
	private void applyRenameToTree(TreeItem<LibraryNode> original, File renamed) {
		TreeItem<LibraryNode> parent = original.getParent();
		// With a LibraryTreeItem parent, only that folder is rebuilt, and its children are built
		// before selectInTree searches for the new name.
		if (parent instanceof LibraryTreeItem parentItem) {
			parentItem.reset();
			parentItem.getChildren(false);
			selectInTree(renamed);
		} else {
			// Otherwise the whole library tree is reset in the background, and the renamed file is
			// selected once that finishes.
			updateLibraryContents(() -> selectInTree(renamed));
		}
	}

	protected void selectAllTreeItems(TreeItem<LibraryNode> item, boolean selected) {
		if (item == null) return;
		// Only checkbox items change state, but the walk still descends through every other item.
		if (item instanceof CheckBoxTreeItem) {
			((CheckBoxTreeItem<LibraryNode>) item).setSelected(selected);
		}

		for (TreeItem<LibraryNode> child : item.getChildren()) {
			selectAllTreeItems(child, selected);
		}
	}

	protected void initDragAndDrop() {
		// Drags into the tree are accepted only once a library exists; dropped content goes to
		// dropToLibrary.
		copyOnDrag(treeView, () -> library != null);
		treeView.setOnDragDropped(this::dropToLibrary);
		// Let users drag library samples out to other applications.
		DragSupport.installAudioFileDragSource(
				treeView,
				this::resolveTreeDragPayload,
				() -> treeView.getSelectionModel() != null && treeView.getSelectionModel().getSelectedItems() != null
						&& treeView.getSelectionModel().getSelectedItems().size() > 1);
	}

	private DragSupport.AudioFilePayload resolveTreeDragPayload() {
		// Use the focused tree item, or the selected one.
		TreeItem<LibraryNode> item = DragSupport.focusedOrSelected(treeView);
		// The file of the focused item is preferred over the selected one; a node without a file
		// gives an empty payload.
		File file = item == null ? null : LibraryNode.fileOf(item.getValue());
		return file == null ? DragSupport.AudioFilePayload.EMPTY : DragSupport.AudioFilePayload.fromFile(file);
	}

	private void installSimilarColumnDragSources() {
		ListView<WaveDetailsNode>[] columns = new ListView[] {
				similarColumn1, similarColumn2, similarColumn3, similarColumn4, similarColumn5};

		for (ListView<WaveDetailsNode> column : columns) {
			// Columns missing from the layout are skipped.
			if (column == null) continue;
			// Every column shares one payload resolver based on the list's overall selection
			// rather than the column being dragged.
			DragSupport.installAudioFileDragSource(column, this::resolveSimilarColumnDragPayload, () -> false);
		}
	}

	private DragSupport.AudioFilePayload resolveSimilarColumnDragPayload() {
		WaveDetailsNode node = similarNoteList == null ? null : similarNoteList.getSelected();
		if (node == null) return DragSupport.AudioFilePayload.EMPTY;

		String path = node.getResourcePath();
		if (path == null || path.isBlank()) return DragSupport.AudioFilePayload.EMPTY;

		File file = new File(path);
		// Only an existing regular file is offered; a stale or directory path gives an empty
		// payload.
		return (file.exists() && !file.isDirectory())
				? DragSupport.AudioFilePayload.fromFile(file)
				: DragSupport.AudioFilePayload.EMPTY;
	}

	private void installPatternColumnDragSources() {
		// Without a render cache no pattern drag sources are installed, so setRenderCache must be
		// called before prepare.
		if (renderCache == null) return;
		ListView<GeneratedPattern>[] columns = new ListView[] {
				patternColumn1, patternColumn2, patternColumn3, patternColumn4};

		for (ListView<GeneratedPattern> column : columns) {
			if (column != null) installPatternColumnDragSource(column);
		}
	}

	/**
	 * Installs a drag source on a single pattern column, and a selection listener
	 * that kicks off a background render when a pattern becomes selected in this
	 * column.
	 */
	private void installPatternColumnDragSource(ListView<GeneratedPattern> column) {
		// Watch selection so we start rendering the pattern as soon as the user picks it.
		column.getSelectionModel().selectedItemProperty().addListener((obs, oldV, newV) -> {
			// Each selected pattern is recorded so invalidatePatternCache can later drop its
			// render, and then it is handed to the cache for background rendering.
			if (newV == null || renderCache == null) return;
			patternCacheKeys.add(newV);
			renderCache.noteSelected(newV, () -> renderForPatternDrag(newV));
		});

		DragSupport.installAudioFileDragSource(
				column, () -> resolvePatternColumnDragPayload(column),
				() -> resolvePatternColumnDisplayName(column),
				() -> false);
	}

	/** Derives the drag-preview label from the pattern without forcing a render. */
	private String resolvePatternColumnDisplayName(ListView<GeneratedPattern> column) {
		GeneratedPattern pattern = column == null ? null
				: column.getSelectionModel().getSelectedItem();
		// Uses only pattern metadata, so showing the label never waits for a render.
		return pattern == null ? null : displayName(pattern);
	}

	private DragSupport.AudioFilePayload resolvePatternColumnDragPayload(ListView<GeneratedPattern> column) {
		GeneratedPattern pattern = column == null ? null : column.getSelectionModel().getSelectedItem();
		if (pattern == null || renderCache == null) return DragSupport.AudioFilePayload.EMPTY;

		// Recorded even when the drag starts without a prior click, so this render is also
		// invalidated later.
		patternCacheKeys.add(pattern);

		// Route through the cache so a background render is triggered even when
		// the user starts the drag without first clicking. If the pattern has
		// already been rendered (or its file exists), return immediately.
		renderCache.noteSelected(pattern, () -> renderForPatternDrag(pattern));

		// Until the background render has produced an existing file, the drag carries an empty
		// payload.
		File rendered = renderCache.renderedForDrag(pattern);
		return (rendered != null && rendered.exists())
				? DragSupport.AudioFilePayload.fromFile(rendered)
				: DragSupport.AudioFilePayload.EMPTY;
	}

	/**
	 * For now we only return already-rendered audio files.
	 * If no file exists yet for a pattern, the cache-on-selection effort should already be running in the background.
	 */
	private static File renderForPatternDrag(GeneratedPattern pattern) {
		// The result is a file the pattern already owns on disk; null otherwise, in which case the
		// cache has nothing to hand out yet.
		if (pattern == null) return null;
		if (pattern.hasFile()) {
			File f = pattern.getFile();
			if (f != null && f.exists()) return f;
		}
		return null;
	}

	public void setRenderCache(RenderOnSelectionCache<Object> renderCache) {
		this.renderCache = renderCache;
	}

	/** Returns the render-on-selection cache, or null if it has not been set. */
	public RenderOnSelectionCache<Object> getRenderCache() {
		return renderCache;
	}

	protected void initSimilarity() {
		// Entries are labelled with the short form of their resource path, and entries without a
		// path get an empty label.
		similarNoteList = new HierarchicalMultiList<>(
				item -> {
					if (item != null && item.getResourcePath() != null) {
						return AudioLibraryUI.shortName(item.getResourcePath());
					} else {
						return "";
					}
				}, selected -> updateSimilarNote());
		// Children of a selected node are prepared before the next column shows them.
		similarNoteList.setSelectionPreprocessor(WaveDetailsNode::prepareChildren);
		similarNoteList.addList(similarColumn1, similarColumn1Progress);
		similarNoteList.addList(similarColumn2, similarColumn2Progress);
		similarNoteList.addList(similarColumn3, similarColumn3Progress);
		similarNoteList.addList(similarColumn4, similarColumn4Progress);
		// Registration order sets the column order in the linked list.
		similarNoteList.addList(similarColumn5, similarColumn5Progress);
		installSimilarColumnDragSources();

		ContextMenu contextMenu = new ContextMenu();
		// Selecting from the similarity list may clear search and scope filters so that the file
		// can be found in the tree.
		MenuItem selectItem = new MenuItem("Show in library");
		// The action does nothing when no similarity item is selected.
		selectItem.setOnAction(event -> {
			WaveDetailsNode selected = similarNoteList.getSelected();
			if (selected != null) selectInTree(selected.getResourcePath());
		});
		contextMenu.getItems().addAll(selectItem);
		similarNoteList.setContextMenu(contextMenu);

		// Double-clicking reveals the entry in the tree, the same as the menu item.
		similarNoteList.setDoubleClickHandler(item -> selectInTree(item.getResourcePath()));
		// Started only after every column, menu and handler is registered.
		similarNoteList.start();

		// Built last so it wraps the fully configured similarity list.
		midiExplorer = new MidiExplorerController(similarNoteList);
	}

	public MidiExplorerController getMidiExplorer() { return midiExplorer; }

	protected void initSearch() {
		if (searchField == null) return;

		// Each keystroke rebuilds the tree, because the library filter set in prepare reads this
		// field's text.
		searchField.setOnKeyTyped(event -> {
			updateNoteLists(true);
			updateSearchFilterButtonState();
		});

		if (addSearchFilterButton != null) {
			addSearchFilterButton.setDisable(true);
			addSearchFilterButton.setOnAction(event -> showSearchFilterMenu());
		}
	}

	private void updateSearchFilterButtonState() {
		if (addSearchFilterButton != null) {
			String text = searchField.getText();
			// Turning blank search text into a category filter makes no sense, so the button is
			// enabled only for non-blank text.
			addSearchFilterButton.setDisable(text == null || text.isBlank());
		}
	}

	protected void showSearchFilterMenu() {
		String searchText = searchField.getText();
		// Repeats the button's check in case the text was cleared after the button was enabled.
		if (searchText == null || searchText.isBlank()) return;

		searchFilterMenuManager.setContext(searchText);
		searchFilterMenuManager.show(addSearchFilterButton, Side.BOTTOM, 0, 0);
	}

	protected void initGeneration() {
		// The pattern controller fills this box with channel indexes; each selection change
		// re-evaluates the generate button.
		patternChannelSelection.setPromptText("Choose channel");
		patternChannelSelection.getSelectionModel().selectedItemProperty()
				.addListener((obs, old, selected) -> updateGenerateButton());

		// For example, a slider at 12.6 shows "Generate 12", the same count generate will request.
		generateCountSlider.valueProperty().addListener((obs, old, newVal) -> { generateButton.setText("Generate " + newVal.intValue()); });

		// A pattern can only be rendered against a channel, so generation stays locked until the user picks one.
		updateGenerateButton();

		// Shown only while a generation batch is running.
		generationProgressBar.setVisible(false);
		generationProgressBar.setTooltip(createTooltip("Generating patterns, this can take time"));

		// The toggle group makes random and similar generation mutually exclusive, with similar as
		// the default; either button may be absent.
		ToggleGroup generateChoiceGroup = new ToggleGroup();
		if (randomGenerateChoice != null) {
			randomGenerateChoice.setSelected(false);
			randomGenerateChoice.setToggleGroup(generateChoiceGroup);
		}

		if (similarGenerateChoice != null) {
			similarGenerateChoice.setSelected(true);
			similarGenerateChoice.setToggleGroup(generateChoiceGroup);
		}

		// Generating, removing or clearing changes the pattern set, so renders queued for earlier
		// patterns are invalidated first.
		generateButton.setOnAction(event ->  {
			invalidatePatternCache();
			generate();
		});

		removePatternButton.setOnAction(event -> {
			invalidatePatternCache();
			channelPatterns.removePattern();
		});

		clearPatternsButton.setOnAction(event -> {
			invalidatePatternCache();
			channelPatterns.deletePatterns();
		});
	}

	/**
	 * Enables pattern generation only while no job is running and a channel has been chosen.
	 * Re-run on selection changes and whenever the busy state flips.
	 */
	private void updateGenerateButton() {
		boolean channelChosen = patternChannelSelection.getValue() != null;
		// Disabled while busy or while no channel is chosen; the busy listener from prepare calls
		// this method again when the busy state flips.
		generateButton.setDisable(AppStatus.isBusy() || !channelChosen);
		generateButton.setTooltip(createTooltip(channelChosen
				? "Generate patterns for the chosen channel"
				: "Choose a channel to generate patterns for"));
	}

	private void invalidatePatternCache() {
		if (renderCache != null) {
			// Only patterns this controller pushed into the cache are invalidated; the key set is
			// emptied even when no cache is set.
			for (GeneratedPattern pattern : patternCacheKeys) {
				renderCache.invalidate(pattern);
			}
		}
		patternCacheKeys.clear();
	}

	public void prepare(AudioScene<?> scene, int playerCount,
						AssetInfoProvider assetProvider, CategoryController categories) {
		this.scene = scene;
		this.assetProvider = assetProvider;
		this.categories = categories;

		// Any library from an earlier scene is disposed before it is replaced.
		if (library != null) {
			library.dispose();
		}

		// The new library works at the scene's sample rate.
		library = new AudioLibraryUI(scene.getSampleRate());
		library.setProgressListener(this::updateProgress);
		// A path passes when it contains the search text, ignoring case, and is in the current
		// category scope. With no CategoryController every path that matches the search passes.
		library.setFilter(f -> {
			String search = searchField.getText();
			if (!search.isBlank() && !f.toLowerCase().contains(search.toLowerCase())) return false;
			return this.categories == null || this.categories.isInScope(f);
		});

		// Relies on initTree having created the scope group already.
		if (categories != null) {
			categories.setScopes(scopes);
		}

		// Each control is handed over before init(scene) so init can fill them from the scene.
		sceneSettings = new SceneSettingsController();
		sceneSettings.setBpm(bpm);
		sceneSettings.setNoteSelection(noteSelection);
		sceneSettings.setScaleSelection(scaleSelection);
		sceneSettings.setChordProgressionDurationSelection(chordProgressionDurationSelection);
		sceneSettings.setChordChangeDurationSelection(chordChangeDurationSelection);
		sceneSettings.setScaleTraversalDepthSelection(scaleTraversalDepthSelection);
		sceneSettings.init(scene);

		// All controls are wired before initialize and start, which set up the columns and bind
		// them to the scene's players.
		channelPatterns = new ChannelPatternController();
		channelPatterns.setPatternPane(patternPane);
		channelPatterns.setPatternColumn1(patternColumn1);
		channelPatterns.setPatternColumn2(patternColumn2);
		channelPatterns.setPatternColumn3(patternColumn3);
		channelPatterns.setPatternColumn4(patternColumn4);
		channelPatterns.setChannelSelection(patternChannelSelection);
		channelPatterns.setDurationField(durationField);
		channelPatterns.setPatternCountSelection(patternCountSelection);
		channelPatterns.setLayerCountSelection(layerCountSelection);
		channelPatterns.setMinLayerScaleSelection(minLayerScaleSelection);
		channelPatterns.setScaleTraversalDepthLabel(patternScaleTraversalDepthLabel);
		channelPatterns.setScaleTraversalDepthSelection(patternScaleTraversalDepthSelection);
		channelPatterns.setChordTraversalChoice(chordTraversalChoice);
		channelPatterns.setSequenceTraversalChoice(sequenceTraversalChoice);
		channelPatterns.setMelodicBox(patternMelodicBox);
		channelPatterns.setEfxBox(efxBox);
		channelPatterns.setReverbBox(reverbBox);
		channelPatterns.setAutomationVariationSlider(automationVariationSlider);
		channelPatterns.setRandomGenerateChoice(randomGenerateChoice);
		channelPatterns.setSimilarGenerateChoice(similarGenerateChoice);
		channelPatterns.initialize();
		channelPatterns.start(scene, playerCount);
		// Needs channelPatterns in place and a render cache already set.
		installPatternColumnDragSources();
		getGeneratedOutput();
		// The library may not have a root yet at this point, in which case updateLibrary only
		// refreshes the pattern controller.
		updateLibrary();
		updateCategories();
		updateChannels();
		channelPatterns.updateChannelSelection();

		// The listener reads the library field when it fires, so a single registration keeps
		// working after a later prepare replaces the library.
		if (!busyListenerAdded) AppStatus.addBusyListener(() -> {
			selectAllButton.setDisable(AppStatus.isBusy());
			selectNoneButton.setDisable(AppStatus.isBusy());
			chooseLibraryButton.setDisable(AppStatus.isBusy());
			generateCountSlider.setDisable(AppStatus.isBusy());
			updateGenerateButton();
			removePatternButton.setDisable(AppStatus.isBusy());
			clearPatternsButton.setDisable(AppStatus.isBusy());

			// Library analysis is paused while the application is busy and resumes when it is
			// idle.
			if (AppStatus.isBusy()) {
				library.pause();
			} else {
				library.resume();
			}

			updateProgressBar();
		});
		busyListenerAdded = true;
	}

	public void start() {
		// Requires prepare to have created sceneSettings.
		sceneSettings.update();
		updateSources();
		// updateDiskSpace is passed to schedule with an interval argument of 60.
		schedule(this::updateDiskSpace, 60);
	}

	public SceneSettingsController getSceneSettings() { return sceneSettings; }

	public void setSceneChangeHandler(AudioSceneChangeHandler changeHandler) {
		channelPatterns.setSceneChangeHandler(changeHandler);
	}

	public void updateSources() {
		if (library == null) return;

		// library::getSynthesizer binds the library instance current at this call, so this must
		// run again whenever the library is replaced; submitLibraryUpdate does that.
		scene.getPatternManager().getAllSources().forEach(source -> {
			if (source instanceof NoteAudioSourceBase) {
				NoteAudioSourceBase ts = (NoteAudioSourceBase) source;
				ts.setSynthesizerFactory(library::getSynthesizer);
				// capturedPitch reads the library field on each call, so pitch lookups always use
				// the current library.
				ts.setPitchSource(this::capturedPitch);
			}
		});
	}

	private KeyPosition<?> capturedPitch(FileWaveDataProvider p) {
		if (library == null || library.getGroupLibrary() == null) return null;
		// Pitches are keyed by File, so the provider's resource path is wrapped before the lookup.
		return library.getGroupLibrary().capturedPitches().get(new File(p.getResourcePath()));
	}

	public AudioLibrary setupLibrary(String library, DoubleConsumer progress) {
		// A null argument falls back to the default library root.
		File f = library == null ?
				LibraryDestination.getDefaultLibraryRoot().toFile() :
				new File(library);

		// Runs on the calling thread, unlike setLibraryRoot, which queues the load as a background
		// update.
		loadLibrary(f, progress);
		updateLibrary();

		return this.library.getLibrary();
	}

	public void loadImports() {
		if (library == null) return;
		// Runs as a library update, so the scene, sources and tree are refreshed afterwards.
		submitLibraryUpdate(() -> loadImports(library));
	}

	protected void loadImports(AudioLibraryUI library) {
		// Callers must pass a prepared library instance.
		if ( library == null ) throw new IllegalArgumentException();

		try {
			File imports = new File(SystemUtils.getSharedDestination(IMPORTS));
			// A missing imports folder simply means there is nothing to import.
			if (!imports.exists()) return;

			// If the imports directory cannot be read, a warning is logged and the method returns.
			if (!imports.canRead()) {
				warn("Cannot read imports directory " + imports);
				return;
			}

			// listFiles returns null on an I/O error.
			File files[] = imports.listFiles();
			if (files == null) return;

			boolean anyImported = false;
			// Each source file is deleted only when that file was imported; files that failed to
			// import are kept.
			for (File file : files) {
				// Files are imported one at a time so that a failure does not block the rest; a
				// file is deleted only when its import produced results.
				if (!library.importFiles(List.of(file)).isEmpty()) {
					anyImported = true;
					file.delete();
				}
			}
			if (anyImported) {
				// The tree root is rebuilt only when something was added.
				library.getRoot().reset();
			}
		} catch (Exception e) {
			// Failures are printed and swallowed so that a library load is never aborted by the
			// imports step.
			e.printStackTrace();
		}
	}

	public void setLibraryRoot(File root) {
		log("Setting library root to " + root);
		submitLibraryUpdate(() -> loadLibrary(root, null));
	}

	protected void submitLibraryUpdate(Runnable prepare) {
		submitLibraryUpdate(prepare, null);
	}

	protected void submitLibraryUpdate(Runnable prepare, Runnable onCompleted) {
		log("Submitting library update");
		// Sequence: mark busy, which pauses analysis through the busy listener, run the
		// preparation step, push the library into the scene, save the scene, rebind source
		// synthesizers, then refresh the library view.
		submit(() -> {
			AppStatus.setBusy(true);
			try {
				if (prepare != null) prepare.run();
				scene.setLibrary(library.getLibrary());
				sceneSettings.saveScene();
				updateSources();
				library.refresh();
			} catch (Exception e) {
				warn("Library update did not complete", e);
			} finally {
				// Busy is cleared even on failure, and the tree rebuild plus onCompleted then run
				// on the FX thread, also after a failed update.
				AppStatus.setBusy(false);
				Platform.runLater(() -> {
					updateNoteLists(true);
					if (onCompleted != null) {
						onCompleted.run();
					}
				});
			}
		});
	}

	public void addToLibrary(AudioModelOutput output) {
		addToLibrary(getLibrary().soundDataForOutput(output));
	}

	public void addToLibrary(SoundData sound) {
		submitImmediate("add-to-library", () -> {
			String name = retrieveSampleName();
			// A cancelled dialog or a blank name imports nothing.
			if (name != null && !name.isBlank()) {
				getLibrary().importSound(name, sound);
				updateLibraryContents();
			}
		});
	}

	public void addToLibrary(Supplier<WaveData> source) {
		submitImmediate("add-to-library", () -> {
			String name = retrieveSampleName();
			if (name != null && !name.isBlank()) {
				// The supplier runs only after a name is accepted, so no audio is produced when
				// the user cancels.
				WaveData data = source.get();
				getLibrary().add(name, data);
				updateLibraryContents();
			}
		});
	}

	protected String retrieveSampleName() {
		return retrieveSampleName(null);
	}

	/**
	 * Prompts the user for a sample name.
	 *
	 * @param suggested   optional starting value, pre-filled, or {@code null}
	 * @return the accepted name, or {@code null} when there is no library root or the user cancels
	 */
	protected String retrieveSampleName(String suggested) {
		// Saving needs a library root on disk; without one an error is shown instead of the
		// dialog.
		if (getLibrary().getRoot() == null) {
			displayError("Please choose a library location before saving samples");
			return null;
		}

		return SampleRenameDialog.prompt("Save sample", "Sample name", suggested).orElse(null);
	}

	public AudioLibraryUI getLibrary() { return library; }

	private File resolveSelection(LibraryNode node) {
		if (node instanceof LibraryNode.FileNode fileNode) return fileNode.file();
		// A group maps to its first layer file that the library can resolve, and to null if none
		// can be resolved.
		if (node instanceof LibraryNode.GroupNode groupNode) return firstLayerFile(groupNode.group());
		return null;
	}

	private File firstLayerFile(Audio.AudioLayerGroup group) {
		// Layers are tried in list order, so the first resolvable layer represents the group.
		for (Audio.AudioLayer layer : group.getLayersList()) {
			File file = resolveLayerFile(LibraryNode.audioRef(layer));
			if (file != null) return file;
		}
		return null;
	}

	private File resolveLayerFile(String audioRef) {
		// Resolution needs a library; before prepare every layer is unresolvable.
		return getLibrary() == null ? null : getLibrary().resolveMember(audioRef);
	}

	public File getSelectedFile() {
		TreeItem<LibraryNode> selected = treeView.getSelectionModel().getSelectedItem();
		if (selected == null) return null;
		File file = LibraryNode.fileOf(selected.getValue());
		// Directories are treated as no selection, which disables rename and reorder.
		return file == null || file.isDirectory() ? null : file;
	}

	public List<GeneratedPattern> getAllPatterns() {
		// The pattern list's root is itself a GeneratedPattern, and its children are the patterns
		// listed.
		return ((GeneratedPattern) getChannelPatterns().getPatternList().getRoot()).children().toList();
	}

	public ChannelPatternController getChannelPatterns() { return channelPatterns; }

	public void updateLibraryContents() {
		if (library != null) {
			// Resets the root in the background; submitLibraryUpdate then pushes the library to
			// the scene and rebuilds the tree.
			submitLibraryUpdate(() -> library.getRoot().reset());
		}
	}

	public void updateLibraryContents(Runnable onCompleted) {
		if (library != null) {
			submitLibraryUpdate(() -> library.getRoot().reset(), onCompleted);
		}
	}

	private class TreeScopes extends LibraryScopeGroup {
		TreeScopes() {
			super(allNotesButton, categoryNotesButton, sourceNotesButton, uncategorizedNotesButton);
		}

		/**
		 * Changing the scope rebuilds the tree, because the library filter consults the category
		 * scope.
		 */
		@Override
		protected void refresh() { updateLibrary(); }
	}

	public void updateLibrary() {
		// Requires prepare to have set library; with no root yet, only the pattern controller is
		// refreshed.
		if (library.getRoot() != null) {
			library.getRoot().refresh();
			treeView.setRoot(library.getRoot());
			// The tree is expanded when search text is present so matches inside folders are
			// visible.
			expand(treeView.getRoot(), !searchField.getText().isBlank());
			// The new root needs the comparator reinstalled and its memoized keys cleared.
			applySort();
		}

		channelPatterns.setLibrary(library);
		channelPatterns.refreshPatterns();
	}

	public void updateCategories() {
		if (treeViewMenuManager != null) {
			treeViewMenuManager.refreshCategories();
		}
		if (searchFilterMenuManager != null) {
			searchFilterMenuManager.refreshCategories();
		}
	}

	public void updateChannels() {
		if (categories != null) categories.updateChannels();
	}

	/**
	 * Hooks for subclasses: this controller has a single list, index 0, and revealing any other
	 * list only logs a warning.
	 */
	protected int getCurrentList() { return 0; }
	protected void revealNoteList(int index) { warn("Trying to reveal note list " + index); }

	public void updateNoteLists(boolean includeLibrary) {
		// With false this does nothing here; only the library tree is refreshed.
		if (includeLibrary) updateLibrary();
	}

	public void updateSimilarNote() {
		WaveDetailsNode details = similarNoteList.getSelected();
		if (details == null) return;
		// Mirrors a similarity pick into the library's selection.
		getLibrary().select(details.getResourcePath());
	}

	public void updateSimilar(String key) {
		if (key == null) return;

		// The similarity node is built off the FX thread, and the columns are updated on the FX
		// thread once it is ready.
		submitImmediate("similarities", () -> {
			WaveDetailsNode details = new WaveDetailsNode(getLibrary().getLibrary(), key);
			Platform.runLater(() -> {
				similarNoteList.setRoot(details);
				similarNoteList.refresh();
			});
		});
	}

	protected synchronized void updateProgress(double progress) {
		// The passed value is not read; each call queues a task that waits two seconds and then
		// redraws the bar from the library's own progress, so updates arrive at about 0.5 Hz.
		submitImmediate("library-update-progress", () -> {
			try {
				Thread.sleep(2000); // Support updates at 0.5Hz
				Platform.runLater(this::updateProgressBar);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
	}

	protected void updateProgressBar() {
		int queueSize = library.getLibrary().getPendingJobs();
		double progress = library.getLibrary().getProgress();
		// Below 0.1 the bar is indeterminate; for example 0.05 shows an animated bar and 0.5 shows
		// half full.
		progressBar.setProgress(progress < 0.1 ? -1.0 : progress);
		// Hidden once analysis completes or while analysis is paused.
		progressBar.setVisible(progress < 1.0 && !library.isPaused());

		LibraryAnalysisStatus analysisStatus = library.getAnalysisStatus();
		String status = analysisStatus.describe();
		String explanation = analysisStatus.getExplanation();

		if (libraryAnalysisLabel != null) {
			libraryAnalysisLabel.setText(status == null ? "" : status);
			// A null status hides the label instead of showing empty text.
			libraryAnalysisLabel.setVisible(status != null);

			if (libraryAnalysisLabel.getTooltip() != null) {
				libraryAnalysisLabel.getTooltip().setText(explanation);
			}
		}

		if (progressTooltip != null) {
			// For example, 12 pending jobs gives the explanation followed by "(12 files
			// remaining)"; one or none shows the explanation alone.
			if (queueSize <= 1) {
				progressTooltip.setText(explanation);
			} else {
				progressTooltip.setText(explanation + " (" + queueSize + " files remaining)");
			}
		}

		if (libraryProgressIndicator != null) {
			// The indicator stays indeterminate below 0.35 and shows the real value from there on.
			if (progress < 0.35) {
				libraryProgressIndicator.setProgress(-1.0);
			} else {
				libraryProgressIndicator.setProgress(progress);
			}

			libraryProgressIndicator.setVisible(progress < 1.0);
		}

		// Once analysis is complete, check once for features left by other models
		if (progress >= 1.0 && !otherModelFeaturesChecked && library != null) {
			otherModelFeaturesChecked = true;

			submitImmediate("other-model-features", () -> {
				library.refreshOtherModelFeatures();
				Platform.runLater(this::updateMigrationIndicator);
			});
		}

		// Re-evaluated on every update as well as after the background check.
		updateMigrationIndicator();
	}

	private LibraryCleanupSummary cleanupSummary() {
		// Without a library, the summary is built from nulls.
		if (library == null) return LibraryCleanupSummary.of(null, null);
		return LibraryCleanupSummary.of(library.getMigrationResult(), library.getOtherModelFeatures());
	}

	private void updateMigrationIndicator() {
		if (migrationIndicator == null) return;

		boolean hasData = cleanupSummary().hasData();
		migrationIndicator.setVisible(hasData);
		// Unmanaged when hidden, so the indicator takes no layout space.
		migrationIndicator.setManaged(hasData);
	}

	private void showMigrationDialog() {
		LibraryCleanupSummary summary = cleanupSummary();
		// Nothing to clean up means no dialog.
		if (!summary.hasData()) return;

		Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
		alert.setTitle("Free Up Library Space");
		alert.setHeaderText(null);
		alert.setContentText(summary.message());

		ButtonType deleteButton = new ButtonType("Delete");
		ButtonType keepButton = new ButtonType("Keep For Now");
		// Keep is listed first; only an explicit Delete deletes anything, and closing the dialog
		// keeps everything.
		alert.getButtonTypes().setAll(keepButton, deleteButton);

		Optional<ButtonType> response = alert.showAndWait();
		if (response.isPresent() && response.get() == deleteButton) {
			// Deletion runs in the background, after which the cleanup state is cleared and the
			// indicator hidden on the FX thread.
			submitImmediate("library-cleanup", () -> {
				summary.delete();
				library.clearCleanupState();
				Platform.runLater(this::updateMigrationIndicator);
			});
		}
	}

	public void updateDiskSpace() {
		// Measures the volume that holds the generated output folder.
		File dest = getGeneratedOutput();

		dest.getTotalSpace();

		dest.getFreeSpace();

		long totalSpace = dest.getTotalSpace();
		long freeSpace = dest.getFreeSpace();
		long usedSpace = totalSpace - freeSpace;

		// For a 500 GB volume with 125 GB free, 375 / 500 = 0.75 gives "75.00% used" and a bar
		// three quarters full.
		double percentUsed = (double) usedSpace / totalSpace;
		diskSpaceLabel.setText(String.format("%.2f%%", percentUsed * 100) + " used (" + formatBytes(freeSpace) + " free)");

		diskSpaceBar.setProgress(percentUsed);
	}

	protected void chooseLibrary() {
		DirectoryChooser chooser = new DirectoryChooser();
		chooser.setTitle("Choose Library Directory");

		// A cancelled chooser returns null, and the root is left unchanged.
		File selected = chooser.showDialog(null);
		if (selected != null)  setLibraryRoot(selected);
	}

	public void dropToLibrary(DragEvent event) {
		// In category or source scope, dropped files are attached to the selected filter;
		// otherwise they become plain library imports.
		if (categoryNotesButton.isSelected() || sourceNotesButton.isSelected()) {
			dropToFilter(event);
		} else {
			drop(event, null);
		}
	}

	public void dropToFilter(DragEvent event) {
		// The selected filter wins; otherwise the first TreeNoteSource of the selected choice is
		// used.
		TreeNoteSource filter = categories.getSelectedFilter();
		if (filter == null) {
			NoteAudioChoice choice = categories.getSelectedChoice();
			if (choice != null) {
				filter = (TreeNoteSource) choice.getSources().stream()
						.filter(s -> (s instanceof TreeNoteSource))
						.findFirst().orElse(null);
			}
		}

		// Only the source's first filter receives the files; with no source the drop becomes a
		// plain import.
		drop(event, filter == null ? null : (FileWaveDataProviderFilter) filter.getFilters().get(0));
	}

	protected void drop(DragEvent event, FileWaveDataProviderFilter filterTarget) {
		if (library == null) return;

		// Read on the FX thread before the background task, for use in the completion callback.
		final int listIndex = getCurrentList();
		List<File> files = event.getDragboard().hasFiles()
				? event.getDragboard().getFiles() : Collections.emptyList();

		// A drag that carries a display name is imported under a name the user
		// chooses, starting from that display name.
		String displayName = DragSupport.resolveDisplayName(event.getDragboard());
		// Only plain imports that carry a display name go through the naming dialog, and only the
		// first dragged file is imported under the chosen name.
		if (displayName != null && !files.isEmpty() && filterTarget == null) {
			String chosen = retrieveSampleName(displayName);
			// A cancelled dialog rejects the drop right away, without starting an import.
			if (chosen == null) {
				// User cancelled; reject the drop so the source treats it as unchanged.
				event.setDropCompleted(false);
				event.consume();
				return;
			}

			importWithName(event, files.get(0), chosen);
			return;
		}

		submit(() -> {
			try {
				final List<File> results;

				// A drag without files completes as a failed drop.
				if (!files.isEmpty()) {
					results = library.importFiles(filterTarget, files);
					library.save();
				} else {
					results = Collections.emptyList();
				}

				if (!results.isEmpty()) {
					// A plain import selects the first new file once the tree is rebuilt; a
					// filtered import reveals the note list instead.
					updateLibraryContents(() -> {
						if (filterTarget == null) {
							selectInTree(results.get(0));
						} else {
							revealNoteList(listIndex);
						}
					});
				}

				Platform.runLater(() -> {
					// The drop counts as complete only when at least one file was imported.
					event.setDropCompleted(!results.isEmpty());
					event.consume();
				});
			} catch (Exception e) {
				e.printStackTrace();
				Platform.runLater(() -> {
					event.setDropCompleted(false);
					event.consume();
					displayError("Could not import the dropped files.\n" + e.getMessage());
				});
			}
		});
	}

	/**
	 * Imports a single dragged audio file under a user-chosen name rather than its
	 * on-disk name.
	 */
	private void importWithName(DragEvent event, File source, String chosenName) {
		submit(() -> {
			try {
				// The naming function ignores the path and returns the chosen name for the file.
				List<File> results = library.importFiles(List.of(source), path -> chosenName);
				library.save();

				if (results != null && !results.isEmpty()) {
					updateLibraryContents(() -> selectInTree(results.get(0)));
				}

				Platform.runLater(() -> {
					event.setDropCompleted(results != null && !results.isEmpty());
					event.consume();
				});
			} catch (Exception e) {
				e.printStackTrace();
				Platform.runLater(() -> {
					event.setDropCompleted(false);
					event.consume();
					displayError("Could not import the dropped file.\n" + e.getMessage());
				});
			}
		});
	}

	public boolean selectInTree(String resourcePath) {
		return selectInTree(new File(resourcePath));
	}

	protected boolean selectInTree(File f) {
		TreeItem<LibraryNode> root = treeView.getRoot();

		TreeItem<LibraryNode> match = findFile(root, f);
		// A miss may be caused by the search or scope filters, so they are cleared and the search
		// repeated once.
		if (match == null && clearFiltersForReveal()) {
			// Clearing the filters installs a new root, so the root is read again before the
			// second search.
			root = treeView.getRoot();
			match = findFile(root, f);
		}

		if (match == null) return false;

		treeView.getSelectionModel().select(match);
		int row = treeView.getRow(match);
		// getRow returns a negative value for an item that is not shown, for example inside a
		// collapsed folder, and then no scroll happens.
		if (row >= 0) treeView.scrollTo(row);
		return true;
	}

	/**
	 * Clears the search field and resets the note-scope filter to "All Notes" so a
	 * file inside the library can be located.
	 *
	 * @return {@code true} if any filter was actually cleared (and so the tree was rebuilt).
	 */
	protected boolean clearFiltersForReveal() {
		boolean cleared = false;
		if (searchField != null && !searchField.getText().isEmpty()) {
			searchField.clear();
			cleared = true;
		}

		if (allNotesButton != null && !allNotesButton.isSelected()) {
			allNotesButton.setSelected(true);
			cleared = true;
		}

		if (cleared) {
			// The rebuild installs a new tree root, which the caller must read again.
			updateNoteLists(true);
		}
		return cleared;
	}

	private TreeItem<LibraryNode> findFile(TreeItem<LibraryNode> item, File target) {
		if (item == null) return null;

		File file = LibraryNode.fileOf(item.getValue());
		// Depth-first, parent before children: the first item whose file matches wins.
		if (file != null && match(file, target)) return item;

		for (TreeItem<LibraryNode> child : item.getChildren()) {
			TreeItem<LibraryNode> result = findFile(child, target);
			if (result != null) return result;
		}

		return null;
	}

	public void generate() {
		// The count is the slider's integer part, and the duration comes from the first selected
		// pattern layer, so at least one layer must be selected.
		int count = generateCountSlider.valueProperty().getValue().intValue();
		double duration = channelPatterns.getSelectedPatternLayers().get(0).getDuration();
		int channel = patternChannelSelection.getValue();

		// Opt-in creative path: generation goes through the creative generator instead.
		if (mlCreativeBox != null && mlCreativeBox.isSelected()) {
			generateMl(channel, duration, count);
			return;
		}

		generationProgressBar.setProgress(-1);
		generationProgressBar.setVisible(true);
		// Counts finished patterns for this batch only; for example, after the third of eight the
		// bar shows 0.375.
		AtomicInteger completed = new AtomicInteger(0);
		// Each pattern is written to a new .wav file named with a generated key inside the
		// generated output folder, and the completion callback hides the bar and refreshes disk
		// usage.
		channelPatterns.generate(similarGenerateChoice.isSelected(),
				channel, count, duration,  () -> getGeneratedOutput() + "/" + KeyUtils.generateKey() + ".wav",
				pattern -> Platform.runLater(() -> {
					double progress = (double) completed.incrementAndGet() / count;
					generationProgressBar.setProgress(progress);
					generationProgressBar.setVisible(progress < 1.0);
				}),
				() -> Platform.runLater(() -> {
					generationProgressBar.setProgress(1.0);
					generationProgressBar.setVisible(false);
					updateDiskSpace();
				}));
	}

	/**
	 * Generates patterns for the channel through the {@link SkyTntAccompanimentGenerator}.
	 *
	 * <p>The model weights are first confirmed through
	 * {@link AudioModelController#confirmSkyTntDownload}; only once they are ready is the
	 * generator obtained and generation started. An error is reported when no model
	 * controller is set, when the channel's role is not recognized, or when the generator
	 * cannot be created.</p>
	 */
	private void generateMl(int channel, double duration, int count) {
		// These checks stop the batch before any model download is started.
		if (modelController == null) {
			displayError("Creative generation is unavailable: no model controller is configured.");
			return;
		}

		// The channel's role comes from the scene's channel names; a null role means the channel
		// matches none of the canonical roles.
		String role = ChannelTrackMapping.roleForChannel(scene.getChannelNames(), channel);
		if (role == null) {
			displayError("Creative generation does not recognize the selected channel's role"
					+ "\n(expected one of " + ChannelTrackMapping.CANONICAL_ROLES + ").");
			return;
		}

		AtomicInteger completed = new AtomicInteger(0);
		// The weights are confirmed first, reporting to the generation bar; the callback runs only
		// once the weights path is available.
		modelController.confirmSkyTntDownload(progress -> updateProgress(generationProgressBar, progress),
				weightsPath -> {
					// The weights are available at this point.
					SkyTntAccompanimentGenerator generator;
					try {
						generator = modelController.getAccompanimentGenerator(weightsPath);
					} catch (Exception e) {
						// If the generator cannot be built, the error is recorded, busy is
						// cleared, the bar is set to complete, and the message is shown on the FX
						// thread.
						recordError(e);
						AppStatus.setBusy(false);
						updateProgress(generationProgressBar, 1.0);
						Platform.runLater(() -> displayError("Creative generation is unavailable."
								+ "\n" + e.getMessage()));
						return;
					}

					// Show indeterminate generation progress from here on.
					updateProgress(generationProgressBar, -1);
					// Uses the same naming and per-pattern progress scheme as the regular path.
					channelPatterns.generateMl(generator, role, channel, count, duration,
							() -> getGeneratedOutput() + "/" + KeyUtils.generateKey() + ".wav",
							pattern -> Platform.runLater(() -> {
								double progress = (double) completed.incrementAndGet() / count;
								generationProgressBar.setProgress(progress);
								generationProgressBar.setVisible(progress < 1.0);
							}),
							() -> Platform.runLater(() -> {
								generationProgressBar.setProgress(1.0);
								generationProgressBar.setVisible(false);
								updateDiskSpace();
							}));
				});
	}

	protected void loadLibrary(File root, DoubleConsumer progress) {
		// Each load may bring features from other models, so the one-time check is armed again.
		otherModelFeaturesChecked = false;
		// The asset provider and root must be set before load reads the library.
		library.setAssetProvider(assetProvider);
		library.setRoot(root);
		library.getLibrary().setErrorListener(this::recordError);
		library.load();
		// Imports are folded in after the load so they land in the loaded library.
		loadImports(library);
	}

	protected String channel(List<Integer> channels) {
		// For example, [2] with three channel names returns the third name; an empty list, a
		// negative index or [5] returns an empty string.
		if (channels == null || channels.isEmpty()) return "";
		if (channels.get(0) < 0) return "";
		if (scene.getChannelNames().size() <= channels.get(0)) return "";

		return scene.getChannelNames().get(channels.get(0));
	}

	protected void createCategorizationMenus() {
		List<CategoryFilterMenuManager.FilterOption<File>> options = java.util.List.of(
				new CategoryFilterMenuManager.FilterOption<>("Equals",
						f -> f.isDirectory() ? f.getName() + "/*" : f.getName(),
						(f, c) -> { categories.addTreeSource(c, createEqualsFilter(f)); updateLibrary(); },
						f -> addToNewCategory(createEqualsFilter(f))),
				new CategoryFilterMenuManager.FilterOption<>("Starts with",
						f -> (f.isDirectory() ? f.getName() : prefixForFile(f)) + "*",
						(f, c) -> { categories.addTreeSource(c, createStartsWithFilter(f)); updateLibrary(); },
						f -> addToNewCategory(createStartsWithFilter(f))),
				new CategoryFilterMenuManager.FilterOption<>("Ends with",
						f -> "*" + (f.isDirectory() ? f.getName() : suffixForFile(f)),
						(f, c) -> { categories.addTreeSource(c, createEndsWithFilter(f)); updateLibrary(); },
						f -> addToNewCategory(createEndsWithFilter(f))));

		// Choices are read from the scene through a supplier, so category changes show up whenever
		// the menu refreshes.
		treeViewMenuManager = new CategoryFilterMenuManager<>(
				() -> scene.getPatternManager().getChoices(), options);

		// The search menu offers a single "Add results to" option whose filter matches names
		// containing the search text.
		searchFilterMenuManager = new CategoryFilterMenuManager<>(
				() -> scene.getPatternManager().getChoices(),
				"Add results to",
				(searchText, category) -> { categories.addTreeSource(category, createContainsFilter(searchText)); updateLibrary(); },
				searchText -> addToNewCategory(createContainsFilter(searchText)));
	}

	private FileWaveDataProviderFilter createEqualsFilter(File f) {
		if (f.isDirectory()) {
			// Folders match on their path relative to the library root, and files match on their
			// name alone.
			return new FileWaveDataProviderFilter(FileWaveDataProviderFilter.FilterOn.PATH,
					FileWaveDataProviderFilter.FilterType.EQUALS,
					scene.getLibrary().getRoot().getRelativePath(f.getPath()));
		} else {
			return new FileWaveDataProviderFilter(FileWaveDataProviderFilter.FilterOn.NAME,
					FileWaveDataProviderFilter.FilterType.EQUALS, f.getName());
		}
	}

	private FileWaveDataProviderFilter createStartsWithFilter(File f) {
		if (f.isDirectory()) {
			// A folder filter matches every path that begins with the folder's relative path.
			return new FileWaveDataProviderFilter(FileWaveDataProviderFilter.FilterOn.PATH,
					FileWaveDataProviderFilter.FilterType.STARTS_WITH,
					scene.getLibrary().getRoot().getRelativePath(f.getPath()));
		} else {
			return new FileWaveDataProviderFilter(FileWaveDataProviderFilter.FilterOn.NAME,
					FileWaveDataProviderFilter.FilterType.STARTS_WITH, prefixForFile(f));
		}
	}

	private FileWaveDataProviderFilter createEndsWithFilter(File f) {
		if (f.isDirectory()) {
			// Ending filters for folders compare the path with the folder's bare name rather than
			// its relative path.
			return new FileWaveDataProviderFilter(FileWaveDataProviderFilter.FilterOn.PATH,
					FileWaveDataProviderFilter.FilterType.ENDS_WITH, f.getName());
		} else {
			return new FileWaveDataProviderFilter(FileWaveDataProviderFilter.FilterOn.NAME,
					FileWaveDataProviderFilter.FilterType.ENDS_WITH, suffixForFile(f));
		}
	}

	private FileWaveDataProviderFilter createContainsFilter(String searchText) {
		// Matches file names containing the text, ignoring case.
		return new FileWaveDataProviderFilter(FileWaveDataProviderFilter.FilterOn.NAME,
				FileWaveDataProviderFilter.FilterType.CONTAINS_IGNORE_CASE, searchText);
	}

	private void addToNewCategory(FileWaveDataProviderFilter filter) {
		categories.addCategoryWithFilter(filter);
		// The new category is revealed before the tree and category menus are rebuilt to include
		// it.
		if (revealOrganizeTab != null) revealOrganizeTab.run();
		updateLibrary();
		updateCategories();
	}

	public IntConsumer getChannelSelectionListener() { return channelSelectionListener; }
	public void setChannelSelectionListener(IntConsumer channelSelectionListener) {
		this.channelSelectionListener = channelSelectionListener;
	}

	public void setRevealOrganizeTab(Runnable revealOrganizeTab) {
		this.revealOrganizeTab = revealOrganizeTab;
	}

	/** @see #prototypesOverlay */
	public VBox getPrototypesOverlay() { return prototypesOverlay; }
	public void setPrototypesOverlay(VBox prototypesOverlay) {
		this.prototypesOverlay = prototypesOverlay;
	}

	/** @see #prototypesGrid */
	public GridPane getPrototypesGrid() { return prototypesGrid; }
	public void setPrototypesGrid(GridPane prototypesGrid) {
		this.prototypesGrid = prototypesGrid;
	}

	/** @see #prototypesProgress */
	public ProgressIndicator getPrototypesProgress() { return prototypesProgress; }
	public void setPrototypesProgress(ProgressIndicator prototypesProgress) {
		this.prototypesProgress = prototypesProgress;
	}

	/** Set the prototypes status label for progress messages. */
	public void setPrototypesStatusLabel(Label prototypesStatusLabel) {
		this.prototypesStatusLabel = prototypesStatusLabel;
	}

	/**
	 * Resolve a prototype index into a list of {@link AudioPrototype} records
	 * with display names and file paths. Skips any prototype files that no longer
	 * exist in the library.
	 */
	private List<AudioPrototype> resolvePrototypeIndex(PrototypeIndexData index) {
		// A missing or empty index yields an immutable empty list.
		if (index == null || index.communities().isEmpty()) return List.of();
		AudioLibrary lib = library.getLibrary();

		List<AudioPrototype> result = new ArrayList<>();
		for (PrototypeIndexData.Community community : index.communities()) {
			WaveDataProvider provider = lib.find(community.prototypeIdentifier());
			// Communities whose prototype is no longer in the library are skipped.
			if (provider == null) continue;
			String filePath = provider.getKey();
			String displayName = AudioLibraryUI.shortName(filePath);
			result.add(new AudioPrototype(displayName, filePath,
					community.memberIdentifiers().size(),
					community.centrality(),
					community.prototypeIdentifier(),
					community.memberIdentifiers()));
		}

		// Largest communities come first; for example sizes 3, 10 and 7 come out as 10, 7, 3.
		result.sort(Comparator.<AudioPrototype>comparingInt(AudioPrototype::communitySize).reversed());
		return result;
	}

	/**
	 * Populate the prototype visualization grid the first time it is needed. Displays the
	 * prototypes from the stored index, and recomputes them in the background when the
	 * index is stale.
	 */
	public void loadPrototypesIfNeeded() {
		// Needs a loaded library, and the flag is set before any work so later calls return at
		// once.
		if (prototypesLoaded || library == null || library.getLibrary() == null) return;
		prototypesLoaded = true;

		AudioLibrary lib = library.getLibrary();

		if (cachedPrototypes == null) {
			cachedPrototypes = resolvePrototypeIndex(lib.getPrototypeIndex());
		}

		// The stored index is shown at once, even when it is about to be recomputed.
		if (!cachedPrototypes.isEmpty()) {
			displayPrototypes(cachedPrototypes);
		}

		if (lib.isPrototypeIndexStale()) {
			discoverPrototypesInBackground(lib);
		}
	}

	/**
	 * Clusters the library in the background, persists the prototype index,
	 * and displays the top prototypes.
	 */
	private void discoverPrototypesInBackground(AudioLibrary lib) {
		updatePrototypesStatus("Computing prototypes...");
		submitImmediate("prototypes", () -> {
			try {
				// Asks discovery for 12 prototypes, which matches the number of cells
				// displayPrototypes shows, and passes the status updater as the progress callback.
				var results = PrototypeDiscovery.discoverPrototypes(lib, 12, this::updatePrototypesStatus);
				PrototypeIndexData index = PrototypeDiscovery.buildIndex(results);

				// Stored first so the next load can use it without waiting on discovery.
				lib.setPrototypeIndex(index);

				// Results without a file path in the library are dropped, and the rest keep the
				// order discovery returns, with no resort by community size.
				List<AudioPrototype> prototypes = results.stream()
						.map(r -> {
							WaveDataProvider provider = lib.find(r.identifier());
							String filePath = provider != null ? provider.getKey() : null;
							if (filePath == null) return null;
							String displayName = AudioLibraryUI.shortName(filePath);
							return new AudioPrototype(displayName, filePath,
									r.communitySize(), r.centrality(),
									r.identifier(), r.memberIdentifiers());
						})
						.filter(Objects::nonNull)
						.toList();

				Platform.runLater(() -> {
					cachedPrototypes = prototypes;
					displayPrototypes(prototypes);
					updatePrototypesStatus(null);
				});
			} catch (PrototypeDiscovery.PrototypeDiscoveryException e) {
				// A failed discovery is only logged, and the status is hidden; any prototypes
				// already shown stay.
				log("Prototype discovery failed: " + e.getMessage());
				Platform.runLater(() -> updatePrototypesStatus(null));
			}
		});
	}

	/**
	 * Update the status label on the FX thread. Pass null to hide.
	 */
	private void updatePrototypesStatus(String message) {
		// May be called from any thread, since the label update is posted to the FX thread; a null
		// message hides the label and the progress indicator.
		if (prototypesStatusLabel == null) return;
		Platform.runLater(() -> {
			prototypesStatusLabel.setText(message != null ? message : "");
			prototypesStatusLabel.setVisible(message != null);
			if (prototypesProgress != null) {
				prototypesProgress.setVisible(message != null);
			}
		});
	}

	/**
	 * Create cells in the prototypes grid for the given prototypes, each drawn with
	 * the frequency background of its sample.
	 */
	private void displayPrototypes(List<AudioPrototype> prototypes) {
		if (prototypesGrid == null) return;

		// Old cells are removed before the new set is added.
		prototypesGrid.getChildren().clear();

		// The color manager and context are created once and shared by every cell's renderer.
		if (prototypeColors == null) {
			prototypeColors = new ColorManager();
		}
		if (prototypeContext == null) {
			prototypeContext = new TemporalSpatialContext();
		}

		int cols = 4;
		// At most 12 cells in 4 columns, which is up to three rows.
		int count = Math.min(prototypes.size(), 12);
		for (int i = 0; i < count; i++) {
			AudioPrototype proto = prototypes.get(i);

			Canvas canvas = new Canvas();
			// The canvas is unmanaged so its size does not drive the cell's layout; it is resized
			// to the cell instead.
			canvas.setManaged(false);

			Label label = new Label(proto.displayName() + "\n(" + proto.communitySize() + " samples)");
			label.getStyleClass().add("prototype-cell-label");
			label.setWrapText(true);
			label.setMaxWidth(Double.MAX_VALUE);
			label.setMaxHeight(Double.MAX_VALUE);

			StackPane cell = new StackPane(canvas, label);
			cell.getStyleClass().add("prototype-cell");
			cell.setMaxWidth(Double.MAX_VALUE);
			cell.setMaxHeight(Double.MAX_VALUE);

			// Clicking a cell reveals its sample in the tree.
			cell.setOnMouseClicked(event -> selectInTree(proto.filePath()));

			// Details are looked up once per cell, and each resize reuses them.
			SpatialWaveDetails cachedDetails = library.getDetails(new File(proto.filePath()));

			Runnable renderCanvas = () -> {
				int w = (int) cell.getWidth();
				int h = (int) cell.getHeight();
				// Before layout the cell has no size, so nothing is drawn yet.
				if (w <= 0 || h <= 0) return;
				canvas.setWidth(w);
				canvas.setHeight(h);
				canvas.getGraphicsContext2D().clearRect(0, 0, w, h);
				if (cachedDetails != null) {
					renderFrequencyBackground(canvas.getGraphicsContext2D(), cachedDetails,
							prototypeColors, prototypeContext, w, h, 0);
				}
			};

			// Any change to the cell's width or height redraws the canvas at the new size.
			cell.widthProperty().addListener((obs, oldVal, newVal) -> renderCanvas.run());
			cell.heightProperty().addListener((obs, oldVal, newVal) -> renderCanvas.run());

			// Deferred so the first draw happens after the grid has laid out the cell.
			Platform.runLater(renderCanvas);

			int col = i % cols;
			// Fills the grid row by row; for example, index 5 lands in column 1 of row 1.
			int row = i / cols;

			prototypesGrid.add(cell, col, row);
		}
	}

	/** @see #treeView */
	public TreeView<LibraryNode> getTreeView() { return treeView; }
	public void setTreeView(TreeView<LibraryNode> treeView) {
		this.treeView = treeView;
	}

	/** @see #libraryProgressIndicator */
	public ProgressIndicator getLibraryProgressIndicator() { return libraryProgressIndicator; }
	public void setLibraryProgressIndicator(ProgressIndicator libraryProgressIndicator) {
		this.libraryProgressIndicator = libraryProgressIndicator;
	}

	/** @see #similarColumn1 */
	public ListView<WaveDetailsNode> getSimilarColumn1() { return similarColumn1; }
	public void setSimilarColumn1(ListView<WaveDetailsNode> similarColumn1) {
		this.similarColumn1 = similarColumn1;
	}

	/** @see #similarColumn2 */
	public ListView<WaveDetailsNode> getSimilarColumn2() { return similarColumn2; }
	public void setSimilarColumn2(ListView<WaveDetailsNode> similarColumn2) {
		this.similarColumn2 = similarColumn2;
	}

	/** @see #similarColumn3 */
	public ListView<WaveDetailsNode> getSimilarColumn3() { return similarColumn3; }
	public void setSimilarColumn3(ListView<WaveDetailsNode> similarColumn3) {
		this.similarColumn3 = similarColumn3;
	}

	/** @see #similarColumn4 */
	public ListView<WaveDetailsNode> getSimilarColumn4() { return similarColumn4; }
	public void setSimilarColumn4(ListView<WaveDetailsNode> similarColumn4) {
		this.similarColumn4 = similarColumn4;
	}

	/** @see #similarColumn5 */
	public ListView<WaveDetailsNode> getSimilarColumn5() { return similarColumn5; }
	public void setSimilarColumn5(ListView<WaveDetailsNode> similarColumn5) {
		this.similarColumn5 = similarColumn5;
	}

	/** @see #similarColumn1Progress */
	public ProgressIndicator getSimilarColumn1Progress() { return similarColumn1Progress; }
	public void setSimilarColumn1Progress(ProgressIndicator similarColumn1Progress) {
		this.similarColumn1Progress = similarColumn1Progress;
	}

	/** @see #similarColumn2Progress */
	public ProgressIndicator getSimilarColumn2Progress() { return similarColumn2Progress; }
	public void setSimilarColumn2Progress(ProgressIndicator similarColumn2Progress) {
		this.similarColumn2Progress = similarColumn2Progress;
	}

	/** @see #similarColumn3Progress */
	public ProgressIndicator getSimilarColumn3Progress() { return similarColumn3Progress; }
	public void setSimilarColumn3Progress(ProgressIndicator similarColumn3Progress) {
		this.similarColumn3Progress = similarColumn3Progress;
	}

	/** @see #similarColumn4Progress */
	public ProgressIndicator getSimilarColumn4Progress() { return similarColumn4Progress; }
	public void setSimilarColumn4Progress(ProgressIndicator similarColumn4Progress) {
		this.similarColumn4Progress = similarColumn4Progress;
	}

	/** @see #similarColumn5Progress */
	public ProgressIndicator getSimilarColumn5Progress() { return similarColumn5Progress; }
	public void setSimilarColumn5Progress(ProgressIndicator similarColumn5Progress) {
		this.similarColumn5Progress = similarColumn5Progress;
	}

	/** @see #treeDepthSlider */
	public Slider getTreeDepthSlider() { return treeDepthSlider; }
	public void setTreeDepthSlider(Slider treeDepthSlider) {
		this.treeDepthSlider = treeDepthSlider;
	}

	/** @see #selectNoneButton */
	public Button getSelectNoneButton() { return selectNoneButton; }
	public void setSelectNoneButton(Button selectNoneButton) {
		this.selectNoneButton = selectNoneButton;
	}

	/** @see #selectAllButton */
	public Button getSelectAllButton() { return selectAllButton; }
	public void setSelectAllButton(Button selectAllButton) {
		this.selectAllButton = selectAllButton;
	}

	/** @see #sortModeSelection */
	public ComboBox<String> getSortModeSelection() { return sortModeSelection; }
	public void setSortModeSelection(ComboBox<String> sortModeSelection) {
		this.sortModeSelection = sortModeSelection;
	}

	/** @see #sortDirectionToggle */
	public ToggleButton getSortDirectionToggle() { return sortDirectionToggle; }
	public void setSortDirectionToggle(ToggleButton sortDirectionToggle) {
		this.sortDirectionToggle = sortDirectionToggle;
	}

	/** @see #searchField */
	public TextField getSearchField() { return searchField; }
	public void setSearchField(TextField searchField) {
		this.searchField = searchField;
	}

	/** @see #addSearchFilterButton */
	public void setAddSearchFilterButton(Button addSearchFilterButton) {
		this.addSearchFilterButton = addSearchFilterButton;
	}

	/** @see #diskSpaceLabel */
	public Label getDiskSpaceLabel() { return diskSpaceLabel; }
	public void setDiskSpaceLabel(Label diskSpaceLabel) {
		this.diskSpaceLabel = diskSpaceLabel;
	}

	/** @see #diskSpaceBar */
	public ProgressBar getDiskSpaceBar() { return diskSpaceBar; }
	public void setDiskSpaceBar(ProgressBar diskSpaceBar) {
		this.diskSpaceBar = diskSpaceBar;
	}

	/** @see #bpm */
	public TextField getBpm() { return bpm; }
	public void setBpm(TextField bpm) {
		this.bpm = bpm;
	}

	/** @see #noteSelection */
	public ComboBox<String> getNoteSelection() { return noteSelection; }
	public void setNoteSelection(ComboBox<String> noteSelection) {
		this.noteSelection = noteSelection;
	}

	/** @see #scaleSelection */
	public ComboBox<String> getScaleSelection() { return scaleSelection; }
	public void setScaleSelection(ComboBox<String> scaleSelection) {
		this.scaleSelection = scaleSelection;
	}

	/** @see #chordProgressionDurationSelection */
	public ComboBox<String> getChordProgressionDurationSelection() { return chordProgressionDurationSelection; }
	public void setChordProgressionDurationSelection(ComboBox<String> chordProgressionDurationSelection) {
		this.chordProgressionDurationSelection = chordProgressionDurationSelection;
	}

	/** @see #chordChangeDurationSelection */
	public ComboBox<String> getChordChangeDurationSelection() { return chordChangeDurationSelection; }
	public void setChordChangeDurationSelection(ComboBox<String> chordChangeDurationSelection) {
		this.chordChangeDurationSelection = chordChangeDurationSelection;
	}

	/** @see #patternScaleTraversalDepthLabel */
	public Label getPatternScaleTraversalDepthLabel() { return patternScaleTraversalDepthLabel; }
	public void setPatternScaleTraversalDepthLabel(Label patternScaleTraversalDepthLabel) {
		this.patternScaleTraversalDepthLabel = patternScaleTraversalDepthLabel;
	}

	/** @see #scaleTraversalDepthSelection */
	public ComboBox<Integer> getScaleTraversalDepthSelection() { return scaleTraversalDepthSelection; }
	public void setScaleTraversalDepthSelection(ComboBox<Integer> scaleTraversalDepthSelection) {
		this.scaleTraversalDepthSelection = scaleTraversalDepthSelection;
	}

	/** @see #allNotesButton */
	public RadioButton getAllNotesButton() { return allNotesButton; }
	public void setAllNotesButton(RadioButton allNotesButton) {
		this.allNotesButton = allNotesButton;
	}

	/** @see #categoryNotesButton */
	public RadioButton getCategoryNotesButton() { return categoryNotesButton; }
	public void setCategoryNotesButton(RadioButton categoryNotesButton) {
		this.categoryNotesButton = categoryNotesButton;
	}

	/** @see #sourceNotesButton */
	public RadioButton getSourceNotesButton() { return sourceNotesButton; }
	public void setSourceNotesButton(RadioButton sourceNotesButton) {
		this.sourceNotesButton = sourceNotesButton;
	}

	/** @see #uncategorizedNotesButton */
	public RadioButton getUncategorizedNotesButton() { return uncategorizedNotesButton; }
	public void setUncategorizedNotesButton(RadioButton uncategorizedNotesButton) {
		this.uncategorizedNotesButton = uncategorizedNotesButton;
	}

	/** @see #progressBar */
	public ProgressBar getProgressBar() { return progressBar; }
	public void setProgressBar(ProgressBar progressBar) {
		this.progressBar = progressBar;
	}

	/** @see #libraryAnalysisLabel */
	public void setLibraryAnalysisLabel(Label libraryAnalysisLabel) {
		this.libraryAnalysisLabel = libraryAnalysisLabel;
	}

	public void setMigrationIndicator(Label indicator) {
		this.migrationIndicator = indicator;

		if (indicator != null) {
			// Clicking the indicator opens the cleanup dialog.
			indicator.setOnMouseClicked(e -> showMigrationDialog());
		}
	}

	/** @see #chooseLibraryButton */
	public Button getChooseLibraryButton() { return chooseLibraryButton; }
	public void setChooseLibraryButton(Button chooseLibraryButton) {
		this.chooseLibraryButton = chooseLibraryButton;
	}

	/** @see #patternPane */
	public Pane getPatternPane() { return patternPane; }
	public void setPatternPane(Pane patternPane) {
		this.patternPane = patternPane;
	}

	/** @see #patternColumn1 */
	public ListView<GeneratedPattern> getPatternColumn1() { return patternColumn1; }
	public void setPatternColumn1(ListView<GeneratedPattern> patternColumn1) {
		this.patternColumn1 = patternColumn1;
	}

	/** @see #patternColumn2 */
	public ListView<GeneratedPattern> getPatternColumn2() { return patternColumn2; }
	public void setPatternColumn2(ListView<GeneratedPattern> patternColumn2) {
		this.patternColumn2 = patternColumn2;
	}

	/** @see #patternColumn3 */
	public ListView<GeneratedPattern> getPatternColumn3() { return patternColumn3; }
	public void setPatternColumn3(ListView<GeneratedPattern> patternColumn3) {
		this.patternColumn3 = patternColumn3;
	}

	/** @see #patternColumn4 */
	public ListView<GeneratedPattern> getPatternColumn4() { return patternColumn4; }
	public void setPatternColumn4(ListView<GeneratedPattern> patternColumn4) {
		this.patternColumn4 = patternColumn4;
	}

	/** @see #patternChannelSelection */
	public ComboBox<Integer> getPatternChannelSelection() { return patternChannelSelection; }
	public void setPatternChannelSelection(ComboBox<Integer> patternChannelSelection) {
		this.patternChannelSelection = patternChannelSelection;
	}

	/** @see #durationField */
	public TextField getDurationField() { return durationField; }
	public void setDurationField(TextField durationField) {
		this.durationField = durationField;
	}

	/** @see #patternCountSelection */
	public ComboBox<Integer> getPatternCountSelection() { return patternCountSelection; }
	public void setPatternCountSelection(ComboBox<Integer> patternCountSelection) {
		this.patternCountSelection = patternCountSelection;
	}

	/** @see #layerCountSelection */
	public ComboBox<Integer> getLayerCountSelection() { return layerCountSelection; }
	public void setLayerCountSelection(ComboBox<Integer> layerCountSelection) {
		this.layerCountSelection = layerCountSelection;
	}

	/** @see #minLayerScaleSelection */
	public ComboBox<String> getMinLayerScaleSelection() { return minLayerScaleSelection; }
	public void setMinLayerScaleSelection(ComboBox<String> minLayerScaleSelection) {
		this.minLayerScaleSelection = minLayerScaleSelection;
	}

	/** @see #patternScaleTraversalDepthSelection */
	public ComboBox<Integer> getPatternScaleTraversalDepthSelection() { return patternScaleTraversalDepthSelection; }
	public void setPatternScaleTraversalDepthSelection(ComboBox<Integer> patternScaleTraversalDepthSelection) {
		this.patternScaleTraversalDepthSelection = patternScaleTraversalDepthSelection;
	}

	/** @see #chordTraversalChoice */
	public RadioButton getChordTraversalChoice() { return chordTraversalChoice; }
	public void setChordTraversalChoice(RadioButton chordTraversalChoice) {
		this.chordTraversalChoice = chordTraversalChoice;
	}

	/** @see #sequenceTraversalChoice */
	public RadioButton getSequenceTraversalChoice() { return sequenceTraversalChoice; }
	public void setSequenceTraversalChoice(RadioButton sequenceTraversalChoice) {
		this.sequenceTraversalChoice = sequenceTraversalChoice;
	}

	/** @see #patternMelodicBox */
	public CheckBox getPatternMelodicBox() { return patternMelodicBox; }
	public void setPatternMelodicBox(CheckBox patternMelodicBox) {
		this.patternMelodicBox = patternMelodicBox;
	}

	/**
	 * Wires the optional "creative ML" generation toggle. The control is only shown
	 * while {@link ExperimentalFeatures} is enabled; otherwise it is hidden and unselected.
	 */
	public void setMlCreativeBox(CheckBox mlCreativeBox) {
		// Each call registers another listener, so this setter is meant to be called once.
		this.mlCreativeBox = mlCreativeBox;
		applyExperimentalVisibility();
		ExperimentalFeatures.addListener(this::applyExperimentalVisibility);
	}

	private void applyExperimentalVisibility() {
		if (mlCreativeBox == null) return;
		boolean enabled = ExperimentalFeatures.isEnabled();
		// The box is unticked when experimental features are off, so a hidden box cannot send
		// generate down the creative path.
		if (!enabled) {
			mlCreativeBox.setSelected(false);
		}
		mlCreativeBox.setVisible(enabled);
		// Unmanaged when hidden, so the box takes no layout space.
		mlCreativeBox.setManaged(enabled);
	}

	/** Wires the model controller used to fetch the optional creative generator. */
	public void setModelController(AudioModelController modelController) {
		this.modelController = modelController;
	}

	/** @see #efxBox */
	public CheckBox getEfxBox() { return efxBox; }
	public void setEfxBox(CheckBox efxBox) {
		this.efxBox = efxBox;
	}

	/** @see #reverbBox */
	public CheckBox getReverbBox() { return reverbBox; }
	public void setReverbBox(CheckBox reverbBox) {
		this.reverbBox = reverbBox;
	}

	/** @see #automationVariationSlider */
	public Slider getAutomationVariationSlider() { return automationVariationSlider; }
	public void setAutomationVariationSlider(Slider automationVariationSlider) {
		this.automationVariationSlider = automationVariationSlider;
	}

	/** @see #generationProgressBar */
	public ProgressBar getGenerationProgressBar() { return generationProgressBar; }
	public void setGenerationProgressBar(ProgressBar generationProgressBar) {
		this.generationProgressBar = generationProgressBar;
	}

	/** @see #generateCountSlider */
	public Slider getGenerateCountSlider() { return generateCountSlider; }
	public void setGenerateCountSlider(Slider generateCountSlider) {
		this.generateCountSlider = generateCountSlider;
	}

	/** @see #randomGenerateChoice */
	public RadioButton getRandomGenerateChoice() { return randomGenerateChoice; }
	public void setRandomGenerateChoice(RadioButton randomGenerateChoice) {
		this.randomGenerateChoice = randomGenerateChoice;
	}

	/** @see #similarGenerateChoice */
	public RadioButton getSimilarGenerateChoice() { return similarGenerateChoice; }
	public void setSimilarGenerateChoice(RadioButton similarGenerateChoice) {
		this.similarGenerateChoice = similarGenerateChoice;
	}

	/** @see #generateButton */
	public Button getGenerateButton() { return generateButton; }
	public void setGenerateButton(Button generateButton) {
		this.generateButton = generateButton;
	}

	/** @see #removePatternButton */
	public Button getRemovePatternButton() { return removePatternButton; }
	public void setRemovePatternButton(Button removePatternButton) {
		this.removePatternButton = removePatternButton;
	}

	/** @see #clearPatternsButton */
	public Button getClearPatternsButton() { return clearPatternsButton; }
	public void setClearPatternsButton(Button clearPatternsButton) {
		this.clearPatternsButton = clearPatternsButton;
	}
}
