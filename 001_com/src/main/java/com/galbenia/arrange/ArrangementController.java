/*
 * Builds and wires the main arrangement screen of a JavaFX audio application. It takes the
 * FXML-injected widgets, hands groups of them to sub-controllers for the library, audio models,
 * categories, scene audio, population and walkthrough, and keeps a 3D viewer world in step with
 * the current audio scene. Calls must come in a fixed order: initialize() after FXML injection,
 * then prepare() with the scene and mixer, then start(), which relies on the scene and controllers
 * set up by the earlier steps. Section and break edits go through the channel patterns' runEdit
 * and end by rebuilding the tables from the scene and redrawing the scene view. Spatial data and
 * selection events arrive through the listener methods and are forwarded to the sound data hub,
 * the spatial user experience and the audio controller, each ending in updateSceneView().
 */
package com.galbenia.arrange;

import com.galbenia.Rings;
import com.galbenia.audio.auhost.AUCaptureStaging;
import com.galbenia.audio.auhost.ui.AUCaptureDialog;
import com.galbenia.audio.auhost.ui.AUStagingView;
import com.galbenia.audio.generative.ui.AudioModelController;
import com.galbenia.audio.pattern.GeneratedPattern;
import com.galbenia.audio.pattern.PatternNoteTimeseries;
import com.galbenia.audio.pattern.ui.ChannelPatternController;
import com.galbenia.audio.pattern.ui.LibraryController;
import com.galbenia.audio.pattern.ui.MidiExplorerController;
import com.galbenia.audio.pattern.ui.SceneAudioController;
import com.galbenia.audio.sculpting.MediaBrushMergeController;
import com.galbenia.audio.ui.AudioMixerController;
import com.galbenia.audio.ui.AudioSceneChangeHandler;
import com.galbenia.audio.ui.AudioSceneUserExperience;
import com.galbenia.audio.ui.AudioView;
import com.galbenia.audio.ui.CategoryController;
import com.galbenia.audio.ui.DragSupport;
import com.galbenia.audio.ui.LibraryFeatures;
import com.galbenia.audio.ui.LibraryNode;
import com.galbenia.audio.ui.RenderOnSelectionCache;
import com.galbenia.audio.ui.SpatialAnalysisIndicator;
import com.galbenia.camera.TrackballCamera;
import com.galbenia.scenetree.NodeCheckBoxTreeItem;
import com.galbenia.scenetree.ScenePresentation;
import com.galbenia.scenetree.SceneTreeModel;
import com.galbenia.ui.AppStatus;
import com.galbenia.ui.FXController;
import com.galbenia.ui.optimize.PerformanceMonitorController;
import com.galbenia.ui.optimize.PopulationControlsController;
import com.galbenia.viewer.RingsViewerModel;
import com.galbenia.viewer.RingsViewerWorld;
import com.galbenia.walkthrough.WalkthroughIntegration;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.IntConsumer;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Accordion;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Slider;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.TreeView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Box;
import javafx.scene.shape.Circle;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.scene.web.WebView;

import org.galbenia.audio.CellFeatures;
import org.galbenia.audio.api.Audio;
import org.galbenia.audio.data.FileWaveDataProviderFilter;
import org.galbenia.audio.data.WaveDetailsNode;
import org.galbenia.collect.PackedCollection;
import org.galbenia.color.ShadableSurface;
import org.galbenia.heredity.Genome;
import org.galbenia.heredity.ProjectedGenome;
import org.galbenia.music.notes.NoteAudioNode;
import org.galbenia.music.notes.NoteAudioSource;
import org.galbenia.persist.assets.AssetInfoProvider;
import org.galbenia.spatial.GenomicNetwork;
import org.galbenia.spatial.GenomicTimeseries;
import org.galbenia.spatial.SoundDataHub;
import org.galbenia.spatial.SpatialData;
import org.galbenia.spatial.SpatialDataHub;
import org.galbenia.spatial.SpatialDataListener;
import org.galbenia.spatial.SpatialSelectionListener;
import org.galbenia.spatial.SpatialTimeseries;
import org.galbenia.spatial.TemporalSpatialContext;
import org.galbenia.spatial.series.AudioModelOutput;
import org.galbenia.spatial.series.SoundDataTimeseries;
import org.galbenia.studio.AudioScene;
import org.galbenia.studio.arrange.SceneSection;
import org.galbenia.studio.generate.AudioCategory;
import org.galbenia.studio.generate.AudioModel;

/**
 * The class declares no superclass, so the helpers it calls without defining them (positionCamera,
 * createTooltip, warn, log, submitImmediate) come from the implemented interfaces. The spatial
 * callbacks selected, published and scan at the end of the class fulfil the two spatial listener
 * interfaces.
 */
