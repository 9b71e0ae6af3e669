/*
 * Drives the audio library panel: a lazily built tree of sample files, groups and patterns, with
 * search, tag and category scoping, sorting and rank reordering, renaming, drag-and-drop import,
 * and the background-analysis status controls. prepare must run after the scene settings and
 * combine controllers are set; it builds the AudioLibraryUI whose root the tree shows, installs
 * the combined library filter, and rebuilds the tree through updateLibrary. Library changes go
 * through submitLibraryUpdate, which does the work on a background task, marks the application
 * busy, and then rebuilds the tree on the event thread. Several selection flags let the tree's
 * selection listener accept only deliberate choices and put any other change back. Ranks and sort
 * keys are memoised per path, and invalidateRankCache clears them before each new comparator is
 * built.
 */
package com.galbenia.audio.pattern.ui;

import com.galbenia.audio.SceneSettingsController;
import com.galbenia.audio.mcp.TagContext;
import com.galbenia.audio.mcp.UniquePatternSaveSink;
import com.galbenia.audio.pattern.GeneratedPattern;
import com.galbenia.audio.pattern.live.LivePlaybackHandle;
import com.galbenia.audio.ui.AnalysisPauseGate;
import com.galbenia.audio.ui.AudioLibraryUI;
import com.galbenia.audio.ui.AudioRenderingFeatures;
import com.galbenia.audio.ui.AudioSceneChangeHandler;
import com.galbenia.audio.ui.CategoryController;
import com.galbenia.audio.ui.DragSupport;
import com.galbenia.audio.ui.GeneratedFileName;
import com.galbenia.audio.ui.LibraryAnalysisStatus;
import com.galbenia.audio.ui.LibraryFeatures;
import com.galbenia.audio.ui.LibraryNode;
import com.galbenia.audio.ui.LibraryScopeGroup;
import com.galbenia.audio.ui.LibraryTagFilter;
import com.galbenia.audio.ui.LibraryTreeItem;
import com.galbenia.audio.ui.NoticeBanner;
import com.galbenia.audio.ui.RatioStrings;
import com.galbenia.audio.ui.SampleFileName;
import com.galbenia.audio.ui.SampleRenameDialog;
import com.galbenia.audio.ui.SampleRenameOperation;
import com.galbenia.ui.AppStatus;
import com.galbenia.ui.FXApp;
import com.galbenia.ui.FXController;
import com.galbenia.ui.TreeItemBase;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.DoubleConsumer;
import java.util.function.IntConsumer;
import java.util.function.Supplier;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.geometry.Side;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBoxTreeItem;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.RadioButton;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.DragEvent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.stage.DirectoryChooser;
import javafx.util.Duration;

import org.galbenia.audio.AudioLibrary;
import org.galbenia.audio.api.Audio;
import org.galbenia.audio.data.FileWaveDataProvider;
import org.galbenia.audio.data.FileWaveDataProviderFilter;
import org.galbenia.audio.data.TagModelVersion;
import org.galbenia.audio.data.WaveData;
import org.galbenia.audio.data.WaveDetails;
import org.galbenia.io.SystemUtils;
import org.galbenia.ml.clap.TagVocabulary;
import org.galbenia.music.notes.NoteAudioChoice;
import org.galbenia.music.notes.NoteAudioSourceBase;
import org.galbenia.music.notes.TreeNoteSource;
import org.galbenia.spatial.SoundData;
import org.galbenia.spatial.series.AudioModelOutput;
import org.galbenia.studio.AudioScene;
import org.galbenia.studio.persistence.LibraryDestination;

public class LibraryController implements FXController, LibraryFeatures, AudioRenderingFeatures,
											UniquePatternSaveSink, TagContext {

	/**
	 * add returns false for a file already present, which is how warnTemporary makes a second
	 * offer for the same file a no-op.
	 */
	private final Set<File> offeredToKeep = ConcurrentHashMap.newKeySet();
	/**
	 * The display time handed to the notice banner with the temporary-sound offer.
	 */
	private static final Duration TEMPORARY_NOTICE_TIME = Duration.seconds(15);
	private NoticeBanner notices;

	/**
	 * Name of the shared directory that loadImports reads new files from and clears after a
	 * successful import.
	 */
	public static final String IMPORTS = "Imports";

	protected static final String NO_SPLIT = "Don't split";

	public static boolean resynthEnabled = false;

	@FXML
	private AnchorPane top;

	@FXML
	private TreeView<LibraryNode> treeView;

	/**
	 * True while the tree selection is being put back to match an already-chosen
	 * library item, so the programmatic re-selection is not itself re-reported as
	 * a user choice.
	 */
	private boolean restoringSelection;

	/**
	 * The row captured on mouse-press (see {@link #rowAt}), used to confirm that a
	 * selection arriving in the same event is the one actually chosen.
	 */
	private TreeItem<LibraryNode> pressedRow;

	/**
	 * True when the row was pressed while already selected, which raises no
	 * selection event, yet should still select it in the library.
	 */
	private boolean pressedSelectedRow;

	/**
	 * True between a keyboard-key press and its release, marking a selection made
	 * with the keyboard.
	 */
	private boolean keySelecting;

	/**
	 * The tree path of the last library item the user chose, so spurious selection
	 * moves are detected and returned to it.
	 */
	private String chosenPath;

	/**
	 * True while selecting an item inside this controller, so the selection is
	 * accepted as a choice.
	 */
	private boolean requestedSelection;

	@FXML
	private ProgressIndicator libraryProgressIndicator;

	@FXML
	private Slider treeDepthSlider;

	@FXML
	private Button selectAllButton;

	@FXML
	private Button selectNoneButton;

	@FXML
	private javafx.scene.control.ComboBox<String> sortModeSelection;

	@FXML
	private javafx.scene.control.ToggleButton sortDirectionToggle;

	/**
	 * Kept in a field because the slider listener rewrites its text on every value change.
	 */
	private javafx.scene.control.Tooltip treeDepthTooltip;

	/**
	 * The labels shown in the sort combo box. modeFor and labelFor map them to and from
	 * LibrarySort.Mode, so a new mode needs an entry in both.
	 */
	private static final String SORT_NAME = "Name";
	private static final String SORT_RANK = "Rank";
	private static final String SORT_DURATION = "Duration";
	private static final String SORT_MODIFIED = "Modified";

	/** Current sort mode. */
	private LibrarySort.Mode sortMode = LibrarySort.Mode.NAME;
	/** Current sort direction; true is ascending. */
	private boolean sortAscending = true;

	/**
	 * Memo of file path to identifier. A sort consults it for every item, so it is
	 * computed at most once per file for the controller's lifetime.
	 */
	private final java.util.Map<String, String> identifierCache = new java.util.HashMap<>();

	/** Memo of file path to rank. */
	private final java.util.Map<String, Double> rankCache = new java.util.HashMap<>();
	/** File paths whose rank has been resolved, including those with no rank. */
	private final java.util.Set<String> rankResolved = new java.util.HashSet<>();

	/** Memo of node key to aggregated sort key. */
	private final java.util.Map<String, Double> sortKeyCache = new java.util.HashMap<>();
	/** Node keys whose aggregated sort key has been resolved. */
	private final java.util.Set<String> sortKeyResolved = new java.util.HashSet<>();

	/**
	 * Optional; when set, every sample chosen in the tree also refreshes its list of similar
	 * sounds.
	 */
	private SimilarityController similarity;
	/**
	 * One context menu shared by every tree cell; the selection listener sets its context to the
	 * selected row's file, so its actions act on that file.
	 */
	private CategoryFilterMenuManager<File> treeViewMenuManager;
	/**
	 * The menu behind the add-search-filter button; its context is the search text at the moment
	 * the button is pressed.
	 */
	private CategoryFilterMenuManager<String> searchFilterMenuManager;

	@FXML
	private Label diskSpaceLabel;

	@FXML
	private ProgressBar diskSpaceBar;

	@FXML
	private TextField searchField;
	private Button addSearchFilterButton;

	@FXML
	private RadioButton allNotesButton;

	@FXML
	private RadioButton categoryNotesButton;

	@FXML
	private RadioButton sourceNotesButton;

	@FXML
	private RadioButton uncategorizedNotesButton;

	/**
	 * Built in initTree and handed to the category controller in prepare; a scope change rebuilds
	 * the tree through TreeScopes.refresh.
	 */
	private LibraryScopeGroup scopes;

	@FXML
	private ProgressBar progressBar;

	@FXML
	private Label libraryAnalysisLabel;

	private Label includedCountLabel;

	/**
	 * True while an "included" count is queued, so that a burst of selection
	 * events collapses into a single refresh.
	 */
	private boolean countQueued;

	/**
	 * Incremented to discard a stale count arriving after a later one was started.
	 */
	private int countGeneration;

	/**
	 * Pauses the background analysis at the user's request. {@code null} when the
	 * view has no analysis pause control.
	 */
	@FXML
	private ToggleButton pauseAnalysisButton;

	@FXML
	private Button chooseLibraryButton;

	/**
	 * Installed on the progress bar; updateProgressBar rewrites it with the analysis explanation
	 * and the number of files still queued.
	 */
	private Tooltip progressTooltip;

	/**
	 * Shown when there is library data that can be reclaimed, offering to delete
	 * it. Hidden when there is nothing to reclaim.
	 */
	private Label migrationIndicator;

	@FXML
	private Label analysisUnavailableIndicator;

	/**
	 * The four reorder actions; each picks the neighbour ranks that bracket the new position in
	 * moveSelected.
	 */
	private enum Move { UP, DOWN, TOP, BOTTOM }

	/**
	 * Combines the reasons for pausing library analysis: the user's request, a
	 * playing transport session, a selected item awaiting its details, and the
	 * application being busy.
	 */
	private final AnalysisPauseGate pauseGate = new AnalysisPauseGate(this::applyAnalysisPause);

	/** Waits out a quiet period before analysis resumes, so it does not flicker. */
	private PauseTransition analysisResumeDebounce;

	/** How long analysis waits after the pause is lifted before resuming. */
	private static final double ANALYSIS_RESUME_DEBOUNCE_MS = 400;

	private static final String PAUSE_ANALYSIS_LABEL = "Pause analysis";
	private static final String PAUSE_ANALYSIS_TOOLTIP =
			"Pause the background analysis of your library so playback and browsing "
					+ "stay responsive. It resumes when you turn this off.";

	/**
	 * Triggers the scan for other-model features, tags and retired assets once
	 * analysis of a loaded library completes.
	 */
	private final LoadCompleteScanGate otherModelFeaturesScan = new LoadCompleteScanGate();

	// -------------------------------------------------------------------------
	// Collaborators shared with the other view sections.
	// -------------------------------------------------------------------------
	private SceneSettingsController sceneSettings;
	/**
	 * Taken from the combine controller during prepare, so updateLibrary and setSceneChangeHandler
	 * need prepare to have run.
	 */
	private ChannelPatternController channelPatterns;
	/**
	 * Must be set before prepare, which prepares it and then reads its channel pattern view.
	 */
	private CombineController combine;

	/**
	 * Set in prepare; read by the category filters, the rename reference check, channel naming and
	 * every library update.
	 */
	private AudioScene<?> scene;

	/**
	 * Replaced on each prepare, with the previous one disposed first. Lambdas that read this field
	 * see the replacement, whereas refreshTagFilter captures it so that a result from a replaced
	 * library is dropped.
	 */
	private AudioLibraryUI library;

	/**
	 * May be null: the library filter then counts every file as in scope and prepare skips the
	 * scope wiring and the channel update, while dropToFilter and the filter menus call it
	 * directly and so need it set.
	 */
	private CategoryController categories;

	/**
	 * The tag filter set through {@link #setTagFilter}. Library reloads push the
	 * latest tag matches into it, and library scoping consults it so the note list
	 * narrows to the tagged sounds.
	 */
	private LibraryTagFilter tagFilter;

	/**
	 * Ticks with each tag reload, so a stale result is discarded.
	 */
	private final AtomicInteger tagFilterGeneration = new AtomicInteger();

	/** True once prepare has registered the busy listener. */
	private boolean busyListenerAdded;

	private RatioStrings ratios;

	private IntConsumer channelSelectionListener;
	/**
	 * Run after a new category is created from a filter, when it has been set.
	 */
	private Runnable revealSynthesize;

	/** The asset metadata provider, passed to the library when it loads. */
	private org.galbenia.persist.assets.AssetInfoProvider assetProvider;

	@Override
	public Pane getTop() { return top; }

	@FXML
	public void initialize() {
		FXApp.registerTextField(searchField);

		ratios = new RatioStrings(7);
		ratios.addPowerConstants(6);

		// The bar stays hidden until updateProgressBar finds analysis under way and not paused.
		progressBar.setVisible(false);

		// initTree builds the shared context menu and the scope group, which the later steps and
		// prepare rely on.
		initTree();
		initSearch();
		initDragAndDrop();
		initSort();
		initAnalysisPauseControl();

		// A label injected from the view is routed through the setter so it gets the same click
		// handler as one set from outside.
		if (analysisUnavailableIndicator != null) {
			setAnalysisUnavailableIndicator(analysisUnavailableIndicator);
		}
	}

	/**
	 * Wires the control that pauses background audio analysis at the user's
	 * request. A no-op when the view does not include one.
	 */
	protected void initAnalysisPauseControl() {
		if (pauseAnalysisButton == null) return;

		pauseAnalysisButton.setText(PAUSE_ANALYSIS_LABEL);
		pauseAnalysisButton.setTooltip(createTooltip(PAUSE_ANALYSIS_TOOLTIP));
		// Only the user reason is toggled; the gate keeps analysis paused while any other reason,
		// such as playback or busy, still holds.
		pauseAnalysisButton.setOnAction(e ->
				pauseGate.set(AnalysisPauseGate.Reason.USER, pauseAnalysisButton.isSelected()));
	}

	protected void initTree() {
		// Must come first: the rename and reorder steps and the cell factory all take the context
		// menu this creates.
		createCategorizationMenus();
		installRenameAffordances();
		// Runs after the rename step because it wraps the onShowing handler that step installs; in
		// the other order the rename step's setOnShowing would replace the reorder handler.
		installReorderAffordances();

		treeView.setShowRoot(false);

		// The factory reads the library field each time a cell is made, and every cell shares the
		// one context menu.
		treeView.setCellFactory(p -> new AudioLibraryFileTreeCell(library,
				treeViewMenuManager.getContextMenu()));

		// Track the row under a mouse press and whether a key is held, so the
		// selection listener can tell the user's deliberate choices apart.
		treeView.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> {
			// Recorded in a filter, before the tree handles the press, so the selection listener
			// can match the row that press selects.
			pressedRow = rowAt(e);
			pressedSelectedRow = pressedRow != null
					&& pressedRow == treeView.getSelectionModel().getSelectedItem();
		});
		treeView.addEventFilter(MouseEvent.MOUSE_CLICKED, e -> {
			// Only a plain single click, made without dragging, on a row already selected at press
			// time passes. Such a click raises no selection change, so this sends the sample to
			// the library again, for example to hear it once more.
			if (!pressedSelectedRow || e.getClickCount() != 1 || !e.isStillSincePress()) return;

			TreeItem<LibraryNode> row = treeView.getSelectionModel().getSelectedItem();
			File file = row == null || row.getValue() == null ? null : resolveSelection(row.getValue());
			// Directories and rows with no sample file are left alone, as in the selection
			// listener.
			if (file == null || file.isDirectory()) return;
			library.select(file.getAbsolutePath());
		});
		// Cleared on a later pulse rather than at once, so selection handling still pending for
		// this gesture still sees the pressed row.
		treeView.addEventFilter(MouseEvent.MOUSE_RELEASED, e ->
				Platform.runLater(() -> pressedRow = null));
		treeView.addEventFilter(KeyEvent.KEY_PRESSED, e -> keySelecting = true);
		// The same deferral for keys, so a selection moved by the key is still counted as keyboard
		// navigation.
		treeView.addEventFilter(KeyEvent.KEY_RELEASED, e -> Platform.runLater(() -> keySelecting = false));

		treeView.getSelectionModel().selectedItemProperty().addListener((obs, oldVal, newVal) -> {
			// Changes made while restoring are the tree catching up with an existing choice, so
			// they neither report a choice nor undo anything.
			if (restoringSelection) return;

			// Honor only a deliberate choice: a press on the row itself, keyboard
			// navigation, or a selection requested by this controller. Anything else
			// puts the chosen item back.
			boolean chosen = requestedSelection || keySelecting
					|| (newVal != null && newVal == pressedRow);
			if (!chosen) {
				// Captured now because chosenPath can change before the deferred reselect runs.
				String path = chosenPath;

				// A rebuild that lands on a row with the same path, say "//Drums/kick.wav", needs
				// no correction. Otherwise the chosen row is put back on a later pulse rather than
				// from inside this listener.
				if (newVal == null || !treePath(newVal).equals(path)) {
					Platform.runLater(() -> reselect(path));
				}

				return;
			}

			// Recorded before the null checks, so clearing the selection also forgets the previous
			// choice.
			chosenPath = newVal == null ? null : treePath(newVal);

			if (newVal == null || newVal.getValue() == null) {
				treeViewMenuManager.setContext(null);
				return;
			}

			// A group row resolves to its first resolvable layer and a pattern row to null, so
			// neither directories nor patterns are sent to the library.
			File file = resolveSelection(newVal.getValue());

			if (file != null && !file.isDirectory()) {
				String path = file.getAbsolutePath();
				library.select(path);

				if (similarity != null) {
					similarity.updateSimilar(path);
				}
			}

			// The menu context is the row's own file, set for directories too, so the directory
			// forms of the category filters can apply.
			treeViewMenuManager.setContext(LibraryNode.fileOf(newVal.getValue()));
		});

		treeView.setOnMouseClicked(event -> {
			// While busy a double click is ignored; otherwise it opens a pattern row and does
			// nothing for any other row.
			if (event.getClickCount() == 2) {
				if (AppStatus.isBusy()) return;
				openSelectedPattern();
			}
		});

		// Built here, after injection, because its constructor takes the four injected scope
		// buttons.
		scopes = new TreeScopes();

		treeDepthTooltip = createTooltip("Adjust to flatten directories");
		treeDepthSlider.setTooltip(treeDepthTooltip);
		treeDepthSlider.valueProperty().addListener((obs, o, n) -> {
			// Until a library is shown the root is not a LibraryTreeItem and the slider does
			// nothing.
			if (!(treeView.getRoot() instanceof LibraryTreeItem)) return;

			// Values of 5 and above become 100 and restore the default tooltip, 0 and below become
			// 0 with the flatten-all text, and anything between is used as is, so 3 gives a depth
			// of 3 and "beyond depth 3".
			int newDepth = n.intValue();
			if (newDepth >= 5) {
				newDepth = 100;
				treeDepthTooltip.setText("Adjust to flatten directories");
			} else if (newDepth <= 0) {
				newDepth = 0;
				treeDepthTooltip.setText("Flattening all directories");
			} else {
				treeDepthTooltip.setText("Flattening directories beyond depth " + n.intValue());
			}

			((LibraryTreeItem) treeView.getRoot()).setMaxDepth(newDepth);
		});

		// Refresh the included count when a file is checked or unchecked, or when
		// tree rows are created or removed.
		var checked = (javafx.event.EventHandler<
				javafx.scene.control.CheckBoxTreeItem.TreeModificationEvent<LibraryNode>>) e -> queueCounts();
		var rebuilt = (javafx.event.EventHandler<
				TreeItem.TreeModificationEvent<LibraryNode>>) e -> queueCounts();

		// Tree modification events travel up to the root item, so handlers on the root see every
		// checkbox and child change below it. Moving them across roots stops a replaced tree from
		// refreshing the count.
		treeView.rootProperty().addListener((obs, oldRoot, newRoot) -> {
			if (oldRoot != null) {
				oldRoot.removeEventHandler(javafx.scene.control.CheckBoxTreeItem.checkBoxSelectionChangedEvent(), checked);
				oldRoot.removeEventHandler(TreeItem.childrenModificationEvent(), rebuilt);
			}
			if (newRoot != null) {
				newRoot.addEventHandler(javafx.scene.control.CheckBoxTreeItem.checkBoxSelectionChangedEvent(), checked);
				newRoot.addEventHandler(TreeItem.childrenModificationEvent(), rebuilt);
			}
			queueCounts();
		});

		selectAllButton.setOnAction(e -> {
			// The walk reaches only children already present on each item.
			if (treeView.getRoot() != null) selectAllTreeItems(treeView.getRoot(), true);
		});

		selectNoneButton.setOnAction(e -> {
			if (treeView.getRoot() != null) selectAllTreeItems(treeView.getRoot(), false);
		});

		chooseLibraryButton.setOnAction(e -> chooseLibrary());

		// The text is a placeholder until updateProgressBar replaces it with the analysis
		// explanation.
		progressTooltip = createTooltip("Rings is learning about your audio library, which can take a while");
		javafx.scene.control.Tooltip.install(progressBar, progressTooltip);

		if (libraryAnalysisLabel != null) {
			// Hidden until updateProgressBar has a status to describe.
			libraryAnalysisLabel.setVisible(false);
			libraryAnalysisLabel.setTooltip(createTooltip("Rings is learning about your audio library, which can take a while"));
		}
	}

	/**
	 * Adds the rename affordances to the tree: a <b>Rename&hellip;</b> entry in
	 * the per-file context menu under the categorization options, and the
	 * <b>F2</b> shortcut while the tree has focus. Both act on the selected
	 * sample. Enter opens a selected pattern.
	 */
	protected void installRenameAffordances() {
		ContextMenu menu = treeViewMenuManager.getContextMenu();
		MenuItem renameItem = new MenuItem("Rename\u2026");
		renameItem.setOnAction(e -> renameSelectedSample());
		// The separator keeps the rename entry apart from the categorization options above it.
		menu.getItems().addAll(new SeparatorMenuItem(), renameItem);

		// Re-evaluated each time the menu opens, since the selection and busy state change between
		// openings.
		menu.setOnShowing(e ->
				renameItem.setDisable(getSelectedFile() == null || AppStatus.isBusy()));

		treeView.setOnKeyPressed(e -> {
			if (e.getCode() == KeyCode.F2 && !AppStatus.isBusy()) {
				renameSelectedSample();
				e.consume();
			} else if (e.getCode() == KeyCode.ENTER
					&& !AppStatus.isBusy() && openSelectedPattern()) {
				e.consume();
			}
		});
	}

	/**
	 * Adds the reorder actions to the per-sample context menu. They act only while
	 * rank order is in effect, and are disabled otherwise.
	 */
	protected void installReorderAffordances() {
		ContextMenu menu = treeViewMenuManager.getContextMenu();
		MenuItem moveUp = reorderItem("Move Up", Move.UP);
		MenuItem moveDown = reorderItem("Move Down", Move.DOWN);
		MenuItem moveTop = reorderItem("Move to Top", Move.TOP);
		MenuItem moveBottom = reorderItem("Move to Bottom", Move.BOTTOM);
		java.util.List<MenuItem> reorderItems = java.util.List.of(moveUp, moveDown, moveTop, moveBottom);

		menu.getItems().addAll(new SeparatorMenuItem(), moveUp, moveDown, moveTop, moveBottom);

		// The previous handler, installed by installRenameAffordances, is kept and run first so
		// the rename entry's state still updates.
		var existing = menu.getOnShowing();
		menu.setOnShowing(e -> {
			if (existing != null) existing.handle(e);

			// Reordering rewrites ranks, so it needs rank order in effect and a
			// selected sample.
			boolean disabled = sortMode != LibrarySort.Mode.RANK
					|| getSelectedFile() == null || AppStatus.isBusy();
			reorderItems.forEach(item -> item.setDisable(disabled));
		});
	}

	private MenuItem reorderItem(String text, Move move) {
		MenuItem item = new MenuItem(text);
		item.setOnAction(e -> moveSelected(move));
		return item;
	}

	/**
	 * Wires the sort control to its combo box and direction toggle.
	 */
	protected void initSort() {
		// Views without the sort controls keep the defaults, name ascending, which applySort still
		// uses.
		if (sortModeSelection == null || sortDirectionToggle == null) return;

		sortModeSelection.getItems().setAll(SORT_NAME, SORT_RANK, SORT_DURATION, SORT_MODIFIED);
		// The current mode is selected before the listener is added, so setting up the control
		// does not trigger a sort.
		sortModeSelection.getSelectionModel().select(labelFor(sortMode));
		sortModeSelection.getSelectionModel().selectedItemProperty().addListener((obs, o, n) -> {
			sortMode = modeFor(n);
			applySort();
		});

		// A selected toggle means descending, so it starts unselected for the ascending default.
		sortDirectionToggle.setSelected(!sortAscending);
		updateSortDirectionText();
		sortDirectionToggle.setOnAction(e -> {
			sortAscending = !sortDirectionToggle.isSelected();
			updateSortDirectionText();
			applySort();
		});
	}

	private static LibrarySort.Mode modeFor(String label) {
		// Null and unknown labels fall back to NAME.
		if (SORT_RANK.equals(label)) return LibrarySort.Mode.RANK;
		if (SORT_DURATION.equals(label)) return LibrarySort.Mode.DURATION;
		if (SORT_MODIFIED.equals(label)) return LibrarySort.Mode.MODIFIED;
		return LibrarySort.Mode.NAME;
	}

	private static String labelFor(LibrarySort.Mode mode) {
		// The switch has no default, so adding a mode makes this fail to compile until it has a
		// label.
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

	/**
	 * Re-sorts the tree by the current mode and direction, and in rank order seeds
	 * rank numbers on files that lack one.
	 */
	public void applySort() {
		// Nothing to sort until a library root is shown.
		if (!(treeView.getRoot() instanceof LibraryTreeItem root)) return;

		// The library may have changed since the ranks were read, so the cached
		// ranks and aggregated keys cannot be trusted.
		invalidateRankCache();

		// Seeding is only needed when rank order is actually in effect.
		if (sortMode == LibrarySort.Mode.RANK) {
			// force is true only for the root, whose children are built if needed; below it only
			// subtrees already built are seeded.
			seedRanks(root, true);
		}

		// A single call sorts the whole library.
		root.setChildComparator(buildComparator());
	}

	/**
	 * Builds the comparator for the current mode and direction from the name,
	 * rank, duration and modification-time keys of each item.
	 */
	private java.util.Comparator<TreeItemBase<LibraryNode>> buildComparator() {
		// The rank, duration and modified keys are aggregated, so a folder sorts by the largest
		// known value among its samples: a folder holding samples ranked 2 and 7 and one unranked
		// sample sorts as 7.
		return LibrarySort.comparator(sortMode, sortAscending,
				item -> nameOf(item.getValue()),
				item -> aggregateKey(item, this::rankFor),
				item -> aggregateKey(item, this::durationFor),
				item -> aggregateKey(item, this::modifiedFor));
	}

	/**
	 * The maximum known per-file value over a container's samples, or the value
	 * itself for a sample.
	 *
	 * @param leafValue The value of a single file.
	 * @return The value to sort the item by, or null when none is known.
	 */
	private Double aggregateKey(TreeItemBase<LibraryNode> item, java.util.function.Function<File, Double> leafValue) {
		LibraryNode node = item == null ? null : item.getValue();
		if (node == null) return null;

		// The keys are memoised by node, so a container's samples are not walked
		// again for every comparison.
		String path = cacheKey(node);
		// The resolved set tells "computed, with no value" apart from "not yet computed", because
		// the cache itself stores no nulls. The key does not include leafValue, so an entry holds
		// whichever key function resolved it since the last invalidateRankCache.
		if (path != null && sortKeyResolved.contains(path)) {
			return sortKeyCache.get(path);
		}

		Double result;
		if (isContainer(node)) {
			// Unknown leaf values are left out of the maximum, so a folder with no known values
			// gets null.
			result = LibrarySort.maxKnown(item.getLeafDescendants(),
					member -> leafValue.apply(LibraryNode.fileOf(member)));
		} else {
			File file = LibraryNode.fileOf(node);
			result = file == null ? null : leafValue.apply(file);
		}

		// Nodes with no cache key are recomputed on every comparison.
		if (path != null) {
			sortKeyResolved.add(path);
			if (result != null) sortKeyCache.put(path, result);
		}

		return result;
	}

	/**
	 * Whether a node can have children, and so needs its subtree walked to give it
	 * a sort key. A grouping node is a container by definition.
	 */
	private static boolean isContainer(LibraryNode node) {
		if (node instanceof LibraryNode.GroupNode) return true;

		File file = LibraryNode.fileOf(node);
		return file != null && file.isDirectory();
	}

	/**
	 * The memo key for a node's sort value. Path is used over identity so a tree
	 * rebuilt by a scan still finds the values it computed before it, and a group
	 * node falls back to its synthetic key so groups are cached too.
	 */
	private static String cacheKey(LibraryNode node) {
		File file = LibraryNode.fileOf(node);
		if (file != null) return file.getPath();

		if (node instanceof LibraryNode.GroupNode group) {
			return "group:" + group.group().getKey();
		}

		return null;
	}

	private static String nameOf(LibraryNode node) {
		return node == null ? null : node.getName();
	}

	/**
	 * Gives the samples a rank before rank order is used, descending into
	 * containers whose children are already built.
	 */
	private void seedRanks(TreeItemBase<LibraryNode> node, boolean force) {
		// Only descend where the children are already built, so a sort change never
		// forces the whole library to load.
		if (!force && !node.hasBuiltChildren()) return;

		// The children are listed in their current order; only the file list below is re-sorted
		// for seeding.
		java.util.List<TreeItemBase<LibraryNode>> children = node.getChildren(true);

		// Only regular files are seeded; folders, groups and patterns never get a rank here.
		java.util.List<File> files = children.stream()
				.map(TreeItemBase::getValue)
				.map(LibraryNode::fileOf)
				.filter(file -> file != null && !file.isDirectory())
				// Position by name, case-insensitively.
				.sorted(java.util.Comparator.comparing(File::getName,
						String.CASE_INSENSITIVE_ORDER))
				.collect(java.util.stream.Collectors.toList());

		// Existing ranks are read through the memo and new ones are written through assignRank,
		// which also updates the memo, so the comparator built next sees them.
		LibrarySort.seedRanks(files, this::rankFor, this::assignRank);

		for (TreeItemBase<LibraryNode> child : children) {
			if (isContainer(child.getValue())) {
				// force is false below the top, so a folder whose children were never built is
				// skipped rather than loaded.
				seedRanks(child, false);
			}
		}
	}

	/**
	 * Moves the selected sample in the rank order by re-writing only its own rank,
	 * which slots it among its neighbours without renumbering anything else.
	 */
	private void moveSelected(Move move) {
		if (sortMode != LibrarySort.Mode.RANK) return;

		TreeItem<LibraryNode> selected = treeView.getSelectionModel().getSelectedItem();
		// Only the hidden root lacks a parent; it cannot be moved.
		if (selected == null || selected.getParent() == null) return;

		File file = LibraryNode.fileOf(selected.getValue());
		if (file == null || file.isDirectory()) return;

		// Siblings are taken in displayed order, which is the current sort, so an index step
		// matches what the user sees. Non-file rows are skipped so folders are never used as
		// neighbours.
		java.util.List<File> siblings = selected.getParent().getChildren().stream()
				.map(TreeItem::getValue)
				.map(LibraryNode::fileOf)
				.filter(f -> f != null && !f.isDirectory())
				.collect(java.util.stream.Collectors.toList());

		int index = siblings.indexOf(file);
		int count = siblings.size();
		// Defensive: the selected file should always be among its own siblings.
		if (index < 0) return;

		Double before;
		Double after;

		// For UP with siblings a, b, c, d and the file at d (index 3), before is b's rank and
		// after is c's, so d gets a rank between them and sorts just above c. A missing or
		// unranked neighbour is null and is handled as an open end.
		switch (move) {
			case UP:
				if (index == 0) return;
				before = index >= 2 ? rankFor(siblings.get(index - 2)) : null;
				after = rankFor(siblings.get(index - 1));
				break;
			case DOWN:
				// Already last: there is nothing below to pass.
				if (index >= count - 1) return;
				before = rankFor(siblings.get(index + 1));
				after = index + 2 < count ? rankFor(siblings.get(index + 2)) : null;
				break;
			case TOP:
				if (index == 0) return;
				before = null;
				after = rankFor(siblings.get(0));
				break;
			case BOTTOM:
				if (index == count - 1) return;
				// The last sibling's rank, with no upper neighbour, puts the file one step beyond
				// it.
				before = rankFor(siblings.get(count - 1));
				after = null;
				break;
			default:
				return;
		}

		applyReorderRank(file, before, after);

		// Keep the moved sample selected so a run of reorders acts on it each time.
		treeView.getSelectionModel().select(selected);
	}

	/**
	 * Writes the new rank for a reorder. Between two neighbours it takes a rank
	 * between them, with a single neighbour it steps one unit beyond it in the
	 * current direction, and with none it uses 1. The tree is then re-sorted so
	 * the move is visible at once.
	 */
	private void applyReorderRank(File file, Double before, Double after) {
		double newRank;

		// With an open end the step follows the sort direction: ascending with before ranked 4
		// gives 5, descending gives 3, so the file sorts past its neighbour either way.
		if (before != null && after != null) {
			newRank = LibrarySort.rerankBetween(before, after);
		} else if (before != null) {
			newRank = sortAscending ? before + 1 : before - 1;
		} else if (after != null) {
			newRank = sortAscending ? after - 1 : after + 1;
		} else {
			newRank = 1;
		}

		assignRank(file, newRank);
		// The rank memo already holds the new value, but folder keys aggregated from the old rank
		// must be dropped.
		invalidateRankCache();
		// Setting the comparator again re-sorts the tree, so the move shows at once.
		root().ifPresent(root -> root.setChildComparator(buildComparator()));
	}

	private java.util.Optional<LibraryTreeItem> root() {
		return treeView.getRoot() instanceof LibraryTreeItem root
				? java.util.Optional.of(root) : java.util.Optional.empty();
	}

	/**
	 * The identifier of a sample file, computed at most once per file.
	 */
	private String identifierFor(File file) {
		if (file == null) return null;

		// computeIfAbsent stores nothing when the provider returns null, so a file without an
		// identifier is asked again on the next call.
		return identifierCache.computeIfAbsent(file.getPath(),
				path -> new FileWaveDataProvider(path).getIdentifier());
	}

	/**
	 * The library record for a sample file, or null when the file is a directory,
	 * there is no library, or the file has no record in the library.
	 */
	private WaveDetails detailsFor(File file) {
		if (file == null || file.isDirectory()) return null;

		org.galbenia.audio.AudioLibrary lib = library == null ? null : library.getLibrary();
		if (lib == null) return null;

		String id = identifierFor(file);
		if (id == null) return null;

		// A null identifier or a file the library does not know both yield null, which sorts as
		// "no value".
		return lib.get(id);
	}

	/**
	 * The rank of a sample file, or null when it is unranked. The answer is
	 * memoised on the path until {@link #invalidateRankCache} discards it.
	 */
	private Double rankFor(File file) {
		if (file == null || file.isDirectory()) return null;

		String path = file.getPath();
		if (rankResolved.contains(path)) {
			return rankCache.get(path);
		}

		WaveDetails details = detailsFor(file);
		Double rank = details == null ? null : details.getRank();

		rankResolved.add(path);
		if (rank != null) rankCache.put(path, rank);

		return rank;
	}

	/**
	 * The duration of a sample file in seconds, derived from its library record,
	 * or null when it is not known.
	 */
	private Double durationFor(File file) {
		WaveDetails details = detailsFor(file);
		if (details == null) return null;

		int sampleRate = details.getSampleRate();
		int frameCount = details.getFrameCount();
		// Zero or negative figures give null rather than dividing; 88,200 frames at 44,100 Hz give
		// 2.0 seconds.
		if (sampleRate <= 0 || frameCount <= 0) return null;

		return (double) frameCount / sampleRate;
	}

	/**
	 * The last-modified time of a sample file in milliseconds, or null when it
	 * is not known.
	 */
	private Double modifiedFor(File file) {
		if (file == null || file.isDirectory()) return null;

		long modified = file.lastModified();
		// File.lastModified returns 0 for a missing or unreadable file, which becomes null here.
		return modified > 0 ? (double) modified : null;
	}

	private void assignRank(File file, double rank) {
		// Files that are directories or have no library record are skipped, so seeding cannot rank
		// a sample the library does not know.
		if (file == null || file.isDirectory()) return;

		org.galbenia.audio.AudioLibrary lib = library == null ? null : library.getLibrary();
		if (lib == null) return;

		String id = identifierFor(file);
		if (id == null) return;

		WaveDetails details = lib.get(id);
		if (details == null) return;

		details.setRank(rank);
		// The changed record is handed back to the library through include.
		lib.include(details);

		// The write already knows the value, so the cache takes it directly rather
		// than forgetting it and asking the library again.
		String path = file.getPath();
		rankCache.put(path, rank);
		rankResolved.add(path);
	}

	/**
	 * Forgets every rank and sort key derived from the library, so the next
	 * lookup reads it afresh.
	 */
	private void invalidateRankCache() {
		// The identifier memo is kept, since identifiers do not depend on ranks.
		rankCache.clear();
		rankResolved.clear();
		sortKeyCache.clear();
		sortKeyResolved.clear();
	}

	/**
	 * Prompts for a new name for the sample selected in the tree and renames the
	 * sample in place.
	 *
	 * <p>A no-op when no regular file is selected, when the prompt is cancelled,
	 * or when the name is unchanged; a failed rename surfaces a message.</p>
	 */
	public void renameSelectedSample() {
		TreeItem<LibraryNode> selectedItem = treeView.getSelectionModel().getSelectedItem();
		if (selectedItem == null) return;

		File selected = LibraryNode.fileOf(selectedItem.getValue());
		if (selected == null || selected.isDirectory()) return;

		// The prompt is filled with the current name; cancelling returns empty and ends the rename
		// before any check runs.
		Optional<String> requested = SampleRenameDialog.prompt(
				"Rename", "Rename \"" + selected.getName() + "\" to:",
				selected.getName());
		if (requested.isEmpty()) return;

		// The warning comes only after a name is chosen, so a cancelled rename never shows it.
		if (isSampleReferenced(selected)) {
			boolean proceed = confirm("\"" + selected.getName()
					+ "\" is referenced by one or more category filters or sources"
					+ " on this scene. Renaming the file will not update those"
					+ " references, and the sample may no longer match them."
					+ "\n\nRename anyway?");
			if (!proceed) return;
		}

		SampleRenameOperation.Result result =
				new SampleRenameOperation(selected).rename(requested.get());
		// Any status other than success or unchanged, including a failed rename, shows the message
		// carried by the result.
		switch (result.status()) {
			case SUCCESS -> applyRenameToTree(selectedItem, result.renamedFile());
			case UNCHANGED -> { /* nothing to do */ }
			default -> displayError(result.message());
		}
	}

	/**
	 * Whether the current scene references the sample file, checked by its
	 * canonical path, or by its absolute path when that cannot be resolved.
	 */
	private boolean isSampleReferenced(File sample) {
		if (scene == null || sample == null) return false;

		try {
			// The scene is asked by canonical path first; if the path cannot be resolved the
			// absolute path is used instead.
			return scene.checkResourceUsed(sample.getCanonicalPath());
		} catch (IOException ignored) {
			return scene.checkResourceUsed(sample.getAbsolutePath());
		}
	}

	/**
	 * Re-displays the renamed sample and keeps the selection on it. When the
	 * sample's parent is a library tree item, only that parent re-reads its
	 * children; otherwise the library contents are updated in full.
	 */
	private void applyRenameToTree(TreeItem<LibraryNode> original, File renamed) {
		TreeItem<LibraryNode> parent = original.getParent();
		if (parent instanceof LibraryTreeItem parentItem) {
			// reset followed by getChildren(false) rebuilds only this folder rather than the whole
			// library.
			parentItem.reset();
			parentItem.getChildren(false);
			// The library indexes the sound under its new file, as a full update does, so the
			// similar sounds show its new name.
			library.refresh();
			// selectInTree marks the selection as requested, so the listener accepts it and sends
			// the renamed sample to the library.
			selectInTree(renamed);
		} else {
			updateLibraryContents(() -> selectInTree(renamed));
		}
	}

	protected void selectAllTreeItems(TreeItem<LibraryNode> item, boolean selected) {
		if (item == null) return;

		// Rows that are not checkbox items are left unchanged, but their children are still
		// walked.
		if (item instanceof CheckBoxTreeItem) {
			((CheckBoxTreeItem<LibraryNode>) item).setSelected(selected);
		}

		item.getChildren().forEach(child -> selectAllTreeItems(child, selected));
	}

	protected void initDragAndDrop() {
		// Drops are accepted only once a library exists.
		copyOnDrag(treeView, () -> library != null);
		treeView.setOnDragDropped(this::dropToLibrary);

		// The last argument reports whether more than one row is selected when a drag starts.
		DragSupport.installAudioFileDragSource(treeView,
				this::resolveTreeDragPayload,
				() -> treeView.getSelectionModel() != null
						&& treeView.getSelectionModel().getSelectedItems() != null
						&& treeView.getSelectionModel().getSelectedItems().size() > 1);
	}

	/**
	 * Resolves the focused or selected tree row to a drag payload of its file,
	 * or an empty payload when the row has no file.
	 */
	private DragSupport.AudioFilePayload resolveTreeDragPayload() {
		TreeItem<LibraryNode> item = DragSupport.focusedOrSelected(treeView);
		File file = item == null ? null : LibraryNode.fileOf(item.getValue());
		return file == null ? DragSupport.AudioFilePayload.EMPTY
				: DragSupport.AudioFilePayload.fromFile(file);
	}

	/**
	 * Wires the search field's live note filtering and the add-to-category
	 * control that applies the current search text as a new filter. A null
	 * {@code searchField} is a no-op.
	 */
	protected void initSearch() {
		if (searchField == null) return;

		// Every typed character rebuilds the tree through updateLibrary; the library filter reads
		// the text again when it runs.
		searchField.setOnKeyTyped(e -> {
			updateNoteLists(true);
			updateSearchFilterButtonState();
		});

		if (addSearchFilterButton != null) {
			addSearchFilterButton.setDisable(true);
			addSearchFilterButton.setOnAction(e -> showSearchFilterMenu());
		}
	}

	private void updateSearchFilterButtonState() {
		if (addSearchFilterButton != null) {
			String text = searchField.getText();
			// Blank text disables the button, since a blank filter would match everything.
			addSearchFilterButton.setDisable(text == null || text.isBlank());
		}
	}

	protected void showSearchFilterMenu() {
		String searchText = searchField.getText();
		if (searchText == null || searchText.isBlank()) return;

		// The context is set before the menu shows, so the chosen category receives this text as
		// its filter.
		searchFilterMenuManager.setContext(searchText);
		searchFilterMenuManager.show(addSearchFilterButton, Side.BOTTOM, 0, 0);
	}

	/**
	 * Wires the controller to the scene it edits: builds the file library over
	 * the scene's sample rate, installs the library-scoping filter, readies the
	 * scene settings, prepares the combine box and patterns over the scene, and
	 * registers the busy listener for the dependent buttons.
	 *
	 * <p>A repeated call disposes the previous file library first.</p>
	 *
	 * @param scene the scene to edit; must be non-null
	 * @param playerCount the number of players, forwarded to the combine box
	 * @param assetProvider the asset metadata provider for the library, or null
	 */
	public void prepare(AudioScene<?> scene, int playerCount,
						org.galbenia.persist.assets.AssetInfoProvider assetProvider,
						CategoryController categories) {
		this.scene = scene;
		this.assetProvider = assetProvider;
		this.categories = categories;

		// Offer to keep a temporary sound when it is dragged out.
		DragSupport.setExternalDragListener(this::warnTemporary);

		if (library != null) {
			library.dispose();
		}

		library = new AudioLibraryUI(scene.getSampleRate());
		library.setProgressListener(this::updateProgress);
		// Repaints are always moved onto the event thread before touching the controls.
		library.setStatusRepaintListener(
				() -> javafx.application.Platform.runLater(this::updateProgressBar));
		library.addDetailsPendingListener(pending ->
				Platform.runLater(() ->
				pauseGate.set(AnalysisPauseGate.Reason.SELECTION_PENDING, pending)));
		// Re-sends the gate's current state, on the event thread, so the new library starts paused
		// if any reason still holds.
		Platform.runLater(pauseGate::reemit);
		// A file is shown only if it passes all three tests: the current search text, the tag
		// filter when one is set, and the category scope when a category controller is present.
		library.setFilter(f -> {
			if (!matchesSearch(searchField.getText(), f)) return false;
			if (tagFilter != null && !tagFilter.test(f)) return false;
			return this.categories == null || this.categories.isInScope(f);
		});
		// Pattern names are filtered by the search text alone.
		library.setPatternNameFilter(name -> matchesSearch(searchField.getText(), name));

		if (categories != null) {
			categories.setScopes(scopes);
		}

		// Order matters: channelPatterns must come from combine before updateLibrary, which hands
		// it the library and refreshes its patterns.
		sceneSettings.init(scene);
		combine.prepare(scene, playerCount, this);
		channelPatterns = combine.getChannelPatterns();

		getGeneratedOutput();

		updateLibrary();
		updateCategories();
		updateChannels();
		channelPatterns.updateChannelSelection();

		// Only the first call to prepare adds the busy listener.
		if (busyListenerAdded) return;
		busyListenerAdded = true;
		AppStatus.addBusyListener(() -> {
			selectAllButton.setDisable(AppStatus.isBusy());
			selectNoneButton.setDisable(AppStatus.isBusy());
			chooseLibraryButton.setDisable(AppStatus.isBusy());
			// Busy work pauses analysis through its own reason, so it resumes once the application
			// is idle and no other reason holds.
			pauseGate.set(AnalysisPauseGate.Reason.BUSY, AppStatus.isBusy());
			updateProgressBar();
		});
	}

	public void start() {
		this.sceneSettings.update();
		updateSources();
		// Disk usage is refreshed on a schedule once the settings have been updated.
		schedule(this::updateDiskSpace, 60);
	}

	public SceneSettingsController getSceneSettings() { return sceneSettings; }
	public void setSceneSettings(SceneSettingsController sceneSettings) {
		this.sceneSettings = sceneSettings;
	}

	public void setSceneChangeHandler(AudioSceneChangeHandler changeHandler) {
		channelPatterns.setSceneChangeHandler(changeHandler);
	}

	public void updateSources() {
		if (library == null) return;

		// Every note source is bound to the current library. The synthesizer factory is bound to
		// the library object present now, so this must run again after the library is replaced, as
		// submitLibraryUpdate does.
		this.scene.getPatternManager().getAllSources().forEach(source -> {
			if (source instanceof NoteAudioSourceBase nas) {
				nas.setSynthesizerFactory(this.library::getSynthesizer);
				nas.setPitchSource(this::capturedPitch);
			}
		});
	}

	/**
	 * Supplies a note source with the pitch captured for its sample by the group
	 * library, or null when none is available.
	 */
	private org.galbenia.audio.tone.KeyPosition<?> capturedPitch(FileWaveDataProvider provider) {
		if (library == null || library.getGroupLibrary() == null) return null;

		// The pitch map is keyed by File, so the provider's resource path is wrapped before
		// lookup; the cast is unchecked.
		return (org.galbenia.audio.tone.KeyPosition<?>)
				library.getGroupLibrary().capturedPitches().get(new File(provider.getResourcePath()));
	}

	public AudioLibrary setupLibrary(String library, DoubleConsumer progress) {
		File libraryFile;

		// A null location falls back to the default library root.
		if (library == null) {
			libraryFile = LibraryDestination.getDefaultLibraryRoot().toFile();
		} else {
			libraryFile = new File(library);
		}

		// Loads on the calling thread, unlike setLibraryRoot, which hands the load to a background
		// task.
		loadLibrary(libraryFile, progress);
		updateLibrary();
		return this.library.getLibrary();
	}

	public void loadImports() {
		if (this.library == null) return;
		// Runs through submitLibraryUpdate so the tree is rebuilt once the imports are in.
		submitLibraryUpdate(() -> loadImports(this.library));
	}

	protected void loadImports(AudioLibraryUI library) {
		if (library == null) throw new IllegalArgumentException();

		try {
			File imports = new File(SystemUtils.getSharedDestination(IMPORTS));
			if (!imports.exists()) return;

			// An unreadable directory is reported and skipped.
			if (!imports.canRead()) {
				warn("Cannot read imports directory " + imports);
				return;
			}

			File[] files = imports.listFiles();
			// listFiles returns null when the path is not a directory or cannot be read.
			if (files == null) return;

			// Each listed file is deleted only when it was imported, so a file that failed to import
			// is kept; the tree root is reset when anything was imported.
			boolean anyImported = false;
			for (File file : files) {
				if (!library.importFiles(List.of(file)).isEmpty()) {
					anyImported = true;
					file.delete();
				}
			}
			if (anyImported) {
				library.getRoot().reset();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setLibraryRoot(File root) {
		log("Setting library root to " + root);
		// The tag matches are recomputed only once the new library's tree is in place.
		submitLibraryUpdate(() -> loadLibrary(root, null), this::refreshTagFilter);
	}

	/**
	 * Applies a library change off the event thread and rebuilds the tree when
	 * the library catches up. The application is marked busy while the work runs.
	 *
	 * @param prepare work run before the tree is rebuilt, such as loading a new library
	 */
	protected void submitLibraryUpdate(Runnable prepare) {
		submitLibraryUpdate(prepare, null);
	}

	/**
	 * As {@link #submitLibraryUpdate(Runnable)}, with an additional step that runs
	 * on the event thread after the tree is rebuilt.
	 *
	 * @param prepare work run before the tree is rebuilt, such as loading a new library
	 * @param onCompleted work to run on the event thread once the tree is current
	 */
	protected void submitLibraryUpdate(Runnable prepare, Runnable onCompleted) {
		log("Submitting library update");
		submit(() -> {
			// Busy is set inside the task, so it covers only the time the work actually runs.
			AppStatus.setBusy(true);

			try {
				if (prepare != null) prepare.run();

				// The scene gets the library read at run time, then the scene is saved and the
				// note sources are rebound to it.
				scene.setLibrary(library.getLibrary());
				sceneSettings.saveScene();
				updateSources();

				library.refresh();
			} catch (Exception e) {
				// A failure is logged; the finally block still clears busy and rebuilds the tree.
				warn("Library update did not complete", e);
			} finally {
				AppStatus.setBusy(false);

				// The rebuild runs before onCompleted, so a completion step such as selectInTree
				// finds the new rows.
				Platform.runLater(() -> {
					updateNoteLists(true);
					if (onCompleted != null) onCompleted.run();
				});
			}
		});
	}

	public void addToLibrary(AudioModelOutput output) {
		// The output is turned into sound data and saved through the SoundData form.
		addToLibrary(getLibrary().soundDataForOutput(output));
	}

	/**
	 * Saves a rendered sample into the library: retains its temporary file, prompts
	 * for a name (proposing the current one), then imports it as that sound.
	 *
	 * @param sound the rendered sample to add, or null
	 */
	public void addToLibrary(SoundData sound) {
		// Retain the temporary file before asking for a name, so a concurrent
		// cleanup pass cannot reclaim it while the dialog is open.
		Runnable release = getLibrary().retain(
				sound == null || sound.getFile() == null ? null : new File(sound.getFile()));

		// A generated file carries a random key as its stem; suggest nothing for it.
		String stem = sound == null ? null : new SampleFileName(sound.getFile()).stem();
		// Example: a stem that is a generated random key proposes no name, while "bass_take2" is
		// offered as is.
		String suggested = GeneratedFileName.isRandomKey(stem) ? null : stem;

		submitImmediate("add-to-library", () -> {
			try {
				String name = retrieveSampleName(suggested);
				// A cancelled or blank name ends the task; the finally block still releases the
				// retained file.
				if (name == null || name.isBlank()) return;

				getLibrary().importSound(name, sound);
				updateLibraryContents();
			} finally {
				release.run();
			}
		});
	}

	public void addToLibrary(Supplier<WaveData> source) {
		submitImmediate("add-to-library", () -> {
			String name = retrieveSampleName();
			// The data is produced only after a non-blank name is chosen, so a cancel never
			// renders it.
			if (name == null || name.isBlank()) return;

			WaveData data = source.get();
			getLibrary().add(name, data);
			updateLibraryContents();
		});
	}

	/**
	 * Reports a dragged-out sound that is not in the library, offering once per
	 * file to add it.
	 *
	 * @param file the resolved source file, or null
	 */
	protected void warnTemporary(File file) {
		AudioLibraryUI lib = getLibrary();
		// Files already in the library need no offer; they are checked before being recorded as
		// offered.
		if (notices == null || lib == null || file == null || lib.isInLibrary(file)) return;

		// Offer each file only once.
		if (!offeredToKeep.add(file)) return;

		String name = new SampleFileName(file.getPath()).stem();
		notices.show("\"" + name + "\" is a temporary sound",
				"It isn't in your library, and Rings clears temporary sounds. "
						+ "Add it to keep it.",
				"Add to Library",
				() -> addToLibrary(new SoundData(file.getPath())),
				TEMPORARY_NOTICE_TIME);
	}

	/** Attaches the view's transient banner. */
	public void setNotices(NoticeBanner notices) {
		this.notices = notices;
	}

	/**
	 * Prompts for a sample name, or returns null if the cancel button is pressed.
	 */
	protected String retrieveSampleName() { return retrieveSampleName(null); }

	/**
	 * Prompts for a sample name, pre-filling the field with {@code suggested} when
	 * it is non-null. Returns null if the cancel button is pressed or there is no
	 * library location.
	 */
	protected String retrieveSampleName(String suggested) {
		// Needs a library, that is, prepare must have run; with no library root the user is told
		// to choose a location first.
		if (getLibrary().getRoot() == null) {
			displayError("Please choose a library location before saving samples");
			return null;
		}

		return SampleRenameDialog.prompt("Save sample", "Sample name", suggested).orElse(null);
	}

	public AudioLibraryUI getLibrary() {
		return library;
	}

	/**
	 * Resolves a selected tree row to the sample file it should act on: a file
	 * row is its file, a group row is its first resolvable layer, and any other
	 * row has no sample.
	 */
	private File resolveSelection(LibraryNode node) {
		if (node instanceof LibraryNode.FileNode fileNode) {
			return fileNode.file();
		}

		if (node instanceof LibraryNode.GroupNode groupNode) {
			return firstLayerFile(groupNode.group());
		}

		return null;
	}

	/**
	 * Loads the pattern selected in the tree and opens it in the channel pattern
	 * view. Returns true when a pattern row was selected; a false return leaves
	 * the selection free to drive other interpretations.
	 */
	private boolean openSelectedPattern() {
		TreeItem<LibraryNode> selected = treeView.getSelectionModel().getSelectedItem();
		if (selected == null || !(selected.getValue() instanceof LibraryNode.PatternNode node)) {
			// Non-pattern rows return false, leaving Enter and other handling to the tree.
			return false;
		}

		List<org.galbenia.music.pattern.PatternElement> elements =
				library == null ? null : library.loadPattern(node);
		if (elements == null) {
			displayError("This pattern could not be opened.");
			// A pattern row that fails to load still returns true, so Enter is consumed after the
			// error is shown.
			return true;
		}

		channelPatterns.openPattern(elements);
		return true;
	}

	/**
	 * Resolves a group to the file of its first resolvable layer, or null when no
	 * layer resolves.
	 */
	private File firstLayerFile(Audio.AudioLayerGroup group) {
		// Layers are tried in order; a group whose first layer is missing resolves to the next
		// layer found in the library.
		for (Audio.AudioLayer layer : group.getLayersList()) {
			File f = resolveLayerFile(LibraryNode.audioRef(layer));
			if (f != null) return f;
		}
		return null;
	}

	/**
	 * Resolves a layer audio reference to a file in the library, or null when the
	 * member is missing.
	 */
	private File resolveLayerFile(String audioRef) {
		return getLibrary() == null ? null : getLibrary().resolveMember(audioRef);
	}

	/**
	 * The sample file currently selected in the library tree, or null when
	 * nothing selected resolves to a regular file.
	 */
	public File getSelectedFile() {
		TreeItem<LibraryNode> selected = treeView.getSelectionModel().getSelectedItem();
		if (selected == null) return null;
		File file = LibraryNode.fileOf(selected.getValue());
		return file == null || file.isDirectory() ? null : file;
	}

	public List<GeneratedPattern> getAllPatterns() {
		// Assumes the pattern list's root is a GeneratedPattern and returns its direct children.
		return ((GeneratedPattern) getChannelPatterns().getPatternList().getRoot()).children().toList();
	}

	public ChannelPatternController getChannelPatterns() { return channelPatterns; }

	public void updateLibraryContents() {
		if (this.library == null) return;
		// Resetting the root drops the built rows, so the rebuild reads the library contents
		// again.
		submitLibraryUpdate(() -> library.getRoot().reset());
	}

	/**
	 * Rebuilds the library tree from the updated contents and runs an action on the
	 * event thread once the tree is current.
	 *
	 * @param onCompleted the action to run once the tree is current; may be null
	 */
	public void updateLibraryContents(Runnable onCompleted) {
		if (this.library == null) return;
		submitLibraryUpdate(() -> library.getRoot().reset(), onCompleted);
	}

	private class TreeScopes extends LibraryScopeGroup {
		TreeScopes() {
			super(allNotesButton, categoryNotesButton, sourceNotesButton, uncategorizedNotesButton);
		}

		@Override
		protected void refresh() {
			// Rebuilding re-runs the library filter, whose category-scope test picks up the new
			// scope choice.
			updateLibrary();
		}
	}

	@Override
	public String savePattern(String name, java.util.List<org.galbenia.music.pattern.PatternElement> elements) {
		// Read into a local so the null check and the call use the same library even if prepare
		// replaces it meanwhile.
		AudioLibraryUI current = this.library;
		return current == null ? null : refreshAfterSave(current.savePattern(name, elements));
	}

	@Override
	public String saveUnderAvailableName(String requested,
										 java.util.List<org.galbenia.music.pattern.PatternElement> elements) {
		AudioLibraryUI current = this.library;
		return current == null
				? null
				: refreshAfterSave(current.saveUnderAvailableName(requested, elements));
	}

	private String refreshAfterSave(String id) {
		// A null identifier means nothing was saved, and the tree is left untouched.
		if (id != null) {
			// updateLibrary touches the tree, so off the event thread it is deferred there.
			if (Platform.isFxApplicationThread()) {
				updateLibrary();
			} else {
				Platform.runLater(this::updateLibrary);
			}
		}

		return id;
	}

	public void updateLibrary() {
		// Needs a library, that is, prepare must have run; with no root only the count and the
		// pattern view are refreshed.
		if (library.getRoot() != null) {
			// Record what is open and what is selected, so the rebuild below can
			// put both back.
			java.util.Set<String> expanded = new java.util.HashSet<>();
			if (treeView.getRoot() != null) {
				appendExpandedPaths(treeView.getRoot(), "", expanded);
			}

			TreeItem<LibraryNode> selected = treeView.getSelectionModel().getSelectedItem();
			String selectedPath = selected == null ? null : treePath(selected);

			library.getRoot().refresh();
			// Setting the root fires the root listener, which moves the count handlers and queues
			// a count.
			treeView.setRoot(library.getRoot());
			// The second argument is true while a search or an active tag filter narrows the tree.
			expand(treeView.getRoot(), !searchField.getText().isBlank() || (tagFilter != null && tagFilter.isActive()));

			// Marked as restoring so the put-back selection is neither taken as a new choice nor
			// undone by the listener.
			restoringSelection = true;
			try {
				restoreTreeState(treeView.getRoot(), "", expanded, selectedPath);
			} finally {
				restoringSelection = false;
			}

			// Sorting comes last, after the rows and their state are back in place.
			applySort();
		}

		queueCounts();

		channelPatterns.setLibrary(library);
		channelPatterns.refreshPatterns();
	}

	private void appendExpandedPaths(TreeItem<LibraryNode> item, String prefix, java.util.Set<String> paths) {
		// Paths begin at the root's name, so with a nameless root a top-level folder "Drums" is
		// recorded as "//Drums", matching treePath.
		String path = prefix + "/" + rowName(item);
		// Collapsed rows and everything under them are not recorded.
		if (!item.isExpanded()) return;

		paths.add(path);
		item.getChildren().forEach(c -> appendExpandedPaths(c, path, paths));
	}

	private void restoreTreeState(TreeItem<LibraryNode> item, String prefix,
								  java.util.Set<String> expanded, String selectedPath) {
		String path = prefix + "/" + rowName(item);

		// Rows sharing a name under the same path share a path, so each one matches and the last
		// one visited keeps the selection.
		if (path.equals(selectedPath)) {
			treeView.getSelectionModel().select(item);
		}

		if (expanded.contains(path)) {
			item.setExpanded(true);
		}

		// Only expanded rows are descended into, so a selected row under a collapsed one is not
		// selected again.
		if (!item.isExpanded()) return;
		item.getChildren().forEach(c -> restoreTreeState(c, path, expanded, selectedPath));
	}

	/**
	 * The row a mouse event lands on, or null when it lands off the rows, read
	 * from the picked node's enclosing cell.
	 */
	@SuppressWarnings("unchecked")
	private static TreeItem<LibraryNode> rowAt(MouseEvent e) {
		javafx.scene.Node node = e.getPickResult().getIntersectedNode();
		// The picked node is usually a label or graphic inside the cell, so the walk climbs its
		// parents to the enclosing TreeCell; an empty cell yields a null item.
		while (node != null && !(node instanceof javafx.scene.control.TreeCell)) {
			node = node.getParent();
		}
		return node == null ? null : ((javafx.scene.control.TreeCell<LibraryNode>) node).getTreeItem();
	}

	/** Puts the selection back on the row at the given path, if it still exists. */
	private void reselect(String path) {
		restoringSelection = true;
		try {
			// Cleared first, so if the path no longer exists, or is null, nothing stays selected.
			treeView.getSelectionModel().clearSelection();
			if (treeView.getRoot() != null) {
				// The empty expanded set leaves expansion as it is and only reselects.
				restoreTreeState(treeView.getRoot(), "", java.util.Set.of(), path);
			}
		} finally {
			restoringSelection = false;
		}
	}

	/** A row's position from the root by name, which is stable across rebuilds. */
	private static String treePath(TreeItem<LibraryNode> item) {
		// Example: a file "kick.wav" in "Drums" under a nameless root gives "//Drums/kick.wav".
		return item.getParent() == null ? "/" + rowName(item) : treePath(item.getParent()) + "/" + rowName(item);
	}

	/** A row's display name, which is what {@link #treePath} keys on. */
	private static String rowName(TreeItem<LibraryNode> item) {
		return item.getValue() == null ? "" : String.valueOf(item.getValue().getName());
	}

	/** Schedules a refresh of the included count, collapsing repeated requests. */
	private void queueCounts() {
		// Requests arriving before the queued update runs are absorbed into it.
		if (countQueued) return;
		countQueued = true;
		Platform.runLater(() -> {
			// Cleared before the work, so a request made during the update queues another one.
			countQueued = false;
			updateIncludedCount();
			// The category counts follow an include or exclude the same way.
			if (categories != null) categories.refreshIncludedCounts();
		});
	}

	/**
	 * Refreshes the "included" count. The sounds are counted in a background
	 * task, and a generation number makes a later call supersede an earlier one.
	 */
	private void updateIncludedCount() {
		if (includedCountLabel == null) return;

		// Incremented on the event thread; only the task holding the latest number may write the
		// label.
		int generation = ++countGeneration;

		if (treeView.getRoot() instanceof LibraryTreeItem root) {
			// Build the root's children on the event thread before counting.
			root.getChildren(true);

			submitImmediate("library-included-count", () -> {
				java.util.List<LibraryTreeItem> sounds = root.sounds().toList();
				long included = sounds.stream()
						.filter(javafx.scene.control.CheckBoxTreeItem::isSelected)
						.count();

				// %,d groups digits, so 1204 of 3500 reads "1,204 of 3,500 included" in an English
				// locale.
				String text = String.format("%,d of %,d included", included, sounds.size());
				Platform.runLater(() -> {
					// An older count finishing after a newer one is started is dropped.
					if (generation == countGeneration) includedCountLabel.setText(text);
				});
			});
		} else {
			// No library tree to count.
			includedCountLabel.setText("");
		}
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
		// Does nothing without a category controller.
		if (this.categories != null) this.categories.updateChannels();
	}

	protected int getCurrentList() {
		// Always the first list here; drop hands this index to revealNoteList after importing into
		// a filter.
		return 0;
	}

	protected void revealNoteList(int index) {
		// Here this only logs the request.
		warn("Trying to reveal note list " + index);
	}

	public void updateNoteLists(boolean includeLibrary) {
		// With false nothing is refreshed.
		if (includeLibrary) updateLibrary();
	}

	protected synchronized void updateProgress(double progress) {
		// The reported value is not applied; each call queues a task that waits two seconds and
		// then redraws the bar from the library's own progress on the event thread.
		submitImmediate("library-update-progress", () -> {
			try {
				Thread.sleep(2000);
				Platform.runLater(this::updateProgressBar);
			} catch (InterruptedException e) {
				// Restores the interrupt flag so the task's executor still sees the interruption.
				Thread.currentThread().interrupt();
			}
		});
	}

	/**
	 * Reports whether a transport session is playing, so library analysis pauses
	 * while it plays. Resuming is debounced downstream so analysis does not
	 * flicker, and pausing is immediate.
	 *
	 * @param playing true while a session is playing, false otherwise
	 */
	public void setTransportPlaying(boolean playing) {
		pauseGate.set(AnalysisPauseGate.Reason.TRANSPORT_PLAYING, playing);
	}

	/**
	 * Drives the active {@link AudioLibraryUI}'s analysis queue from the combined pause
	 * requests. Pausing takes effect at once; resuming waits out a short debounce so a
	 * quick stop-and-relaunch does not flip the queue.
	 *
	 * @param paused true to pause analysis, false to allow it to resume once quiet
	 */
	private void applyAnalysisPause(boolean paused) {
		if (library == null) return;

		if (paused) {
			// Stops any pending resume so one scheduled before this pause cannot fire after it.
			if (analysisResumeDebounce != null) analysisResumeDebounce.stop();
			library.pause();
			updateProgressBar();
		} else {
			// Created on the first resume request and reused after that.
			if (analysisResumeDebounce == null) {
				analysisResumeDebounce = new PauseTransition(Duration.millis(ANALYSIS_RESUME_DEBOUNCE_MS));
				analysisResumeDebounce.setOnFinished(e -> {
					// Checked again at the end of the quiet period, so analysis resumes only if no
					// reason has come back and a library is still present.
					if (library != null && !pauseGate.isPaused()) {
						library.resume();
						updateProgressBar();
					}
				});
			}
			// Restarting the timer extends the wait: a resume at 0 s and another at 0.3 s resume
			// analysis at 0.7 s.
			analysisResumeDebounce.playFromStart();
		}
	}

	protected void updateProgressBar() {
		if (library == null || library.getLibrary() == null) return;

		int queueSize = library.getLibrary().getPendingJobs();
		double progress = library.getLibrary().getProgress();

		// Below 10% the bar is indeterminate, so 0.05 shows as busy while 0.4 shows as 40%.
		progressBar.setProgress(progress < 0.1 ? -1.0 : progress);
		// Hidden when analysis is complete or paused.
		progressBar.setVisible(progress < 1.0 && !library.isPaused());

		LibraryAnalysisStatus analysisStatus = library.getAnalysisStatus();
		String status = analysisStatus.describe();
		String explanation = analysisStatus.getExplanation();

		if (libraryAnalysisLabel != null) {
			libraryAnalysisLabel.setText(status == null ? "" : status);
			libraryAnalysisLabel.setVisible(status != null);
			if (libraryAnalysisLabel.getTooltip() != null) {
				libraryAnalysisLabel.getTooltip().setText(explanation);
			}
		}

		if (progressTooltip != null) {
			// With more than one file queued the count is appended, for example "… (12 files
			// remaining)".
			if (queueSize <= 1) {
				progressTooltip.setText(explanation);
			} else {
				progressTooltip.setText(explanation + " (" + queueSize + " files remaining)");
			}
		}

		if (libraryProgressIndicator != null) {
			// The indicator stays indeterminate longer, below 35%, and shows the fraction after
			// that.
			if (progress < 0.35) {
				libraryProgressIndicator.setProgress(-1);
			} else {
				libraryProgressIndicator.setProgress(progress);
			}

			libraryProgressIndicator.setVisible(progress < 1.0);
		}

		// The gate hands out the scan once per loaded library; loadLibrary rearms it for the next
		// library.
		if (otherModelFeaturesScan.claim(
				progress, analysisStatus.isChecking())) {
			// The refreshes run in one background task, which then schedules the
			// indicator's refresh on the event thread.
			submitImmediate("other-model-features", () -> {
				library.refreshOtherModelFeatures();
				library.refreshOtherTags();
				library.refreshRetiredAssets();
				Platform.runLater(this::updateMigrationIndicator);
			});
			// Tag matches are recomputed at the same point, since analysis has now produced the
			// tags they depend on.
			refreshTagFilter();
		}

		// Both indicators are brought up to date on every repaint.
		updateMigrationIndicator();
		updateAnalysisAvailabilityIndicator();
	}

	/**
	 * Summarizes what can be reclaimed: migrated files, other-model features,
	 * other tags, and retired assets.
	 */
	private LibraryCleanupSummary cleanupSummary() {
		if (library == null) return LibraryCleanupSummary.of();

		return LibraryCleanupSummary.of(library.getMigrationResult(),
				library.getOtherModelFeatures(), library.getOtherTags(),
				library.getRetiredAssets());
	}

	/**
	 * Shows or hides the deletion indicator to match whether there is
	 * anything worth reclaiming.
	 */
	private void updateMigrationIndicator() {
		if (migrationIndicator == null) return;
		boolean hasData = cleanupSummary().hasData();
		migrationIndicator.setVisible(hasData);
		// Unmanaged as well as hidden, so a hidden label takes no layout space.
		migrationIndicator.setManaged(hasData);
	}

	/**
	 * Asks for confirmation before deleting the reclaimable library data, then
	 * deletes it on a background task.
	 */
	private void showMigrationDialog() {
		LibraryCleanupSummary summary = cleanupSummary();
		// The summary is recomputed at click time; with nothing left to reclaim no dialog appears.
		if (!summary.hasData()) return;

		Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
		alert.setTitle("Free Up Disk Space");
		alert.setHeaderText(null);
		alert.setContentText(summary.message());

		ButtonType deleteButton = new ButtonType("Delete");
		ButtonType keepButton = new ButtonType("Keep For Now");
		alert.getButtonTypes().setAll(keepButton, deleteButton);

		Optional<ButtonType> response = alert.showAndWait();
		// Any other outcome, including closing the dialog, keeps the data.
		if (response.isPresent() && response.get() == deleteButton) {
			submitImmediate("library-cleanup", () -> {
				try {
					summary.delete();
				} finally {
					// Runs even if deletion throws, so the indicator is always refreshed from the
					// cleared state.
					library.clearCleanupState();
					Platform.runLater(this::updateMigrationIndicator);
				}
			});
		}
	}

	/**
	 * Shows or hides the audio-understanding-unavailable indicator to match
	 * the library's current capability.
	 */
	private void updateAnalysisAvailabilityIndicator() {
		if (analysisUnavailableIndicator == null) return;
		boolean unavailable = library != null && !library.isAudioUnderstandingAvailable();
		analysisUnavailableIndicator.setVisible(unavailable);
		analysisUnavailableIndicator.setManaged(unavailable);
	}

	/**
	 * Asks whether to retry audio understanding while it is unavailable, and
	 * retries it on a background task if asked to.
	 */
	private void showAnalysisUnavailableDialog() {
		// If understanding has become available, the indicator is simply refreshed and hidden.
		if (library == null || library.isAudioUnderstandingAvailable()) {
			updateAnalysisAvailabilityIndicator();
			return;
		}

		Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
		alert.setTitle("Audio understanding unavailable");
		alert.setHeaderText(null);
		alert.setContentText("Rings cannot listen to your audio right now, "
				+ "so finding similar sounds and the quality of audio Rings "
				+ "makes or blends are limited. Playback and browsing keep "
				+ "working. You can try again.");

		ButtonType retryButton = new ButtonType("Try Again");
		ButtonType notNowButton = new ButtonType("Not Now");
		alert.getButtonTypes().setAll(notNowButton, retryButton);

		Optional<ButtonType> response = alert.showAndWait();
		if (response.isPresent() && response.get() == retryButton) {
			submitImmediate("retry-audio-understanding", () -> {
				// The retry runs off the event thread; on success the library is refreshed so
				// analysis can run with it, and the dialog or indicator update returns to the
				// event thread.
				boolean recovered = library.retryAudioUnderstanding();
				if (recovered) library.refresh();
				Platform.runLater(() -> {
					updateAnalysisAvailabilityIndicator();
					if (!recovered) showAnalysisStillUnavailableDialog();
				});
			});
		}
	}

	private void showAnalysisStillUnavailableDialog() {
		Alert alert = new Alert(Alert.AlertType.INFORMATION);
		alert.setTitle("Audio understanding unavailable");
		alert.setHeaderText(null);
		alert.setContentText("Rings still cannot listen to your audio. It will "
				+ "try again the next time you open the library.");
		alert.showAndWait();
	}

	public void updateDiskSpace() {
		File dest = getGeneratedOutput();

		long totalSpace = dest.getTotalSpace();
		long freeSpace = dest.getFreeSpace();
		long usedSpace = totalSpace - freeSpace;
		// Example: 500 GB total with 125 GB free gives 375 GB used and 0.75, shown as "75.00%
		// used" and as three quarters of the bar.
		double percentUsed = (double) usedSpace / totalSpace;

		diskSpaceLabel.setText(String.format("%.2f%%", percentUsed * 100) + " used (" + formatBytes(freeSpace) + " free)");
		diskSpaceBar.setProgress(percentUsed);
	}

	protected void chooseLibrary() {
		DirectoryChooser chooser = new DirectoryChooser();
		chooser.setTitle("Choose Library Directory");

		// No owner window is given; cancelling returns null and nothing changes.
		File selected = chooser.showDialog(null);
		if (selected != null) setLibraryRoot(selected);
	}

	public void dropToLibrary(DragEvent event) {
		// Under the category or source scope a drop is imported into the selected filter; under
		// any other scope it is a plain import.
		if (!categoryNotesButton.isSelected() && !sourceNotesButton.isSelected()) {
			drop(event, null);
		} else {
			dropToFilter(event);
		}
	}

	public void dropToFilter(DragEvent event) {
		TreeNoteSource filter = categories.getSelectedFilter();

		if (filter == null) {
			NoteAudioChoice choice = categories.getSelectedChoice();

			if (choice != null) {
				// With no filter selected, the first tree source of the selected category is used
				// instead.
				filter = (TreeNoteSource) choice.getSources().stream()
						.filter(s -> s instanceof TreeNoteSource)
						.findFirst().orElse(null);
			}
		}

		// The source's first filter becomes the import target; with no source the drop is a plain
		// import.
		drop(event, filter == null ? null : (FileWaveDataProviderFilter) filter.getFilters().get(0));
	}

	protected void drop(DragEvent event, FileWaveDataProviderFilter filterTarget) {
		if (library == null) return;

		// Read on the event thread before the background task starts.
		int index = getCurrentList();
		// Drags that carry no files produce an empty list and complete as unsuccessful.
		List<File> files = event.getDragboard().hasFiles() ? event.getDragboard().getFiles() : Collections.emptyList();

		// A drag that carries a display name, dropped outside a filter, asks for the
		// sound's name first; any other drop imports directly.
		String displayName = DragSupport.resolveDisplayName(event.getDragboard());
		// Only a plain import of a named drag asks for a name; drops into a filter import
		// directly.
		if (displayName != null && !files.isEmpty() && filterTarget == null) {
			String chosen = retrieveSampleName(displayName);
			if (chosen == null) {
				// A cancelled name marks the drop as not completed.
				event.setDropCompleted(false);
				event.consume();
				return;
			}

			// Only the first dropped file is imported in this branch.
			importWithName(event, files.get(0), chosen);
			return;
		}

		submit(() -> {
			try {
				List<File> results;

				if (!files.isEmpty()) {
					// The library is saved right after the import, before the tree is rebuilt.
					results = library.importFiles(filterTarget, files);
					library.save();
				} else {
					results = Collections.emptyList();
				}

				if (!results.isEmpty()) {
					// After the rebuild a plain import selects its first new file, while a filter
					// import reveals the note list.
					updateLibraryContents(() -> {
						if (filterTarget == null) {
							selectInTree(results.get(0));
						} else {
							revealNoteList(index);
						}
					});
				}

				Platform.runLater(() -> {
					event.setDropCompleted(!results.isEmpty());
					event.consume();
				});
			} catch (Exception e) {
				e.printStackTrace();
				Platform.runLater(() -> {
					event.setDropCompleted(false);
					event.consume();
					displayError("The dropped files could not be imported.");
				});
			}
		});
	}

	/**
	 * Imports a single dropped sound under a name the user chose, then reveals it
	 * in the library tree.
	 *
	 * @param event the drop, completed once the import lands
	 * @param source the dropped file to import
	 * @param chosenName the name to give the sound
	 */
	private void importWithName(DragEvent event, File source, String chosenName) {
		submit(() -> {
			try {
				// The naming function gives the chosen name to whatever file it is asked about,
				// and only one file is passed.
				List<File> results = library.importFiles(List.of(source), f -> chosenName);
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
					displayError("The dropped file could not be imported.");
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

		// Clearing the search or the scope rebuilds the tree unfiltered, so a sound
		// excluded only by them becomes reachable.
		if (match == null && clearFiltersForReveal()) {
			root = treeView.getRoot();
			match = findFile(root, f);
		}

		if (match == null) return false;

		// Marked as requested so the selection listener accepts it as a choice and sends it to the
		// library.
		requestedSelection = true;
		try {
			treeView.getSelectionModel().select(match);
		} finally {
			requestedSelection = false;
		}

		// getRow returns -1 for a row hidden under a collapsed parent, and then nothing is
		// scrolled.
		int row = treeView.getRow(match);
		if (row >= 0) treeView.scrollTo(row);
		return true;
	}

	/**
	 * Clears the search field and shows every note, so a reveal is not invisible
	 * behind a filter that excludes the sound it lands on, and reloads the tree
	 * to reflect the change. Returns true when a filter was actually cleared.
	 */
	protected boolean clearFiltersForReveal() {
		boolean cleared = false;

		// The tag filter and the category scope test inside the library filter are left as they
		// are.
		if (searchField != null && !searchField.getText().isEmpty()) {
			searchField.clear();
			cleared = true;
		}

		if (allNotesButton != null && !allNotesButton.isSelected()) {
			allNotesButton.setSelected(true);
			cleared = true;
		}

		// A single rebuild covers both changes.
		if (cleared) updateNoteLists(true);

		return cleared;
	}

	private TreeItem<LibraryNode> findFile(TreeItem<LibraryNode> item, File target) {
		if (item == null) return null;

		File file = LibraryNode.fileOf(item.getValue());
		if (file != null && match(file, target)) return item;

		// Depth-first and parent before children, so the first match in display order wins.
		for (TreeItem<LibraryNode> child : item.getChildren()) {
			TreeItem<LibraryNode> result = findFile(child, target);

			if (result != null) {
				return result;
			}
		}

		return null;
	}

	/**
	 * Hands the tag vocabulary to the active {@link AudioLibraryUI}.
	 *
	 * @param tagVocabulary the tag vocabulary used for scoring
	 */
	public void setTagVocabulary(TagVocabulary tagVocabulary) {
		// Needs the library created by prepare.
		library.setTagVocabulary(tagVocabulary);
	}

	public void setTagGroups(Map<String, String> groups) {
		library.setTagGroups(groups);
	}

	@Override
	public TagModelVersion getCurrentTagVersion() {
		return library.getCurrentTagVersion();
	}

	@Override
	public TagVocabulary getTagVocabulary() {
		return library.getTagVocabulary();
	}

	protected void loadLibrary(File root, DoubleConsumer progress) {
		// The asset provider is set before the root, so the load below uses it.
		library.setAssetProvider(assetProvider);
		library.setRoot(root);
		library.getLibrary().setErrorListener(this::recordError);

		// Refresh the category suggestion candidates on the event thread before
		// the library loads.
		if (categories != null) {
			// Deferred to the event thread, since this may run on a background task.
			Platform.runLater(categories::refreshSuggestionCandidates);
		}

		library.load();

		// Imports go into the library just loaded.
		loadImports(library);

		// Re-arm the gate so the scan runs again once this library's analysis completes.
		otherModelFeaturesScan.rearm();
	}

	protected String channel(List<Integer> channels) {
		if (channels == null || channels.isEmpty()) return "";
		// Only the first channel counts: with channels [2] and names A, B, C the result is "C"; a
		// negative or out-of-range index gives "".
		if (channels.get(0) < 0) return "";

		if (scene.getChannelNames().size() <= channels.get(0)) {
			return "";
		}

		return scene.getChannelNames().get(channels.get(0));
	}

	/**
	 * Creates the categorization menus for tree items and for search results.
	 */
	protected void createCategorizationMenus() {
		List<CategoryFilterMenuManager.FilterOption<File>> options = List.of(
				new CategoryFilterMenuManager.FilterOption<>(
						"Equals",
						f -> f.isDirectory() ? (f.getName() + "/*") : f.getName(),
						(f, c) -> { categories.addTreeSource(c, createEqualsFilter(f)); updateLibrary(); },
						f -> addToNewCategory(createEqualsFilter(f))
				),
				new CategoryFilterMenuManager.FilterOption<>(
						"Starts with",
						f -> (f.isDirectory() ? f.getName() : prefixForFile(f)) + "*",
						(f, c) -> { categories.addTreeSource(c, createStartsWithFilter(f)); updateLibrary(); },
						f -> addToNewCategory(createStartsWithFilter(f))
				),
				new CategoryFilterMenuManager.FilterOption<>(
						"Ends with",
						f -> "*" + (f.isDirectory() ? f.getName() : suffixForFile(f)),
						(f, c) -> { categories.addTreeSource(c, createEndsWithFilter(f)); updateLibrary(); },
						f -> addToNewCategory(createEndsWithFilter(f))
				)
		);

		// The category choices are read from the scene each time a menu is built, not fixed at
		// creation.
		treeViewMenuManager = new CategoryFilterMenuManager<>(
				() -> scene.getPatternManager().getChoices(),
				options
		);

		searchFilterMenuManager = new CategoryFilterMenuManager<>(
				() -> scene.getPatternManager().getChoices(),
				"Add results to",
				(searchText, category) -> {
					categories.addTreeSource(category, createContainsFilter(searchText));
					updateLibrary();
				},
				searchText -> addToNewCategory(createContainsFilter(searchText))
		);
	}

	private FileWaveDataProviderFilter createEqualsFilter(File f) {
		// A folder is matched on its path relative to the library root, a file on its name alone.
		if (f.isDirectory()) {
			return new FileWaveDataProviderFilter(
					FileWaveDataProviderFilter.FilterOn.PATH,
					FileWaveDataProviderFilter.FilterType.EQUALS,
					scene.getLibrary().getRoot().getRelativePath(f.getPath())
			);
		} else {
			return new FileWaveDataProviderFilter(
					FileWaveDataProviderFilter.FilterOn.NAME,
					FileWaveDataProviderFilter.FilterType.EQUALS,
					f.getName()
			);
		}
	}

	private FileWaveDataProviderFilter createStartsWithFilter(File f) {
		if (f.isDirectory()) {
			return new FileWaveDataProviderFilter(
					FileWaveDataProviderFilter.FilterOn.PATH,
					FileWaveDataProviderFilter.FilterType.STARTS_WITH,
					scene.getLibrary().getRoot().getRelativePath(f.getPath())
			);
		} else {
			return new FileWaveDataProviderFilter(
					FileWaveDataProviderFilter.FilterOn.NAME,
					FileWaveDataProviderFilter.FilterType.STARTS_WITH,
					prefixForFile(f)
			);
		}
	}

	private FileWaveDataProviderFilter createEndsWithFilter(File f) {
		if (f.isDirectory()) {
			// Unlike the other two, the folder form matches the end of the path against the
			// folder's name rather than its relative path.
			return new FileWaveDataProviderFilter(
					FileWaveDataProviderFilter.FilterOn.PATH,
					FileWaveDataProviderFilter.FilterType.ENDS_WITH,
					f.getName()
			);
		} else {
			return new FileWaveDataProviderFilter(
					FileWaveDataProviderFilter.FilterOn.NAME,
					FileWaveDataProviderFilter.FilterType.ENDS_WITH,
					suffixForFile(f)
			);
		}
	}

	private FileWaveDataProviderFilter createContainsFilter(String searchText) {
		// A case-insensitive name match, so "snare" also matches "Big_SNARE_02.wav".
		return new FileWaveDataProviderFilter(
				FileWaveDataProviderFilter.FilterOn.NAME,
				FileWaveDataProviderFilter.FilterType.CONTAINS_IGNORE_CASE,
				searchText
		);
	}

	private void addToNewCategory(FileWaveDataProviderFilter filter) {
		categories.addCategoryWithFilter(filter);
		// The synthesize view is revealed, when wired, before the tree and the category menus
		// refresh.
		if (revealSynthesize != null) revealSynthesize.run();
		updateLibrary();
		updateCategories();
	}

	public IntConsumer getChannelSelectionListener() {
		return channelSelectionListener;
	}

	public void setChannelSelectionListener(IntConsumer channelSelectionListener) {
		this.channelSelectionListener = channelSelectionListener;
	}

	public void setCombine(CombineController combine) {
		this.combine = combine;
	}

	public void setSimilarity(SimilarityController similarity) {
		this.similarity = similarity;
	}

	public void setRevealSynthesize(Runnable revealSynthesize) {
		this.revealSynthesize = revealSynthesize;
	}

	public TreeView<LibraryNode> getTreeView() {
		return treeView;
	}

	public void setTreeView(TreeView<LibraryNode> treeView) {
		this.treeView = treeView;
	}

	public ProgressIndicator getLibraryProgressIndicator() {
		return libraryProgressIndicator;
	}

	public void setLibraryProgressIndicator(ProgressIndicator libraryProgressIndicator) {
		this.libraryProgressIndicator = libraryProgressIndicator;
	}

	public Slider getTreeDepthSlider() {
		return treeDepthSlider;
	}

	public void setTreeDepthSlider(Slider treeDepthSlider) {
		this.treeDepthSlider = treeDepthSlider;
	}

	public Button getSelectNoneButton() {
		return selectNoneButton;
	}

	public void setSelectNoneButton(Button selectNoneButton) {
		this.selectNoneButton = selectNoneButton;
	}

	public Button getSelectAllButton() {
		return selectAllButton;
	}

	public void setSelectAllButton(Button selectAllButton) {
		this.selectAllButton = selectAllButton;
	}

	public javafx.scene.control.ComboBox<String> getSortModeSelection() {
		return sortModeSelection;
	}

	public void setSortModeSelection(javafx.scene.control.ComboBox<String> sortModeSelection) {
		this.sortModeSelection = sortModeSelection;
	}

	public javafx.scene.control.ToggleButton getSortDirectionToggle() {
		return sortDirectionToggle;
	}

	public void setSortDirectionToggle(javafx.scene.control.ToggleButton sortDirectionToggle) {
		this.sortDirectionToggle = sortDirectionToggle;
	}

	public TextField getSearchField() {
		return searchField;
	}

	/**
	 * Attaches the tag filter and pushes every filter change into the note list,
	 * so toggling a tag re-scopes the library like a search or category change.
	 *
	 * @param tagFilter the owning filter
	 */
	public void setTagFilter(LibraryTagFilter tagFilter) {
		this.tagFilter = tagFilter;
		// Every filter change rebuilds the tree, which re-runs the library filter.
		tagFilter.setOnChange(() -> updateNoteLists(true));
	}

	/**
	 * Recomputes the tag-filter matches against the current library off the
	 * event thread, publishing them on the event thread only if the generation
	 * and library are still current.
	 */
	public void refreshTagFilter() {
		if (tagFilter == null || library == null) return;

		// The UI library and its underlying library are both captured, so a result for either one
		// after it is replaced is dropped.
		AudioLibraryUI lib = library;
		AudioLibrary scanned = lib.getLibrary();
		int generation = tagFilterGeneration.incrementAndGet();

		submitImmediate("tag-matches", () -> {
			Map<String, Set<String>> matches = lib.refreshTagMatches();

			Platform.runLater(() -> {
				// All three must still hold: no newer refresh started, the same UI library, and
				// the same underlying library; after two quick library changes only the second
				// refresh publishes.
				if (generation == tagFilterGeneration.get()
						&& library == lib
						&& lib.getLibrary() == scanned) {
					tagFilter.setMatches(matches);
				}
			});
		});
	}

	public void setSearchField(TextField searchField) {
		this.searchField = searchField;
	}

	public void setAddSearchFilterButton(Button addSearchFilterButton) {
		this.addSearchFilterButton = addSearchFilterButton;
	}

	public Label getDiskSpaceLabel() {
		return diskSpaceLabel;
	}

	public void setDiskSpaceLabel(Label diskSpaceLabel) {
		this.diskSpaceLabel = diskSpaceLabel;
	}

	public ProgressBar getDiskSpaceBar() {
		return diskSpaceBar;
	}

	public void setDiskSpaceBar(ProgressBar diskSpaceBar) {
		this.diskSpaceBar = diskSpaceBar;
	}

	public RadioButton getAllNotesButton() {
		return allNotesButton;
	}

	public void setAllNotesButton(RadioButton allNotesButton) {
		this.allNotesButton = allNotesButton;
	}

	public RadioButton getCategoryNotesButton() {
		return categoryNotesButton;
	}

	public void setCategoryNotesButton(RadioButton categoryNotesButton) {
		this.categoryNotesButton = categoryNotesButton;
	}

	public RadioButton getSourceNotesButton() {
		return sourceNotesButton;
	}

	public void setSourceNotesButton(RadioButton sourceNotesButton) {
		this.sourceNotesButton = sourceNotesButton;
	}

	public RadioButton getUncategorizedNotesButton() {
		return uncategorizedNotesButton;
	}

	public void setUncategorizedNotesButton(RadioButton uncategorizedNotesButton) {
		this.uncategorizedNotesButton = uncategorizedNotesButton;
	}

	public ProgressBar getProgressBar() {
		return progressBar;
	}

	public void setProgressBar(ProgressBar progressBar) {
		this.progressBar = progressBar;
	}

	public void setLibraryAnalysisLabel(Label libraryAnalysisLabel) {
		this.libraryAnalysisLabel = libraryAnalysisLabel;
	}

	public void setIncludedCountLabel(Label includedCountLabel) {
		this.includedCountLabel = includedCountLabel;
	}

	public void setPauseAnalysisButton(ToggleButton pauseAnalysisButton) {
		this.pauseAnalysisButton = pauseAnalysisButton;
	}

	public void setMigrationIndicator(Label indicator) {
		this.migrationIndicator = indicator;

		if (indicator != null) {
			// Only a click handler is added here; updateMigrationIndicator decides visibility.
			indicator.setOnMouseClicked(e -> showMigrationDialog());
		}
	}

	public void setAnalysisUnavailableIndicator(Label indicator) {
		this.analysisUnavailableIndicator = indicator;

		if (indicator != null) {
			// A click opens the retry dialog; updateAnalysisAvailabilityIndicator decides
			// visibility.
			indicator.setOnMouseClicked(e -> showAnalysisUnavailableDialog());
		}
	}

	public Button getChooseLibraryButton() {
		return chooseLibraryButton;
	}

	public void setChooseLibraryButton(Button chooseLibraryButton) {
		this.chooseLibraryButton = chooseLibraryButton;
	}

	/**
	 * Passes a live-playback handle to the channel pattern view.
	 *
	 * @param livePlayback the handle, or null
	 */
	public void setLivePlaybackHandle(LivePlaybackHandle livePlayback) {
		if (channelPatterns != null) {
			channelPatterns.setLivePlaybackHandle(livePlayback);
		}
	}

	/**
	 * The guard for quitting the application: ends the channel view's live
	 * session, then allows the quit.
	 *
	 * @return the quit guard
	 */
	public BooleanSupplier getLivePlaybackQuitListener() {
		return () -> {
			if (channelPatterns != null) {
				channelPatterns.endLiveSession();
			}
			// Always allows the quit, after ending any live session.
			return true;
		};
	}

	public BooleanSupplier getLibraryQuitListener() {
		return () -> {
			AudioLibraryUI current = library;
			// With no library the quit is allowed; otherwise the result of saving on quit decides.
			return current == null || current.saveOnQuit();
		};
	}
}