public class ArrangementController implements FXController,
		SpatialDataListener<SpatialTimeseries>,
		SpatialSelectionListener<SpatialTimeseries>,
		ArrangementCameraPresets,
		LibraryFeatures, CellFeatures {
	/**
	 * URL of the support page loaded into the Help tab's {@link WebView}.
	 */
	public static final String SUPPORT_PAGE = "https://www.support-site.example/support-embed";

	/**
	 * Labeled web-page shortcuts to sample sources.
	 */
	public static final Map<String, String> webFavorites = Map.of(
		"Splice", "https://splice.com/sounds",
		"TwoShot", "https://www.twoshot.ai/sounds",
		"FreeSound", "https://freesound.org/",
		"Looperman", "https://www.looperman.com/loops",
		"LANDR Samples", "https://samples.landr.com/",
		"Loopcloud", "https://sounds.loopcloud.com/",
		"Loopmasters", "https://www.loopmasters.com/",
		"Sample Focus", "https://samplefocus.com/");

	/**
	 * View-mode codes accepted by setViewMode; any other value makes it throw
	 * IllegalArgumentException before any size or visibility is applied.
	 */
	public static final int FULL_VIEW = 0;
	public static final int TOP_VIEW = 1;
	public static final int COMPACT_VIEW = 2;

	public static final int defaultViewWidth = 500;
	public static final int defaultViewHeight = 340;
	/**
	 * defaultMainHeight is the content height in full view, and setViewMode subtracts fixed
	 * offsets from it for the smaller modes; the player strip height is added back on top, so the
	 * full total is 740 + 120 = 860.
	 */
	public static final int defaultMainHeight = 740;
	public static final int defaultPlayerHeight = 120;
	public static final int defaultTotalHeight = defaultMainHeight + defaultPlayerHeight;

	/**
	 * Upper width limits applied to the top, main and split panes: compact view uses 565, full and
	 * top views both use 1225.
	 */
	public static final double fullViewMaxWidth = 1225.0;
	public static final double compactViewMaxWidth = 565.0;

	/**
	 * Indices into projectTabs. They overlap numerically with the outputTabs indices below, so
	 * each constant is only meaningful for its own TabPane.
	 */
	public static final int BROWSE_TAB_INDEX = 0;
	public static final int PROJECT_TAB_INDEX = 1;
	public static final int RECORD_TAB_INDEX = 2;
	public static final int HELP_TAB_INDEX = 3;
	/**
	 * Indices into outputTabs. ARRANGE_TAB_INDEX is 3, the same value the tab listener in
	 * initialize() treats as the timeline view, and FIND_TAB_INDEX is 1, the value setViewMode
	 * tests when leaving full view.
	 */
	public static final int ORGANIZE_TAB_INDEX = 0;
	public static final int FIND_TAB_INDEX = 1;
	public static final int GENERATE_TAB_INDEX = 2;
	public static final int ARRANGE_TAB_INDEX = 3;

	private static final boolean ENABLE_EMBEDDED_BROWSER = false;

	@FXML
	private AnchorPane top;

	@FXML
	private StackPane mainPane;

	@FXML
	private SplitPane masterSplitPane;

	@FXML
	private SplitPane topHalfPane;

	@FXML
	private VBox mainBox;

	@FXML
	private VBox audioPane;

	@FXML
	private StackPane scenePane;
	
	@FXML
	private TabPane projectTabs;

	@FXML
	private TabPane outputTabs;

	@FXML
	private Slider verticalPanSlider;

	@FXML
	private TableView<SceneSection> sectionTable;

	@FXML
	private TextField newMeasuresField;

	@FXML
	private Button addSectionButton;

	@FXML
	private Button removeSectionButton;

	@FXML
	private TableView<Integer> breakTable;

	@FXML
	private TextField newBreakField;

	@FXML
	private Button addBreakButton;

	@FXML
	private Button removeBreakButton;

	@FXML
	private ListView<GenomicNetwork> networkList;

	@FXML
	private TextField addCountField;

	@FXML
	private Button addPopButton;

	@FXML
	private TextField removeCountField;

	@FXML
	private Button removePopButton;

	@FXML
	private Button removeGenomeButton;

	@FXML
	private Button runCycleButton;

	@FXML
	private Slider cycleCountSlider;

	@FXML
	private Text totalNetworksDisplay;

	@FXML
	private Text totalIterationsDisplay;

	@FXML
	private Text averageScoreDisplay;

	@FXML
	private Text maxScoreDisplay;

	@FXML
	private ProgressBar progress;

	@FXML
	private Label versionLabel;

	@FXML
	private WebView webView;

	@FXML
	private HBox groupPane;

	@FXML
	private Accordion settingsAccordion;

	@FXML
	private VBox choicePane;

	@FXML
	private GridPane samplePane;

	@FXML
	private HBox browseBox;

	@FXML
	private HBox similarColumnBox;
	
	@FXML
	private TableView<AudioCategory> choiceTable;
	
	@FXML
	private TreeView<NoteAudioNode> audioTree;

	@FXML
	private ListView<NoteAudioSource> noteSourceList;

	@FXML
	private TreeView<LibraryNode> treeView;

	@FXML
	private ProgressIndicator libraryProgressIndicator;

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

	@FXML
	private VBox prototypesOverlay;

	@FXML
	private Button prototypesToggle;

	@FXML
	private GridPane prototypesGrid;

	@FXML
	private ProgressIndicator prototypesProgress;

	@FXML
	private Label prototypesStatusLabel;

	@FXML
	private HBox spatialPendingIndicator;

	@FXML
	private Slider treeDepthSlider;

	@FXML
	private Button selectAllButton;

	@FXML
	private Button selectNoneButton;

	@FXML
	private ComboBox<String> sortModeSelection;

	@FXML
	private ToggleButton sortDirectionToggle;

	@FXML
	private Button similarButton;

	@FXML
	private Label diskSpaceLabel;

	@FXML
	private ProgressBar diskSpaceBar;

	@FXML
	private CheckBox dawBox;

	@FXML
	private ToggleButton recordButton;

	@FXML
	private Button clearChannelsButton;

	@FXML
	private Circle bufferStatusIndicator;

	@FXML
	private Label bufferGapLabel;

	@FXML
	private HBox loopPane;

	@FXML
	private RadioButton loop0125;

	@FXML
	private RadioButton loop0250;

	@FXML
	private RadioButton loop0500;

	@FXML
	private RadioButton loop1000;

	@FXML
	private RadioButton loop2000;

	@FXML
	private RadioButton loop4000;

	@FXML
	private RadioButton loop8000;

	@FXML
	private RadioButton loop16000;

	@FXML
	private RadioButton loop32000;

	@FXML
	private RadioButton loopOff;

	@FXML
	private HBox channelPane;

	@FXML
	private ToggleButton channelButton1;

	@FXML
	private ToggleButton channelButton2;

	@FXML
	private ToggleButton channelButton3;

	@FXML
	private ToggleButton channelButton4;

	@FXML
	private ToggleButton channelButton5;

	@FXML
	private ToggleButton channelButton6;

	@FXML
	private ToggleButton channelButton7;

	@FXML
	private ToggleButton channelButton8;

	@FXML
	private Label dragExportChannel0;

	@FXML
	private Label dragExportChannel1;

	@FXML
	private Label dragExportChannel2;

	@FXML
	private Label dragExportChannel3;

	@FXML
	private Label dragExportChannel4;

	@FXML
	private Label dragExportChannel5;

	@FXML
	private Label dragExport;

	@FXML
	private Button timelinePlayButton;

	@FXML
	private Slider timelineTimeSlider;

	@FXML
	private Label timelineVolumeLabel;

	@FXML
	private Slider timelineVolumeSlider;

	@FXML
	private TextField searchField;

	@FXML
	private Button addSearchFilterButton;

	@FXML
	private TextField nameField;

	@FXML
	private ComboBox<String> channelSelection;

	@FXML
	private ComboBox<String> minScaleSelection;

	@FXML
	private ComboBox<String> maxScaleSelection;

	@FXML
	private CheckBox melodicBox;

	@FXML
	private ComboBox<Integer> maxScaleTraversalDepthSelection;
	
	@FXML
	private CheckBox seedBox;

	@FXML
	private Slider biasSlider;

	@FXML
	private RadioButton playbackAllChoice;

	@FXML
	private RadioButton playbackSelectedChoice;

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
	private Button clearProjectButton;

	@FXML
	private Button settingsButton;

	@FXML
	private Button saveButton;

	@FXML
	private Label midiNoteLabel;

	@FXML
	private Label samplePitchLabel;

	@FXML
	private ComboBox<String> samplePitchSelection;

	@FXML
	private Label sampleBpmLabel;

	@FXML
	private TextField sampleBpmField;

	@FXML
	private CheckBox sampleForwardBox;

	@FXML
	private CheckBox sampleReverseBox;

	@FXML
	private CheckBox sampleSynthBox;

	@FXML
	private Label splitDurationLabel;

	@FXML
	private ComboBox splitDurationSelection;

	@FXML
	private Button addTreeSourceButton;

	@FXML
	private Button removeNotesButton;

	@FXML
	private Button addChoiceButton;

	@FXML
	private Button removeChoiceButton;

	@FXML
	private GridPane filterPane;

	@FXML
	private ComboBox<FileWaveDataProviderFilter.FilterOn> filterOnSelection;

	@FXML
	private ComboBox<FileWaveDataProviderFilter.FilterType> filterTypeSelection;

	@FXML
	private TextField filterTextField;

	@FXML
	private Button applyFilterButton;

	@FXML
	private RadioButton allNotesButton;

	@FXML
	private RadioButton categoryNotesButton;

	@FXML
	private RadioButton sourceNotesButton;

	@FXML
	private RadioButton uncategorizedNotesButton;

	@FXML
	private ProgressBar progressBar;

	@FXML
	private Label libraryAnalysisLabel;

	@FXML
	private Label migrationIndicator;

	@FXML
	private Button chooseLibraryButton;

	@FXML
	private ListView<AUCaptureStaging.StagedGroup> recordingColumn1;

	@FXML
	private ListView<Audio.AudioLayer> recordingColumn2;

	@FXML
	private Button captureFromAUButton;

	@FXML
	private Button saveRecordingButton;

	@FXML
	private Button clearRecordingButton;

	/**
	 * Not injected: created in prepare() from the two recording columns and wired to the library
	 * and the mixer's audio view there.
	 */
	private AUStagingView captureStagingView;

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
	private ProgressBar generationProgressBar;

	@FXML
	private Slider generateCountSlider;

	@FXML
	private RadioButton randomGenerateChoice;

	@FXML
	private RadioButton similarGenerateChoice;

	@FXML
	private CheckBox mlCreativeBox;

	@FXML
	private Button generateButton;

	@FXML
	private Button removePatternButton;

	@FXML
	private Button clearPatternsButton;

	@FXML
	private Button addModelButton;

	@FXML
	private Button removeModelButton;

	@FXML
	private VBox modelSettingsPane;

	@FXML
	private TextField modelNameField;

	@FXML
	private TextArea modelConditionsArea;

	@FXML
	private ComboBox<String> modelConditionSelection;

	@FXML
	private Pane modelConditionsListPane;

	@FXML
	private ListView<String> modelConditionsList;

	@FXML
	private Button addModelConditionButton;

	@FXML
	private Button removeModelConditionButton;

	@FXML
	private RadioButton modelSampleChoice;

	@FXML
	private RadioButton modelPatternChoice;

	@FXML
	private RadioButton lowCreativityChoice;

	@FXML
	private RadioButton mediumCreativityChoice;

	@FXML
	private RadioButton highCreativityChoice;

	@FXML
	private Slider modelDurationSlider;

	@FXML
	private Label modelDurationLabel;

	@FXML
	private RadioButton randomModelGenerateChoice;

	@FXML
	private RadioButton similarModelGenerateChoice;

	@FXML
	private Slider modelGenerateCountSlider;

	@FXML
	private Button modelGenerateButton;

	@FXML
	private ProgressBar modelGenerationProgressBar;

	@FXML
	private ProgressBar modelGenerationStepProgressBar;

	@FXML
	private ListView<AudioModelOutput> modelPatternColumn1;

	@FXML
	private Button saveModelPatternButton;

	@FXML
	private Button removeModelPatternButton;

	@FXML
	private Button clearModelPatternsButton;

	/**
	 * Sub-controllers created by the init methods called from initialize(). The library controller
	 * must exist first, because initModels, initCategories and initPopulation all hand it
	 * callbacks or read from it.
	 */
	private LibraryController library;
	private CategoryController categories;
	private AudioModelController models;
	private SceneAudioController audio;
	private PopulationControlsController populationControls;

	/**
	 * Both are supplied by start() and stay null until then; each use checks for null first.
	 */
	private Runnable displaySettings;
	private IntConsumer viewModeListener;
	/**
	 * Current layout code; the field default 0 equals FULL_VIEW until setViewMode is called.
	 * setViewMode reads the old value before overwriting it.
	 */
	private int viewMode;

	/**
	 * Whether the similar-samples column should be shown in the compact and top layouts; it is
	 * flipped by the similar button and forced on when leaving full view with the Find tab open.
	 */
	private boolean displaySimilar;

	/**
	 * Both are created in start(). updateSceneView, the mouse seek listener and the spatial
	 * callbacks dereference spatialUx, so they rely on start() having run.
	 */
	private AudioSceneUserExperience spatialUx;
	private SpatialDrawingController drawingController;

	/**
	 * Nested controllers injected by the FXML loader from included layouts; start() hands them the
	 * drawing and model controllers.
	 */
	@FXML
	private BrushToolbarController brushToolbarController;

	@FXML
	private MediaBrushMergeController mediaBrushMergeController;

	/**
	 * The viewer world registered under the "arrange" key, looked up in initialize() and given the
	 * scene's node in start().
	 */
	private RingsViewerWorld world;
	/**
	 * Set only by the output tab listener, and read by updateSceneView to decide whether the
	 * timeline layout is shown.
	 */
	private boolean displayTimeline;

	private PerformanceMonitorController performanceMonitor;
	
	/**
	 * The arrangement being edited, set by prepare(); section and break edits write to it and the
	 * tables are rebuilt from it.
	 */
	private AudioScene<ShadableSurface> scene;
	/**
	 * Backing lists of the two tables. They are refilled from the scene by updateSectionTable and
	 * updateBreakTable, so the scene, not these lists, holds the real sections and breaks.
	 */
	private ObservableList<SceneSection> sections;
	private ObservableList<Integer> breaks;

	private WalkthroughIntegration walkthrough;

	/**
	 * Single-thread scheduler that polls the buffer display; created at most once by
	 * initBufferMonitoring.
	 */
	private ScheduledExecutorService bufferMonitor;
	private AudioMixerController audioMixer;

	/**
	 * One cache instance handed to the library, models and categories controllers so all three
	 * share it.
	 */
	private final RenderOnSelectionCache<Object> renderCache = new RenderOnSelectionCache<>();

	@Override
	public Pane getTop() { return top; }

	@FXML
	public void initialize() {
		// The viewer node is inserted at index 0 of the StackPane so it paints beneath every later
		// child of the scene pane, such as overlays declared in the layout.
		var presentation = new ScenePresentation("arrange");
		var viewerNode = presentation.getViewer().getView();
		scenePane.getChildren().add(0, viewerNode);
		// Dropping the region's minimum size to zero lets the split pane shrink the scene pane
		// below the viewer's preferred size instead of being held open by it.
		if (viewerNode instanceof Region) {
			((Region) viewerNode).setMinSize(0, 0);
		}
		// Uses the same "arrange" key as the presentation created above, so this is the world that
		// presentation displays.
		world = RingsViewerModel.getCurrent().getWorld("arrange");

		var camera = (TrackballCamera) world.getActiveCamera();
		// The preset camera is pulled back to a viewing distance of -460 before its height is read
		// below.
		positionCamera(camera).setViewingDistance(-460.0);

		// Base height for the vertical pan slider, captured after positioning: a slider value of
		// 0.5 places the camera at minY + 250.
		double minY = camera.getLocationY();

		// Clicking in the world converts the clicked position to seconds through spatialUx and
		// seeks playback there, so this relies on start() having created spatialUx.
		world.addMouseListener(pos -> {
			double sec = spatialUx.seconds(pos);
			SoundDataHub.getCurrent().seek(sec);
		});

		// Entering tab index 3 turns the timeline display on and leaving it turns it off; moves
		// between two other tabs leave the flag alone. The MIDI explorer is re-evaluated on every
		// tab change.
		outputTabs.getSelectionModel().selectedIndexProperty().addListener((observable, oldValue, newValue) -> {
			if (newValue != null && newValue.intValue() == 3) {
				// Timeline view
				displayTimeline = true;
				updateSceneView();
			} else if (oldValue != null && oldValue.intValue() == 3) {
				// No longer timeline view, switching to something else
				displayTimeline = false;
				updateSceneView();
			}
			updateMidiExplorerActive(newValue);
		});

		// Prototypes are only asked to load when the overlay is being opened, not when it is
		// closed.
		prototypesToggle.setOnAction(e -> {
			boolean showing = prototypesOverlay.isVisible();
			prototypesOverlay.setVisible(!showing);
			if (!showing) {
				library.loadPrototypesIfNeeded();
			}
		});

		// Hide the settings and save buttons while the prototypes overlay is open
		prototypesOverlay.visibleProperty().addListener((obs, was, isVisible) -> {
			if (settingsButton != null) settingsButton.setVisible(!isVisible);
			if (saveButton != null) saveButton.setVisible(!isVisible);
		});

		// Each slider step moves the camera 500 units per unit of slider value above the captured
		// base height.
		verticalPanSlider.valueProperty().addListener((observable, oldValue, newValue) ->
				camera.setLocationY(minY + 500.0 * newValue.doubleValue()));

		// Maps a scene tree selection back to the timeseries it draws and publishes it to the
		// spatial data hub, which then calls selected() on listeners.
		SceneTreeModel.getCurrent().getSceneTree("arrange").getSceneTree()
				.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
					// The selected tree item is assumed to be a NodeCheckBoxTreeItem; a null
					// selection (for example after clearing) is ignored.
					NodeCheckBoxTreeItem newSelection = (NodeCheckBoxTreeItem) newValue;
					if (newSelection == null) return;

					Node node = newSelection.getNode();
					Parent parent = node.getParent();

					SpatialTimeseries selection = null;

					// A node without its own entry in the object map is looked up through its
					// parent when that parent is a Group, so children of a mapped group select the
					// group's timeseries. A result that is not a SpatialTimeseries, including a
					// missing entry, only logs a warning.
					if (!world.getObjectMap().containsKey(node) && parent instanceof Group) {
						Object result = world.getObjectMap().get(parent);
						if (result instanceof SpatialTimeseries) {
							selection = (SpatialTimeseries) result;
						} else {
							warn("Selection " + result + " is not a SpatialTimeseries");
						}
					} else {
						Object result = world.getObjectMap().get(node);
						if (result instanceof SpatialTimeseries) {
							selection = (SpatialTimeseries) result;
						} else {
							warn("Selection " + result + " is not a SpatialTimeseries");
						}
					}

					if (selection != null) {
						SpatialDataHub.getCurrent().selected(selection);
					}
				});

		// Sets up the section and break tables before the sub-controllers, so the arrangement
		// widgets are wired even if a later init step fails.
		initArrangement();

		// The settings callback is only supplied in start(); a click before then does nothing.
		settingsButton.setOnAction(e -> {
			if (displaySettings != null) {
				displaySettings.run();
			}
		});
		// Shows the running version in an 18-point system font on the Help tab.
		versionLabel.setFont(Font.font("System", 18.0));
		versionLabel.setText("Running " + Rings.vers);

		// Order matters: initLibrary creates the library controller that initModels,
		// initCategories and initPopulation call into, and initWalkthrough runs last so it can
		// attach to the fully wired layout.
		initTabs();
		initLibrary();
		initModels();
		initCategories();
		initAudio();
		initPopulation();
		initWalkthrough();

		saveButton.setOnAction(actionEvent -> saveScene());
	}

	/**
	 * Each tab lookup uses get() on the tab list, so both TabPanes must hold at least four tabs or
	 * this throws IndexOutOfBoundsException.
	 */
	protected void initTabs() {
		projectTabs.getTabs().get(BROWSE_TAB_INDEX)
				.setTooltip(createTooltip("Browse your audio library to find existing samples to use"));
		projectTabs.getTabs().get(PROJECT_TAB_INDEX)
				.setTooltip(createTooltip("Configure the project, including the key, tempo and how chord progressions are formed"));
		projectTabs.getTabs().get(RECORD_TAB_INDEX)
				.setTooltip(createTooltip("Review audio recordings to find new samples and save them to the library"));
		projectTabs.getTabs().get(HELP_TAB_INDEX)
				.setTooltip(createTooltip("Get help with using the application, including links to the user guide and support page"));

		outputTabs.getTabs().get(ORGANIZE_TAB_INDEX)
				.setTooltip(createTooltip("Organize your audio library into categories and configure generation settings"));
		outputTabs.getTabs().get(FIND_TAB_INDEX)
				.setTooltip(createTooltip("Explore the knowledge graph of your audio library to find related samples"));
		outputTabs.getTabs().get(GENERATE_TAB_INDEX)
				.setTooltip(createTooltip("Generate new audio patterns using the samples from your library"));
		outputTabs.getTabs().get(ARRANGE_TAB_INDEX)
				.setTooltip(createTooltip("Create arrangements with defined sections and breaks, optimizing them over multiple iterations to find what works"));
	}

	/**
	 * Both tables are read-only views: rows come from the backing lists, and the label columns
	 * derive their text from list position rather than from the row objects.
	 */
	protected void initArrangement() {
		sections = FXCollections.observableArrayList();
		sectionTable.setEditable(false);
		((TableColumn<SceneSection, String>) sectionTable.getColumns().get(0)).setCellValueFactory(c ->
				new SimpleStringProperty("Section " + (sections.indexOf(c.getValue()) + 1)));
		((TableColumn<SceneSection, String>) sectionTable.getColumns().get(1)).setCellValueFactory(c ->
				new SimpleStringProperty(c.getValue().getPosition() + " - " + ((c.getValue().getPosition() + c.getValue().getLength()))));
		sectionTable.setItems(sections);

		addSectionButton.setOnAction(e -> addSection());
		removeSectionButton.setOnAction(e -> removeSection());

		breaks = FXCollections.observableArrayList();
		breakTable.setEditable(false);
		((TableColumn<Integer, String>) breakTable.getColumns().get(0)).setCellValueFactory(c ->
				new SimpleStringProperty("Break " + (breaks.indexOf(c.getValue()) + 1)));
		((TableColumn<Integer, String>) breakTable.getColumns().get(1)).setCellValueFactory(c ->
				new SimpleStringProperty(String.valueOf(c.getValue())));
		breakTable.setItems(breaks);

		addBreakButton.setOnAction(e -> addBreak());
		removeBreakButton.setOnAction(e -> removeBreak());

		// Drag sources let the selected section or break be dragged as a reference onto other drop
		// targets.
		installSectionTableDragSource();
		installBreakTableDragSource();

		// While the application reports itself busy all four edit buttons are disabled, and they
		// are re-enabled when the busy state clears.
		AppStatus.addBusyListener(() -> {
			addSectionButton.setDisable(AppStatus.isBusy());
			removeSectionButton.setDisable(AppStatus.isBusy());
			addBreakButton.setDisable(AppStatus.isBusy());
			removeBreakButton.setDisable(AppStatus.isBusy());
		});
	}

	/**
	 * Installs an FX drag source on the Arrange tab's section table.
	 * Each drag payload is a text reference to the selected section
	 * (index and measure range), tagged with {@link DragSupport#SECTION_REF}.
	 */
	private void installSectionTableDragSource() {
		if (sectionTable == null) return;
		sectionTable.setOnDragDetected(event -> {
			SceneSection focused = sectionTable.getSelectionModel().getSelectedItem();
			if (focused == null) return;
			// The reference combines row index and measure range: a section at index 1 starting at
			// measure 8 with length 4 becomes "section:1:8-12".
			int index = sectionTable.getItems().indexOf(focused);
			String ref = "section:" + index + ":" + focused.getPosition()
					+ "-" + (focused.getPosition() + focused.getLength());
			// LINK mode signals that the drop refers to the section rather than moving or copying
			// it.
			Dragboard db = sectionTable.startDragAndDrop(TransferMode.LINK);
			ClipboardContent content = new ClipboardContent();
			content.put(DragSupport.SECTION_REF, ref);
			// The same text is also placed as a plain string, so drop targets that only read text
			// still receive the reference.
			content.putString(ref);
			db.setContent(content);
			event.consume();
		});
	}

	/**
	 * Installs an FX drag source on the Arrange tab's break table.
	 * Each drag payload is a text reference to the selected break
	 * position in measures, tagged with {@link DragSupport#BREAK_REF}.
	 */
	private void installBreakTableDragSource() {
		if (breakTable == null) return;
		breakTable.setOnDragDetected(event -> {
			Integer focused = breakTable.getSelectionModel().getSelectedItem();
			if (focused == null) return;
			// A selected break at measure 16 produces the reference "break:16".
			String ref = "break:" + focused;
			Dragboard db = breakTable.startDragAndDrop(TransferMode.LINK);
			ClipboardContent content = new ClipboardContent();
			content.put(DragSupport.BREAK_REF, ref);
			content.putString(ref);
			db.setContent(content);
			event.consume();
		});
	}

	/**
	 * Hands the library controller every browse, similar, prototypes, project-settings and
	 * pattern-generation widget it drives, then initializes it once all setters have run.
	 */
	protected void initLibrary() {
		// The similar button passes true so it toggles or reveals the similar column according to
		// the current view mode.
		similarButton.setOnAction(e -> updateSimilarNoteDisplay(true));

		library = new LibraryController();
		library.setTreeView(treeView);
		library.setLibraryProgressIndicator(libraryProgressIndicator);
		library.setSearchField(searchField);
		library.setAddSearchFilterButton(addSearchFilterButton);
		library.setDiskSpaceLabel(diskSpaceLabel);
		library.setDiskSpaceBar(diskSpaceBar);
		library.setChooseLibraryButton(chooseLibraryButton);
		library.setProgressBar(progressBar);
		library.setLibraryAnalysisLabel(libraryAnalysisLabel);
		library.setMigrationIndicator(migrationIndicator);
		library.setSimilarColumn1(similarColumn1);
		library.setSimilarColumn2(similarColumn2);
		library.setSimilarColumn3(similarColumn3);
		library.setSimilarColumn4(similarColumn4);
		library.setSimilarColumn5(similarColumn5);
		library.setSimilarColumn1Progress(similarColumn1Progress);
		library.setSimilarColumn2Progress(similarColumn2Progress);
		library.setSimilarColumn3Progress(similarColumn3Progress);
		library.setSimilarColumn4Progress(similarColumn4Progress);
		library.setSimilarColumn5Progress(similarColumn5Progress);
		library.setTreeDepthSlider(treeDepthSlider);
		library.setSelectAllButton(selectAllButton);
		library.setSelectNoneButton(selectNoneButton);
		library.setSortModeSelection(sortModeSelection);
		library.setSortDirectionToggle(sortDirectionToggle);
		library.setPrototypesOverlay(prototypesOverlay);
		library.setPrototypesGrid(prototypesGrid);
		library.setPrototypesProgress(prototypesProgress);
		library.setPrototypesStatusLabel(prototypesStatusLabel);
		library.setBpm(bpm);
		library.setNoteSelection(noteSelection);
		library.setScaleSelection(scaleSelection);
		library.setChordProgressionDurationSelection(chordProgressionDurationSelection);
		library.setChordChangeDurationSelection(chordChangeDurationSelection);
		library.setScaleTraversalDepthSelection(scaleTraversalDepthSelection);
		library.setAllNotesButton(allNotesButton);
		library.setCategoryNotesButton(categoryNotesButton);
		library.setSourceNotesButton(sourceNotesButton);
		library.setUncategorizedNotesButton(uncategorizedNotesButton);
		library.setPatternPane(patternPane);
		library.setPatternColumn1(patternColumn1);
		library.setPatternColumn2(patternColumn2);
		library.setPatternColumn3(patternColumn3);
		library.setPatternColumn4(patternColumn4);
		library.setPatternChannelSelection(patternChannelSelection);
		library.setDurationField(durationField);
		library.setPatternCountSelection(patternCountSelection);
		library.setLayerCountSelection(layerCountSelection);
		library.setMinLayerScaleSelection(minLayerScaleSelection);
		library.setPatternScaleTraversalDepthLabel(patternScaleTraversalDepthLabel);
		library.setPatternScaleTraversalDepthSelection(patternScaleTraversalDepthSelection);
		library.setChordTraversalChoice(chordTraversalChoice);
		library.setSequenceTraversalChoice(sequenceTraversalChoice);
		library.setPatternMelodicBox(patternMelodicBox);
		library.setEfxBox(efxBox);
		library.setReverbBox(reverbBox);
		library.setAutomationVariationSlider(automationVariationSlider);
		library.setGenerationProgressBar(generationProgressBar);
		library.setGenerateCountSlider(generateCountSlider);
		library.setRandomGenerateChoice(randomGenerateChoice);
		library.setSimilarGenerateChoice(similarGenerateChoice);
		library.setMlCreativeBox(mlCreativeBox);
		library.setGenerateButton(generateButton);
		library.setRemovePatternButton(removePatternButton);
		library.setClearPatternsButton(clearPatternsButton);
		// Lets the library bring the Organize tab to the front without holding a reference to the
		// tab pane.
		library.setRevealOrganizeTab(() ->
				outputTabs.getSelectionModel().select(ORGANIZE_TAB_INDEX));
		library.setRenderCache(renderCache);
		library.initialize();
	}

	/**
	 * Initializes {@link AudioModelController}, wires the model-related
	 * UI widgets into it, and then hands it to the library controller via
	 * {@link LibraryController#setModelController}.
	 */
	protected void initModels() {
		// Wires the model widgets and initializes the model controller before the library is given
		// it, so the library only ever sees an initialized controller.
		models = new AudioModelController();

		models.setAddModelButton(addModelButton);
		models.setRemoveModelButton(removeModelButton);
		models.setModelSettingsPane(modelSettingsPane);
		models.setModelNameField(modelNameField);
		models.setModelConditionsArea(modelConditionsArea);
		models.setModelConditionsListPane(modelConditionsListPane);
		models.setModelConditionsList(modelConditionsList);
		models.setAddModelConditionButton(addModelConditionButton);
		models.setRemoveModelConditionButton(removeModelConditionButton);
		models.setModelSampleChoice(modelSampleChoice);
		models.setModelPatternChoice(modelPatternChoice);
		models.setLowCreativityChoice(lowCreativityChoice);
		models.setMediumCreativityChoice(mediumCreativityChoice);
		models.setHighCreativityChoice(highCreativityChoice);
		models.setModelDurationSlider(modelDurationSlider);
		models.setModelDurationLabel(modelDurationLabel);
		models.setRandomModelGenerateChoice(randomModelGenerateChoice);
		models.setSimilarModelGenerateChoice(similarModelGenerateChoice);
		models.setModelGenerateCountSlider(modelGenerateCountSlider);
		models.setModelGenerateButton(modelGenerateButton);
		models.setModelGenerationProgressBar(modelGenerationProgressBar);
		models.setModelGenerationStepProgressBar(modelGenerationStepProgressBar);
		models.setModelPatternColumn1(modelPatternColumn1);
		models.setSaveModelPatternButton(saveModelPatternButton);
		models.setRemoveModelPatternButton(removeModelPatternButton);
		models.setClearModelPatternsButton(clearModelPatternsButton);
		models.setRenderCache(renderCache);
		models.initialize();

		library.setModelController(models);
	}

	/**
	 * Wires the category table, sample and filter widgets, then initializes the controller; the
	 * choice callback is set afterwards and makes the library refresh its category view whenever
	 * choices change.
	 */
	protected void initCategories() {
		categories = new CategoryController();
		categories.setChoiceTable(choiceTable);
		categories.setAddChoiceButton(addChoiceButton);
		categories.setRemoveChoiceButton(removeChoiceButton);
		categories.setGroupPane(groupPane);
		categories.setSettingsAccordion(settingsAccordion);
		categories.setChoicePane(choicePane);
		categories.setSamplePane(samplePane);
		categories.setFilterPane(filterPane);
		categories.setNameField(nameField);
		categories.setChannelSelection(channelSelection);
		categories.setMelodicBox(melodicBox);
		categories.setMinScaleSelection(minScaleSelection);
		categories.setMaxScaleSelection(maxScaleSelection);
		categories.setMaxScaleTraversalDepthSelection(maxScaleTraversalDepthSelection);
		categories.setSeedBox(seedBox);
		categories.setBiasSlider(biasSlider);
		categories.setNoteSourceList(noteSourceList);
		categories.setAddTreeSourceButton(addTreeSourceButton);
		categories.setRemoveNotesButton(removeNotesButton);
		categories.setFilterOnSelection(filterOnSelection);
		categories.setFilterTypeSelection(filterTypeSelection);
		categories.setFilterTextField(filterTextField);
		categories.setApplyFilterButton(applyFilterButton);
		categories.setSamplePitchLabel(samplePitchLabel);
		categories.setSamplePitchSelection(samplePitchSelection);
		categories.setSampleBpmLabel(sampleBpmLabel);
		categories.setSampleBpmField(sampleBpmField);
		categories.setSampleForwardBox(sampleForwardBox);
		categories.setSampleReverseBox(sampleReverseBox);
		categories.setSampleSynthBox(sampleSynthBox);
		categories.setSplitDurationLabel(splitDurationLabel);
		categories.setSplitDurationSelection(splitDurationSelection);
		categories.setRenderCache(renderCache);
		categories.initialize();
		categories.setChoiceCallback(() -> library.updateCategories());

		// Mirror the category's channel in the pattern channel selection,
		// unless a channel is already chosen for similar generation.
		categories.setChannelSelectionListener(channel -> {
			// Negative channels are ignored. A chosen non-negative pattern channel is kept while
			// similar generation is selected; otherwise the channel number is used as an index
			// into the pattern channel combo, so channel 2 selects its third entry.
			if (patternChannelSelection == null || channel < 0) return;
			if (patternChannelSelection.getValue() != null
					&& patternChannelSelection.getValue() >= 0
					&& similarGenerateChoice.isSelected()) {
				return;
			}

			patternChannelSelection.getSelectionModel().select(channel);
		});
	}

	/**
	 * Gives the scene audio controller its tree and playback widgets; the scene and library arrive
	 * later in start().
	 */
	protected void initAudio() {
		audio = new SceneAudioController();
		audio.setAudioTree(audioTree);
		audio.setClearButton(clearProjectButton);
		audio.setPlaybackAllChoice(playbackAllChoice);
		audio.setPlaybackSelectedChoice(playbackSelectedChoice);
		audio.initialize();
	}

	/**
	 * The active-pattern source is a method reference, so the population controls read the
	 * library's current patterns when asked rather than a copy taken now.
	 */
	protected void initPopulation() {
		populationControls = new PopulationControlsController();
		populationControls.setActivePatterns(library::getAllPatterns);
		populationControls.setNetworkList(networkList);
		populationControls.setAddCountField(addCountField);
		populationControls.setAddPopButton(addPopButton);
		populationControls.setRemoveCountField(removeCountField);
		populationControls.setRemovePopButton(removePopButton);
		populationControls.setRemoveGenomeButton(removeGenomeButton);
		populationControls.setRunCycleButton(runCycleButton);
		populationControls.setCycleCountSlider(cycleCountSlider);
		populationControls.setTotalNetworksDisplay(totalNetworksDisplay);
		populationControls.setTotalIterationsDisplay(totalIterationsDisplay);
		populationControls.setAverageScoreDisplay(averageScoreDisplay);
		populationControls.setMaxScoreDisplay(maxScoreDisplay);
		populationControls.setProgress(progress);
		// Every progress report refreshes the disk space display, queued onto the FX thread with
		// Platform.runLater.
		populationControls.setProgressListener(progress ->
				Platform.runLater(() -> library.updateDiskSpace()));
		populationControls.initialize();
	}

	/**
	 * Every widget is passed as a supplier, so the walkthrough reads each control when it needs it
	 * rather than at registration time.
	 */
	protected void initWalkthrough() {
		walkthrough = new WalkthroughIntegration();
		walkthrough.setProjectTabs(() -> projectTabs);
		walkthrough.setOutputTabs(() -> outputTabs);
		walkthrough.setTreeView(() -> treeView);
		walkthrough.setSearchField(() -> searchField);
		walkthrough.setChooseLibraryButton(() -> chooseLibraryButton);
		walkthrough.setScenePane(() -> scenePane);
		walkthrough.setLoopControls(() -> loopPane);
		walkthrough.setChannelButtons(() -> channelPane);
		walkthrough.setSettingsButton(() -> settingsButton);
		walkthrough.setSaveButton(() -> saveButton);
		walkthrough.setAddChoiceButton(() -> addChoiceButton);
		walkthrough.setNameField(() -> nameField);
		walkthrough.setChannelSelection(() -> channelSelection);
		walkthrough.setNoteSourceList(() -> noteSourceList);
		walkthrough.setGenerateButton(() -> generateButton);
		walkthrough.setPatternColumns(() -> patternColumn1);
		walkthrough.setModelConditionsArea(() -> modelConditionsArea);
		walkthrough.setModelGenerateButton(() -> modelGenerateButton);
		walkthrough.setSectionTable(() -> sectionTable);
		walkthrough.setAddSectionButton(() -> addSectionButton);
		walkthrough.setAddPopButton(() -> addPopButton);
		walkthrough.setRunCycleButton(() -> runCycleButton);
		// The parent of the network count text is passed as the score area, so all score displays
		// sharing that container are highlighted together.
		walkthrough.setScoreDisplays(() -> totalNetworksDisplay.getParent());
		walkthrough.setDragExportZone(() -> dragExport.getParent());
		walkthrough.setDragExportChannels(() -> List.of(
				dragExportChannel0, dragExportChannel1, dragExportChannel2,
				dragExportChannel3, dragExportChannel4, dragExportChannel5));
		// The walkthrough attaches to the root pane here; its tour is only prepared later in
		// start().
		walkthrough.attach(top);
	}

	/**
	 * Called at the end of start(); if the library has no MIDI explorer or no performance monitor
	 * has been set yet, MIDI wiring is skipped without error.
	 */
	protected void initMidi() {
		MidiExplorerController explorer = library.getMidiExplorer();

		if (explorer == null || performanceMonitor == null) {
			return;
		}

		// Connect performance monitor MIDI events to the explorer
		performanceMonitor.setMidiListener(explorer);

		// Connect base note changes to the explorer
		performanceMonitor.setBaseNoteChangeListener(explorer::setBaseNote);

		// Set the initial base note from the performance monitor
		explorer.setBaseNote(performanceMonitor.getMidiBaseNote());

		// Display current MIDI note in the label
		if (midiNoteLabel != null) {
			// The label update is queued on the FX thread because it changes a scene-graph node.
			performanceMonitor.setNoteActivityListener(noteName ->
					Platform.runLater(() -> midiNoteLabel.setText(noteName)));
		}
	}

	/**
	 * The two device buttons are only wired when the mixer is already known, so this must be
	 * called after prepare() or prepareAudioView() for them to respond.
	 */
	public void setPerformanceMonitor(PerformanceMonitorController controller) {
		this.performanceMonitor = controller;

		// Wire up reset output button
		if (controller != null && controller.getResetAudioOutputButton() != null
				&& audioMixer != null) {
			controller.getResetAudioOutputButton().setOnAction(e -> {
				// The reset returns a success flag, and the outcome is only logged.
				if (audioMixer.getAudioView().resetOutputLine()) {
					log("Output line reset");
				} else {
					log("Output line could not be reset");
				}
			});
		}

		// Wire up apply device settings button
		if (controller != null && controller.getApplyDeviceSettingsButton() != null
				&& audioMixer != null) {
			controller.getApplyDeviceSettingsButton().setOnAction(e -> {
				if (audioMixer.getAudioView().reinitializeWithDeviceSettings()) {
					log("Audio output reinitialized with new device settings");
				} else {
					log("Audio output could not be reinitialized");
				}
			});
		}
	}

	/**
	 * Stores the scene, prepares the library with it and the category controller, starts the
	 * spatial analysis indicator on the library, wires the mixer's widgets and then builds the
	 * Recording tab's staging view.
	 */
	public void prepare(AudioScene<ShadableSurface> scene, AudioMixerController mixer,
						int playerCount, AssetInfoProvider assetProvider) {
		this.scene = scene;
		library.prepare(scene, playerCount, assetProvider, categories);
		new SpatialAnalysisIndicator(spatialPendingIndicator).observe(library.getLibrary());
		prepareAudioView(mixer);

		// Wire the Recording tab's staging lists and buttons
		captureStagingView = new AUStagingView(recordingColumn1, recordingColumn2);
		captureStagingView.setLibrary(library);
		captureStagingView.setAudioView(mixer.getAudioView());
		captureStagingView.wireButtons(saveRecordingButton, clearRecordingButton);
		captureStagingView.installDragSources();
		// An initial refresh fills the staging lists from the current captures before any
		// recording happens.
		captureStagingView.refresh();
		mixer.getRecordingManager()
				.addRecordingStateListener(isRecording -> {
					// Only the start of a recording switches tabs; stopping leaves the selected
					// tab unchanged.
					if (isRecording) {
						// Switch to the Recording tab
						projectTabs.getSelectionModel().select(RECORD_TAB_INDEX);
					}
				});

		// Wire the "Capture from Audio Unit" button, which refreshes the
		// staging lists when done. Disabled off macOS.
		if (captureFromAUButton != null) {
			// One dialog instance is created and reused for every click; when a capture finishes
			// it runs refreshStaging, which reloads the staging lists on the FX thread.
			AUCaptureDialog captureDialog = new AUCaptureDialog();
			Runnable refreshStaging = () -> javafx.application.Platform.runLater(captureStagingView::refresh);
			captureFromAUButton.setDisable(!org.galbenia.io.SystemUtils.isMacOS());
			captureFromAUButton.setOnAction(e -> captureDialog.open(refreshStaging));
		}
	}

	/**
	 * Records the mixer and hands its audio view the DAW, record, loop, channel and drag-export
	 * widgets, then starts buffer monitoring.
	 */
	public void prepareAudioView(AudioMixerController mixer) {
		this.audioMixer = mixer;
		mixer.getAudioView().setDawCheckBox(dawBox);
		mixer.getAudioView().setRecordButton(recordButton);
		if (clearChannelsButton != null) {
			clearChannelsButton.setOnAction(e ->
					mixer.getAudioView().clearAllChannels());
		}
		// Loop buttons are passed in a fixed order ending with loopOff; the audio view receives
		// them positionally.
		mixer.getAudioView().setLoopButtons(loop0125, loop0250, loop0500,
				loop1000, loop2000, loop4000, loop8000, loop16000, loop32000,
				loopOff);
		mixer.getAudioView().setLoopPane(loopPane);
		mixer.getAudioView().setChannelButtons(channelButton1, channelButton2,
				channelButton3, channelButton4, channelButton5, channelButton6,
				channelButton7, channelButton8);
		mixer.getAudioView().setChannelPane(channelPane);

		// Wire callback for when device assignments change in master settings
		mixer.getAudioView().setDeviceSettingsChangedCallback(() -> {
			if (mixer.getAudioView().reinitializeWithDeviceSettings()) {
				log("Audio output reinitialized after device assignment change");
			} else {
				log("Audio output could not be reinitialized after device assignment change");
			}
		});

		// The player display receives the six per-channel drag labels, the mixed drag-export label
		// and the timeline transport controls.
		mixer.getAudioView().getPlayerDisplay().setDragExportChannel0(dragExportChannel0);
		mixer.getAudioView().getPlayerDisplay().setDragExportChannel1(dragExportChannel1);
		mixer.getAudioView().getPlayerDisplay().setDragExportChannel2(dragExportChannel2);
		mixer.getAudioView().getPlayerDisplay().setDragExportChannel3(dragExportChannel3);
		mixer.getAudioView().getPlayerDisplay().setDragExportChannel4(dragExportChannel4);
		mixer.getAudioView().getPlayerDisplay().setDragExportChannel5(dragExportChannel5);
		mixer.getAudioView().getPlayerDisplay().setDragExport(dragExport);
		mixer.getAudioView().getPlayerDisplay().setTimelinePlayButton(timelinePlayButton);
		mixer.getAudioView().getPlayerDisplay().setTimelineTimeSlider(timelineTimeSlider);
		mixer.getAudioView().getPlayerDisplay().setTimelineVolumeLabel(timelineVolumeLabel);
		mixer.getAudioView().getPlayerDisplay().setTimelineVolumeSlider(timelineVolumeSlider);

		// Because initBufferMonitoring creates its executor only once, calling prepareAudioView
		// again rewires widgets without starting a second poller.
		initBufferMonitoring();
	}

	/**
	 * Initializes buffer status monitoring for audio output.
	 */
	private void initBufferMonitoring() {
		// Nothing is scheduled when the layout has no status indicator. The thread is a daemon, so
		// the poller never keeps the JVM running on exit.
		if (bufferMonitor == null && bufferStatusIndicator != null) {
			bufferMonitor = Executors.newSingleThreadScheduledExecutor(r -> {
				Thread t = new Thread(r, "BufferMonitor");
				t.setDaemon(true);
				return t;
			});

			// Update buffer status every 250ms
			bufferMonitor.scheduleAtFixedRate(() -> {
				// The background task only posts work to the FX thread, so the audio view is read
				// and the widgets are changed on the FX thread.
				Platform.runLater(this::updateBufferDisplay);
			}, 250, 250, TimeUnit.MILLISECONDS);
		}
	}

	/**
	 * Updates the buffer status indicator and gap percentage display.
	 */
	private void updateBufferDisplay() {
		// Returns quietly until a mixer with an audio view and the gap label are present.
		if (audioMixer == null || bufferGapLabel == null) return;

		AudioView audioView = audioMixer.getAudioView();
		if (audioView == null) return;

		double gapPercent = audioView.getBufferGapPercent();
		boolean degraded = audioView.isDegradedMode();

		// Update gap percentage label
		if (gapPercent > 0) {
			// The gap is rounded to a whole percent, so 37.6 shows as "38%"; zero or below shows
			// "--".
			bufferGapLabel.setText(String.format("%.0f%%", gapPercent));
		} else {
			bufferGapLabel.setText("--");
		}

		// Update indicator color based on buffer health
		if (bufferStatusIndicator != null) {
			Color color;
			// Degraded mode is red regardless of gap. Otherwise a gap of 10 or 97 is yellow, 50 is
			// green, and zero or below is grey; 20 and 95 themselves count as green.
			if (degraded) {
				color = Color.RED;
			} else if (gapPercent > 0 && (gapPercent < 20 || gapPercent > 95)) {
				color = Color.YELLOW;
			} else if (gapPercent > 0) {
				color = Color.GREEN;
			} else {
				color = Color.GRAY;
			}
			bufferStatusIndicator.setFill(color);
		}
	}

	/**
	 * Needs prepare() to have set the scene. Stores the UI callbacks, gives library and categories
	 * their own combined scene change handlers, starts the models and categories, builds the
	 * spatial drawing setup and viewer markers, then starts population, library and audio before
	 * filling the tables.
	 */
	public void start(int playerCount, Runnable displaySettings, IntConsumer viewModeListener) {
		this.displaySettings = displaySettings;
		this.viewModeListener = viewModeListener;

		library.setSceneChangeHandler(getSceneChangeHandler());
		categories.setSceneChangeHandler(getSceneChangeHandler());
		models.start(scene, library);
		categories.start(scene, library.getLibrary(), library::updateLibrary,
				models);

		// The context's rate is one over the measure duration, so a 2-second measure gives 0.5; it
		// is computed by the supplier when called rather than fixed here.
		var ctx = new TemporalSpatialContext(() ->
				1.0 / scene.getMeasureDuration(), true);
		spatialUx = new AudioSceneUserExperience(scene, ctx);
		drawingController = new SpatialDrawingController();
		drawingController.initialize(world, spatialUx, ctx);
		brushToolbarController.setDrawingController(drawingController);
		brushToolbarController.setModelController(models);
		mediaBrushMergeController.setModelController(models);
		// Notify the brush toolbar, the merge controller and the
		// generation end marker whenever the active model changes.
		models.setModelChangeListener(
				((java.util.function.Consumer<org.galbenia.studio.generate.AudioModel>)
						brushToolbarController::updateSelectedModel)
						.andThen(mediaBrushMergeController::updateSelectedModel)
						.andThen(this::updateGenerationEndMarker));
		// The drawing canvas spans the maximum generation duration;
		// the generation duration itself is set by updateGenerationEndMarker().
		spatialUx.setDrawingCanvasDuration(
				org.galbenia.studio.ml.ConditionalAudioSystem.MAX_DURATION);
		// Propagate drawing mode to the scene and the merge controller.
		brushToolbarController.drawingModeProperty().addListener((obs, old, val) -> {
			// Turning drawing mode on or off updates the spatial view and the merge controller
			// before the scene is redrawn.
			spatialUx.setDrawingModeActive(val);
			mediaBrushMergeController.setSculpting(val);
			updateSceneView();
		});

		// A Box is centred on its origin, so shifting this 600-tall bar down by 300 makes it span
		// y from 0 to 600.
		var playhead = new Box(2.0, 600.0, 10.0);
		playhead.setTranslateY(300.0);
		spatialUx.getPlayhead().getChildren().add(playhead);

		// Generation end marker: translucent red bar at the end of
		// the generation window.
		var genEndBar = new Box(2.0, 600.0, 10.0);
		genEndBar.setTranslateY(300.0);
		genEndBar.setMaterial(new javafx.scene.paint.PhongMaterial(
				javafx.scene.paint.Color.color(1.0, 0.2, 0.2, 0.6)));
		spatialUx.getGenerationEndMarker().getChildren().add(genEndBar);

		// The scene's node is set first and the playhead and end marker are then added to the same
		// world.
		world.setScene(scene.getScene());
		world.addSceneNode(spatialUx.getPlayhead());
		world.addSceneNode(spatialUx.getGenerationEndMarker());

		// updateScene runs after the library has started so the channel selection it refreshes
		// sees the library's patterns; initMidi follows so the library's MIDI explorer can be
		// wired.
		populationControls.start(scene);
		library.start();
		audio.start(scene, library::getLibrary, playerCount);
		updateScene();
		initMidi();

		webView.getEngine().load(SUPPORT_PAGE);

		// Prepares the walkthrough only after every control it points at has been wired and
		// started.
		if (walkthrough != null) {
			walkthrough.initialize();
		}
	}

	/**
	 * Builds a new handler on each call: confirmation and applied-change callbacks come from the
	 * population controls, audio choice updates from the scene audio controller, and scene updates
	 * redraw this controller's view.
	 */
	public AudioSceneChangeHandler getSceneChangeHandler() {
		AudioSceneChangeHandler popHandler = populationControls.getSceneChangeHandler();
		AudioSceneChangeHandler audioHandler = audio.getSceneChangeHandler();

		AudioSceneChangeHandler handler = new AudioSceneChangeHandler();
		handler.setConfirmChanges(popHandler.getConfirmChanges());
		handler.setChangesApplied(popHandler.getChangesApplied());
		handler.setSceneUpdated(this::updateSceneView);
		handler.setAudioChoicesUpdated(audioHandler.getAudioChoicesUpdated());
		return handler;
	}

	/**
	 * Returns the {@link LibraryController} owned by this controller.
	 */
	public LibraryController getLibrary() {
		return library;
	}

	/**
	 * Returns the {@link PopulationControlsController} owned by this
	 * controller.
	 */
	public PopulationControlsController getPopulationControls() {
		return populationControls;
	}

	/**
	 * Returns the {@link WalkthroughIntegration} owned by this controller.
	 */
	public WalkthroughIntegration getWalkthrough() {
		return walkthrough;
	}

	/**
	 * Starts the Getting Started walkthrough tour.
	 */
	public void startWalkthrough() {
		if (walkthrough != null) {
			walkthrough.startGettingStartedTour();
		}
	}

	/**
	 * Returns the {@link SpatialDrawingController} instance created in
	 * {@link #start} — {@code null} until then.
	 */
	public SpatialDrawingController getDrawingController() {
		return drawingController;
	}

	/**
	 * Returns the {@link BrushToolbarController} injected from the layout.
	 */
	public BrushToolbarController getBrushToolbarController() {
		return brushToolbarController;
	}

	/**
	 * Toggle the brush toolbar's visibility.
	 */
	public void setBrushToolbarVisible(boolean visible) {
		if (brushToolbarController != null) {
			brushToolbarController.setVisible(visible);
		}
	}

	/**
	 * Exposes the library's {@link ChannelPatternController}.
	 *
	 * @return the library-owned {@link ChannelPatternController}.
	 */
	public ChannelPatternController getChannelPatterns() {
		return library.getChannelPatterns();
	}

	/**
	 * In full view the similar column always lives at the front of the Find tab's column box, and
	 * a toggle only selects that tab. In the other modes a toggle flips the displaySimilar flag,
	 * and the column is moved only when the flag and its current placement disagree.
	 */
	protected void updateSimilarNoteDisplay(boolean toggle) {
		if (viewMode == FULL_VIEW) {
			// Moves the pane out of the browse box if another layout put it there, since a node
			// can have only one parent.
			if (!similarColumnBox.getChildren().contains(similarColumn1Pane)) {
				browseBox.getChildren().remove(similarColumn1Pane);
				similarColumnBox.getChildren().add(0, similarColumn1Pane);
			}

			if (toggle) {
				outputTabs.getSelectionModel().select(FIND_TAB_INDEX);
			}
		} else {
			if (toggle) {
				displaySimilar = !displaySimilar;
			}

			boolean displayed = browseBox.getChildren().contains(similarColumn1Pane);
			if (displaySimilar == displayed) {
				return;
			}

			// Hiding only removes the pane from the browse box; it is not put back into the Find
			// column box until full view or another display reattaches it.
			if (displayed) {
				browseBox.getChildren().remove(similarColumn1Pane);
			} else {
				similarColumnBox.getChildren().remove(similarColumn1Pane);
				browseBox.getChildren().add(similarColumn1Pane);
			}
		}
	}

	/**
	 * Rebuilds the layout from scratch: all three containers are emptied and refilled for the
	 * chosen mode, and widths, heights, button visibility and divider positions are reapplied.
	 */
	public void setViewMode(int mode) {
		double contentMaxWidth = mode == COMPACT_VIEW ? compactViewMaxWidth : fullViewMaxWidth;
		// The current divider position is read before the items are cleared, falling back to 0.45
		// when the pane has no divider.
		double dividerPosition = topHalfPane.getDividerPositions().length > 0
				? topHalfPane.getDividerPositions()[0]
				: 0.45;

		mainPane.getChildren().clear();
		topHalfPane.getItems().clear();
		masterSplitPane.getItems().clear();

		double contentHeight;
		if (mode == FULL_VIEW) {
			topHalfPane.getItems().add(mainBox);
			topHalfPane.getItems().add(scenePane);
			masterSplitPane.getItems().add(topHalfPane);
			masterSplitPane.getItems().add(outputTabs);
			mainPane.getChildren().add(masterSplitPane);
			// Content heights are 740 in full view, 440 in top view and 540 in compact view; the
			// player height is added later for the total.
			contentHeight = defaultMainHeight;
		} else if (mode == TOP_VIEW) {
			topHalfPane.getItems().add(mainBox);
			topHalfPane.getItems().add(scenePane);
			mainPane.getChildren().add(topHalfPane);
			contentHeight = defaultMainHeight - 300;
		} else if (mode == COMPACT_VIEW) {
			mainPane.getChildren().add(mainBox);
			contentHeight = defaultMainHeight - 200;
		} else {
			throw new IllegalArgumentException();
		}

		top.setMaxWidth(contentMaxWidth);
		top.setPrefWidth(contentMaxWidth);
		mainPane.setMaxWidth(contentMaxWidth);
		masterSplitPane.setMaxWidth(contentMaxWidth);
		topHalfPane.setMaxWidth(contentMaxWidth);

		boolean showTopButtons = mode != COMPACT_VIEW;
		if (settingsButton != null) settingsButton.setVisible(showTopButtons);
		if (saveButton != null) saveButton.setVisible(showTopButtons);

		// The main pane is anchored to the top, left and right, leaving the 120-pixel player strip
		// free at the bottom.
		AnchorPane.setTopAnchor(mainPane, 0.0);
		AnchorPane.setLeftAnchor(mainPane, 0.0);
		AnchorPane.setRightAnchor(mainPane, 0.0);
		AnchorPane.setBottomAnchor(mainPane, (double) defaultPlayerHeight);

		mainBox.setMaxHeight(contentHeight);
		topHalfPane.setMaxHeight(contentHeight);
		if (topHalfPane.getDividerPositions().length > 0) {
			// The restored divider is never placed left of 0.45: a saved 0.3 comes back as 0.45,
			// while 0.6 stays at 0.6.
			topHalfPane.setDividerPosition(0, Math.max(dividerPosition, 0.45));
		}
		masterSplitPane.setMaxHeight(contentHeight);

		// Top-level height is content plus player strip: 860 for full, 560 for top and 660 for
		// compact view.
		double totalHeight = contentHeight + defaultPlayerHeight;
		top.setPrefHeight(totalHeight);
		top.setMaxHeight(totalHeight);

		if (masterSplitPane.getDividerPositions().length > 0) {
			masterSplitPane.setDividerPosition(0, 0.5);
		}

		// Leaving full view while tab index 1, the Find tab, is open keeps the similar column
		// visible in the new layout. This reads the old viewMode, so it must come before the
		// assignment below.
		if (viewMode == FULL_VIEW && outputTabs.getSelectionModel().getSelectedIndex() == 1) {
			displaySimilar = true;
		}
		viewMode = mode;
		// Runs after viewMode is updated, so the column is placed for the new layout without
		// toggling the flag.
		updateSimilarNoteDisplay(false);
		updateMidiExplorerActive(outputTabs.getSelectionModel().getSelectedIndex());

		if (viewModeListener != null)
			viewModeListener.accept(mode);
	}

	public int getViewMode() { return viewMode; }

	/**
	 * Activates or deactivates the MIDI Explorer based on which tab/panel is visible.
	 * The explorer is only active when the Find tab is visible.
	 */
	private void updateMidiExplorerActive(Number selectedTabIndex) {
		MidiExplorerController explorer = library.getMidiExplorer();
		if (explorer == null) {
			return;
		}

		boolean findVisible;
		// The full-view test compares against FIND_TAB_INDEX, while the other modes reuse the
		// displaySimilar flag kept by updateSimilarNoteDisplay.
		if (viewMode == FULL_VIEW) {
			// In full view mode, active when Find tab is selected
			findVisible = selectedTabIndex != null && selectedTabIndex.intValue() == FIND_TAB_INDEX;
		} else {
			// In compact/top view mode, active when similar panel is displayed
			findVisible = displaySimilar;
		}

		explorer.setActive(findVisible);
	}

	/**
	 * Moves the red end-of-generation marker to the active model's
	 * duration (in measures, converted to seconds), capped at the
	 * maximum generation duration. Without a model, or with a
	 * non-positive duration, the generation duration is reset to zero.
	 */
	private void updateGenerationEndMarker(AudioModel activeModel) {
		// Before start() has created spatialUx there is no marker to move, so model changes are
		// ignored.
		if (spatialUx == null) return;
		if (activeModel == null || activeModel.getDuration() <= 0.0) {
			spatialUx.setGenerationDuration(0.0);
			return;
		}
		// A model lasting 4 measures in a scene with 2-second measures yields 8 seconds, which is
		// then capped at the maximum generation duration.
		double seconds = activeModel.getDuration() * scene.getMeasureDuration();
		spatialUx.setGenerationDuration(Math.min(
				org.galbenia.studio.ml.ConditionalAudioSystem.MAX_DURATION,
				seconds));
	}

	/**
	 * Refreshes both tables from the scene, then the channel pattern selection, then redraws the
	 * scene view.
	 */
	public void updateScene() {
		updateSectionTable();
		updateBreakTable();

		getChannelPatterns().updateChannelSelection();

		updateSceneView();
	}

	/**
	 * Saves the scene settings, then the categories, then the model outputs.
	 */
	public void saveScene() {
		library.getSceneSettings().saveScene();
		categories.saveCategories();
		models.saveModelOutputs();
	}

	/**
	 * Returns the final section in the section manager's order, or null when the scene has none.
	 */
	public SceneSection getLastSection() {
		List<SceneSection> sections = scene.getSectionManager().getSections();
		return sections.size() > 0 ? sections.get(sections.size() - 1) : null;
	}

	protected void addSection() {
		int measures;

		// Non-numeric input is ignored without feedback; the number itself is not range checked
		// here.
		try {
			measures = Integer.parseInt(newMeasuresField.getText());
		} catch (NumberFormatException e) {
			return;
		}

		// The new section is appended after the last one: a last section at measure 8 with length
		// 4 puts the new one at measure 12, and an empty scene starts it at 0. runEdit's second
		// callback also refreshes the section table.
		getChannelPatterns().runEdit(() -> {
			SceneSection last = getLastSection();
			if (last == null) {
				scene.addSection(0, measures);
			} else {
				scene.addSection(last.getPosition() + last.getLength(), measures);
			}

			// The scene length follows the new last section's end before the table and view are
			// refreshed.
			updateSceneLength();
			updateSectionTable();
			updateSceneView();
		}, this::updateSectionTable);
	}

	protected void removeSection() {
		// Only the last section can be removed; its index is captured before the edit, and an
		// empty scene does nothing.
		int lastIndex = scene.getSectionManager().getSections().size() - 1;
		if (lastIndex < 0) return;

		getChannelPatterns().runEdit(() -> {
			scene.getSectionManager().removeSection(lastIndex);
			updateSceneLength();
			updateSectionTable();
			updateSceneView();
		}, this::updateSectionTable);
	}

	protected void addBreak() {
		int measure;

		try {
			measure = Integer.parseInt(newBreakField.getText());
		} catch (NumberFormatException e) {
			return;
		}

		// Breaks must be positive, not already listed, and fewer than 32 may exist; the duplicate
		// check uses the table list as last refreshed from the scene.
		if (measure <= 0) return;
		if (breaks.contains(measure)) return;
		if (breaks.size() >= 32) return;

		getChannelPatterns().runEdit(() -> {
			scene.addBreak(measure);
			updateBreakTable();
			updateSceneView();
		}, this::updateBreakTable);
	}

	protected void removeBreak() {
		Integer breakMeasure = breakTable.getSelectionModel().getSelectedItem();
		// Only the break selected in the table is removed; no selection or a negative value does
		// nothing.
		if (breakMeasure == null || breakMeasure < 0) return;

		getChannelPatterns().runEdit(() -> {
			// breakMeasure is a boxed Integer, so on a List this resolves to remove(Object) and
			// removes the break by value rather than by index.
			scene.getTimeManager().getResets().remove(breakMeasure);
			updateBreakTable();
			updateSceneView();
		}, this::updateBreakTable);
	}

	/**
	 * Total measures equal the end of the last section, for example 12 + 4 = 16, or zero when no
	 * section remains.
	 */
	private void updateSceneLength() {
		SceneSection last = getLastSection();
		scene.setTotalMeasures(last == null ? 0 : last.getPosition() + last.getLength());
	}

	/**
	 * Each refresh replaces every row with the scene's current sections, so row numbers always
	 * match scene order.
	 */
	protected void updateSectionTable() {
		sections.clear();
		sections.addAll(scene.getSectionManager().getSections());
	}

	protected void updateBreakTable() {
		breaks.clear();
		breaks.addAll(scene.getTimeManager().getResets());
	}

	/**
	 * The redraw is submitted as a task keyed "scene-view"; the spatial scene is rebuilt inside
	 * the task, while playhead visibility and the world refresh are queued onto the FX thread.
	 */
	protected void updateSceneView() {
		submitImmediate("scene-view", () -> {
			try {
				boolean timeline = displayTimeline;

				// TODO  Doing this proactively may be unnecessary until a channel is selected
				if (!timeline && spatialUx.getSelected() instanceof GenomicNetwork) {
					// Outside the timeline tab, a selected network still gets the timeline layout
					// once it has a health score.
					timeline = ((GenomicNetwork) spatialUx.getSelected()).getHealthScore() != null;
				}

				spatialUx.setDisplayTimeline(timeline);
				spatialUx.updateScene();

				Platform.runLater(() -> {
					// The playhead is hidden when nothing is selected or when the selection is a
					// note pattern timeseries.
					spatialUx.getPlayhead().setVisible(
							spatialUx.getSelected() != null && !(spatialUx.getSelected() instanceof PatternNoteTimeseries));
					world.refreshScene();
				});
			} catch (Exception e) {
				// Any failure is printed and swallowed, so one failed redraw does not stop later
				// ones.
				e.printStackTrace();
			}
		});
	}

	@Override
	public void selected(SpatialTimeseries info) {
		// For genomic selections, only a ProjectedGenome counts as usable; generation options
		// receive whether any genome is present and whether it is usable, and the other cases are
		// logged as warnings.
		if (info instanceof GenomicTimeseries) {
			Genome<PackedCollection> genome = ((GenomicTimeseries) info).getGenome();
			boolean valid;

			if (genome instanceof ProjectedGenome) {
				valid = true;
			} else {
				if (genome != null) {
					warn("Genome " + genome.getClass().getSimpleName() + " incompatible with current scene");
				} else {
					warn("No genome associated with selected timeseries");
				}

				valid = false;
			}

			getChannelPatterns().updateGenerationOptions(genome != null, valid);
		}

		// A network without a health score is not passed on to the spatial view or the audio
		// controller, but the view is still redrawn below.
		if (!(info instanceof GenomicNetwork) || ((GenomicNetwork) info).getHealthScore() != null) {
			spatialUx.selected(info);
			audio.selected(info);
		}

		updateSceneView();
	}

	@Override
	public void published(SpatialData<SpatialTimeseries> data) {
		// TODO  Eventually make SoundDataHub a proper SpatialDataListener to replace the below
		if (data.getTimeseries() instanceof SoundDataTimeseries) {
			// Sound data series carry their own data. Otherwise, when the data has a key, sound
			// data is fetched from the library using the timeseries' key, and with no key null is
			// published for that index.
			SoundDataHub.getCurrent().published(data.getIndex(),
					((SoundDataTimeseries) data.getTimeseries()).getSoundData());
		} else if (data.getKey() != null) {
			SoundDataHub.getCurrent().published(data.getIndex(),
					library.getLibrary().getSoundData(data.getTimeseries().getKey()));
		} else {
			SoundDataHub.getCurrent().published(data.getIndex(), null);
		}

		// After the hub, the same data goes to the spatial view and the scene audio controller
		// before one redraw.
		spatialUx.published(data);
		audio.published(data);
		updateSceneView();
	}

	@Override
	public void scan(double time) {
		// Scan times only move the spatial view; no redraw is requested here.
		spatialUx.scan(time);
	}
}
