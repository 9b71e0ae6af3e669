/*
 * Builds and wires the main project window. It holds the 3D arrangement viewport, a stacked
 * workspace of five modes, and a library column that shares a split pane with the main column. It
 * also holds the floating popovers and the transport, loop and channel controls, and links the
 * library, category, model, population and walkthrough controllers together. Calls must come in
 * order: FXML loading runs initialize, prepare then supplies the scene and mixer, and start builds
 * the spatial experience, drawing controller, playhead and marker before pushing the scene into
 * the world. The fields viewMode, foldedModes, libraryWidth and displaySimilar are shared layout
 * state read by setViewMode, the workspace mode listeners and the divider handlers. Spatial
 * selection and publish events funnel into updateSceneView, which rebuilds the scene as a
 * submitted task and posts node changes with Platform.runLater.
 */
package com.galbenia.arrange;

import com.galbenia.Rings;
import com.galbenia.audio.SceneSettingsController;
import com.galbenia.audio.auhost.ui.RecordRegion;
import com.galbenia.audio.generative.ui.AudioModelController;
import com.galbenia.audio.pattern.PatternNoteTimeseries;
import com.galbenia.audio.pattern.ui.ChannelPatternController;
import com.galbenia.audio.pattern.ui.CombineController;
import com.galbenia.audio.pattern.ui.LibraryController;
import com.galbenia.audio.pattern.ui.MidiExplorerController;
import com.galbenia.audio.pattern.ui.PrototypesController;
import com.galbenia.audio.pattern.ui.SceneAudioController;
import com.galbenia.audio.pattern.ui.SimilarityController;
import com.galbenia.audio.sculpting.MediaBrushMergeController;
import com.galbenia.audio.ui.AudioMixerController;
import com.galbenia.audio.ui.AudioSceneChangeHandler;
import com.galbenia.audio.ui.AudioSceneUserExperience;
import com.galbenia.audio.ui.AudioView;
import com.galbenia.audio.ui.CategoryController;
import com.galbenia.audio.ui.LibraryFeatures;
import com.galbenia.audio.ui.LibraryRegion;
import com.galbenia.audio.ui.NoticeBanner;
import com.galbenia.audio.ui.RenderOnSelectionCache;
import com.galbenia.audio.ui.SpatialAnalysisIndicator;
import com.galbenia.audio.ui.StackedWorkspace;
import com.galbenia.audio.ui.SynthesizeRegion;
import com.galbenia.audio.ui.WorkspaceMode;
import com.galbenia.camera.TrackballCamera;
import com.galbenia.scenetree.NodeCheckBoxTreeItem;
import com.galbenia.scenetree.ScenePresentation;
import com.galbenia.scenetree.SceneTreeModel;
import com.galbenia.ui.FXController;
import com.galbenia.ui.FloatingPanel;
import com.galbenia.ui.optimize.PerformanceMonitorController;
import com.galbenia.ui.optimize.PopulationControlsController;
import com.galbenia.viewer.RingsViewerModel;
import com.galbenia.viewer.RingsViewerWorld;
import com.galbenia.walkthrough.WalkthroughIntegration;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.event.EventTarget;
import javafx.fxml.FXML;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Slider;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.Box;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;

import org.galbenia.audio.CellFeatures;
import org.galbenia.color.ShadableSurface;
import org.galbenia.heredity.Genome;
import org.galbenia.heredity.ProjectedGenome;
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
import org.galbenia.spatial.series.SoundDataTimeseries;
import org.galbenia.studio.AudioScene;
import org.galbenia.studio.generate.AudioModel;
import org.galbenia.studio.ml.ConditionalAudioSystem;

/**
 * Serves as the FXML controller for the window and also receives spatial data and selection events
 * for SpatialTimeseries values, so the hub's publish, select and scan calls arrive here and are
 * passed on to the spatial experience and the project audio controller.
 */
public class ArrangementController implements FXController,
											  SpatialDataListener<SpatialTimeseries>,
												SpatialSelectionListener<SpatialTimeseries>,
												ArrangementCameraPresets,
												LibraryFeatures,
												CellFeatures {
	/**
	 * The three layouts accepted by setViewMode; any other value makes it throw, and isViewMode
	 * tests for exactly these.
	 */
	public static final int FULL_VIEW = 0;
	public static final int TOP_VIEW = 1;
	public static final int COMPACT_VIEW = 2;

	public static final int defaultViewWidth = 500;
	public static final int defaultViewHeight = 340;
	/**
	 * Content height in full view; setViewMode subtracts 300 for the top view and 200 for the
	 * compact view, then adds the player height.
	 */
	public static final int defaultMainHeight = 740;

	public static final int defaultPlayerHeight = 120;
	/**
	 * 740 + 120 = 860, the preferred window height in full view.
	 */
	public static final int defaultTotalHeight = defaultMainHeight + defaultPlayerHeight;

	/** Width of the two-column project window. */
	public static final double fullViewWidth = 1225;

	/** Width of the compact single-column window. */
	public static final double compactViewWidth = 565;

	/** Default height of the scene viewport. */
	public static final double sceneHeight = 318;

	/** Scene viewport height used on a maximized / tall window. */
	public static final double tallSceneHeight = 400;

	/** Window height above which the roomier scene viewport is used. */
	public static final double tallWindowHeight = 950;

	/** Starting width of the library column. */
	public static final double libraryColumnWidth = 272;

	/** Default ceiling for the library column. */
	public static final double libraryColumnMaxWidth = 360;

	/** Width the library column returns to, as remembered after a divider drag. */
	private double libraryWidth = libraryColumnWidth;

	/** Width of the folded library column. */
	public static final double libraryFoldedWidth = 34;

	/**
	 * Root pane of the window: its height chooses the scene viewport height, the popovers are
	 * anchored inside it, and a press anywhere in it outside a floating panel closes that panel.
	 */
	@FXML
	private AnchorPane top;

	@FXML
	private BorderPane shell;

	@FXML
	private HBox topBar;

	@FXML
	private HBox windowButtons;

	@FXML
	private HBox modeSwitcher;

	@FXML
	private HBox projectChips;

	@FXML
	private Button tempoChip;

	@FXML
	private Button keyChip;

	@FXML
	private Button chordsChip;

	@FXML
	private Button helpButton;

	/**
	 * Holds the library column and mainColumn while not compact; in compact view mainColumn is
	 * removed, leaving one item and no divider, which the width helpers check for.
	 */
	@FXML
	private SplitPane shellSplit;

	@FXML
	private VBox mainColumn;

	@FXML
	private FlowPane audioPane;

	@FXML
	private StackPane scenePane;

	/**
	 * The viewer node from the ScenePresentation, kept so the brush toolbar can reserve space
	 * beneath it.
	 */
	private Node sceneViewer;

	@FXML
	private StackPane modeStack;

	@FXML
	private Node explore;

	@FXML
	private Node combine;

	@FXML
	private Node synthesize;

	@FXML
	private Node record;

	@FXML
	private Node arrange;

	/**
	 * Maps each WorkspaceMode to its node in modeStack and switches between them; created in
	 * initialize with SYNTHESIZE showing first.
	 */
	private StackedWorkspace workspace;

	@FXML
	private Slider verticalPanSlider;

	@FXML
	private VBox projectPopover;

	@FXML
	private VBox helpPopover;

	@FXML
	private NoticeBanner noticeBanner;

	@FXML
	private Label versionLabel;

	@FXML
	private Button tourButton;

	@FXML
	private Button categoriesTourButton;

	@FXML
	private Button generatingTourButton;

	@FXML
	private Button arrangingTourButton;

	@FXML
	private VBox nowPlayingPopover;

	/**
	 * Created in initPanels; each panel pairs a popover with the control that opens it.
	 */
	private FloatingPanel projectSettingsPanel;

	private FloatingPanel helpPanel;

	private FloatingPanel nowPlayingPanel;

	@FXML
	private LibraryRegion libraryRegionController;

	@FXML
	private SynthesizeRegion synthesizeController;

	@FXML
	private ArrangeRegion arrangeController;

	@FXML
	private RecordRegion recordController;

	@FXML
	private SimilarityController exploreController;

	@FXML
	private CombineController combineController;

	@FXML
	private SceneSettingsController projectSettingsController;

	@FXML
	private SceneAudioController projectAudioController;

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

	/**
	 * Built in initLibrary around the library controller; it loads its grid only when the overlay
	 * is first opened.
	 */
	private PrototypesController prototypes;

	@FXML
	private HBox spatialPendingIndicator;

	@FXML
	private Label diskSpaceLabel;

	@FXML
	private ProgressBar diskSpaceBar;

	@FXML
	private CheckBox dawBox;

	@FXML
	private ToggleButton recordButton;

	@FXML
	private javafx.scene.control.Button clearChannelsButton;

	@FXML
	private Circle bufferStatusIndicator;

	@FXML
	private javafx.scene.control.Label bufferGapLabel;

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
	private javafx.scene.control.Label dragExportChannel0;

	@FXML
	private javafx.scene.control.Label dragExportChannel1;

	@FXML
	private javafx.scene.control.Label dragExportChannel2;

	@FXML
	private javafx.scene.control.Label dragExportChannel3;

	@FXML
	private javafx.scene.control.Label dragExportChannel4;

	@FXML
	private javafx.scene.control.Label dragExportChannel5;

	@FXML
	private javafx.scene.control.Label dragExport;

	@FXML
	private javafx.scene.control.Button timelinePlayButton;

	@FXML
	private javafx.scene.control.Slider timelineTimeSlider;

	@FXML
	private javafx.scene.control.Label timelineVolumeLabel;

	@FXML
	private javafx.scene.control.Slider timelineVolumeSlider;

	@FXML
	private Button settingsButton;

	@FXML
	private Button saveButton;

	@FXML
	private Label midiNoteLabel;

	@FXML
	private Button addModelButton;

	@FXML
	private Button removeModelButton;

	@FXML
	private VBox modelSettingsPane;

	@FXML
	private TextField modelNameField;

	@FXML
	private ComboBox<String> modelConditionSelection;

	@FXML
	private RadioButton randomModelGenerateChoice;

	@FXML
	private RadioButton similarModelGenerateChoice;

	/**
	 * Created by the init methods during initialize; prepare and start assume they already exist.
	 */
	private LibraryController library;
	private CategoryController categories;
	private AudioModelController models;
	private PopulationControlsController populationControls;

	/**
	 * Supplied by start; until then the settings button does nothing.
	 */
	private Runnable displaySettings;
	/**
	 * Told the new mode at the end of every setViewMode call.
	 */
	private IntConsumer viewModeListener;
	/**
	 * Starts at 0, which is FULL_VIEW, until setViewMode is called.
	 */
	private int viewMode;
	/**
	 * Only read outside full view, where it decides whether the explore controller's first column
	 * sits in the library browse box.
	 */
	private boolean displaySimilar;

	/** Library column state (folded or full) remembered per workspace mode. */
	private final Map<WorkspaceMode, Boolean> foldedModes = new EnumMap<>(WorkspaceMode.class);

	/** Spatial user-experience helper for the playhead and selection handling. */
	private AudioSceneUserExperience spatialUx;

	/** Controls interactive brush drawing on the spatial canvas. */
	private SpatialDrawingController drawingController;

	/** Brush parameter toolbar. */
	@FXML
	private BrushToolbarController brushToolbarController;

	/** Media brush merge panel. */
	@FXML
	private MediaBrushMergeController mediaBrushMergeController;

	/** 3D world showing the arrangement scene. */
	private RingsViewerWorld world;

	/** Whether the spatial scene shows the timeline. */
	private boolean displayTimeline;

	/** Component for monitoring and controlling system performance. */
	private PerformanceMonitorController performanceMonitor;

	/** The audio scene being arranged. */
	private AudioScene<ShadableSurface> scene;

	/** Guided walkthrough driver and its target wiring. */
	private WalkthroughIntegration walkthrough;

	/**
	 * One daemon thread that polls the buffer state; created at most once, because
	 * initBufferMonitoring returns early if it is already set.
	 */
	private java.util.concurrent.ScheduledExecutorService bufferMonitor;

	/** Provides access to the audio mixer for device output management. */
	private AudioMixerController audioMixer;

	/** Render cache shared by the combine, model and category controllers. */
	private final RenderOnSelectionCache<Object> renderCache = new RenderOnSelectionCache<>();

	/**
	 * Returns the top region pane.
	 */
	@Override
	public Pane getTop() {
		return top;
	}

	public HBox getTopBar() {
		return topBar;
	}

	public HBox getWindowButtons() {
		return windowButtons;
	}

	@FXML
	public void initialize() {
		// The viewer for the "arrange" presentation is inserted at index 0 so it draws beneath any
		// other children of the scene stack pane.
		ScenePresentation presentation = new ScenePresentation("arrange");
		Node viewerNode = presentation.getViewer().getView();
		scenePane.getChildren().add(0, viewerNode);
		sceneViewer = viewerNode;
		// A zero minimum lets scenePane shrink the viewer when updateSceneHeight lowers the
		// viewport height, instead of the viewer's own minimum holding the pane open.
		if (viewerNode instanceof Region) {
			((Region) viewerNode).setMinSize(0, 0);
		}

		world = RingsViewerModel.getCurrent().getWorld("arrange");

		// Assumes the world's active camera is a TrackballCamera; positionCamera from the camera
		// presets returns it so the viewing distance can be set in the same chain.
		TrackballCamera camera = (TrackballCamera) world.getActiveCamera();
		positionCamera(camera).setViewingDistance(-460);

		// Taken after positioning, so the vertical pan slider always offsets from the preset
		// height rather than from a previously panned one.
		double minY = camera.getLocationY();

		// Clicking in the world seeks playback to the time under the pointer; the conversion goes
		// through spatialUx, which start creates.
		world.addMouseListener(pos -> {
			double sec = spatialUx.seconds(pos);
			SoundDataHub.getCurrent().seek(sec);
		});

		workspace = new StackedWorkspace(modeStack, modeSwitcher,
				Map.of(WorkspaceMode.EXPLORE, explore,
						WorkspaceMode.COMBINE, combine,
						WorkspaceMode.SYNTHESIZE, synthesize,
						WorkspaceMode.RECORD, record,
						WorkspaceMode.ARRANGE, arrange),
				WorkspaceMode.SYNTHESIZE);
		// The timeline is shown only while the arrange mode is showing; each change rebuilds the
		// scene view.
		workspace.onShowingChanged(WorkspaceMode.ARRANGE, showing -> {
			displayTimeline = showing;
			updateSceneView();
		});
		// Mode listeners run on every switch: MIDI explorer activity, then the new mode's stored
		// fold state, then the remembered divider width.
		workspace.addModeListener(mode -> updateMidiExplorerActive());
		workspace.addModeListener(mode -> applyLibraryFold());
		workspace.addModeListener(mode -> applyLibraryWidth());

		// Stores the fold state per mode, except in compact view, where applyLibraryFold forces
		// the column open; storing that forced value would overwrite the user's choice for the
		// mode.
		libraryRegionController.foldedProperty().addListener(
				(obs, was, folded) -> {
					if (viewMode != COMPACT_VIEW)
						foldedModes.put(workspace.getMode(), folded);
					updateLibraryColumnWidth();
				});

		// Remember the library width after a divider drag, and reapply it
		// whenever the split pane resizes.
		shellSplit.widthProperty().addListener((obs, was, width) -> {
			// Applied now and again after the current pulse, so the divider keeps the remembered
			// width in pixels even if layout recomputes positions after the resize.
			applyLibraryWidth();
			Platform.runLater(this::applyLibraryWidth);
		});
		// A filter sees the release before child nodes can consume it; only releases on a divider
		// record a new width, so other clicks leave it unchanged.
		shellSplit.addEventFilter(MouseEvent.MOUSE_RELEASED, e -> {
			if (isOnDivider(e.getTarget())) rememberLibraryWidth();
		});

		// Prototypes toggle
		prototypesToggle.setOnAction(e -> {
			// The overlay's visibility is the toggle state; prototypes are loaded only on the
			// transition from hidden to shown.
			boolean showing = prototypesOverlay.isVisible();
			prototypesOverlay.setVisible(!showing);

			if (!showing) {
				prototypes.loadPrototypesIfNeeded();
			}
		});

		// Hide the settings and save buttons while the prototypes overlay is showing
		prototypesOverlay.visibleProperty().addListener((obs, was, isVisible) -> {
			// Both buttons are null-checked before their visibility follows the overlay inversely.
			if (settingsButton != null) settingsButton.setVisible(!isVisible);
			if (saveButton != null) saveButton.setVisible(!isVisible);
		});

		// Vertical pan
		verticalPanSlider.valueProperty()
				.addListener((observable, oldValue, newValue) -> {
					// The slider value scales a 500-unit range above the starting height: a value
					// of 0.5 puts the camera at minY + 250.
					camera.setLocationY(minY + (500 * newValue.doubleValue()));
				});

		SceneTreeModel.getCurrent().getSceneTree("arrange")
				.getSceneTree().getSelectionModel().selectedItemProperty()
				.addListener((observable, oldValue, newValue) -> {
					// Assumes tree items are NodeCheckBoxTreeItem; a cleared selection (null) is
					// ignored.
					NodeCheckBoxTreeItem newSelection = (NodeCheckBoxTreeItem) newValue;
					if (newSelection == null) return;

					SpatialTimeseries selection = null;
					Node node = newSelection.getNode();
					Parent parent = node.getParent();

					// When the node has no entry of its own but sits in a Group, the world maps
					// the group rather than its children, so the parent is looked up instead.
					if (!world.getObjectMap().containsKey(node) && parent instanceof Group) {
						Object result = world.getObjectMap().get(parent);
						if (result instanceof SpatialTimeseries) {
							selection = (SpatialTimeseries) result;
						} else {
							// Mapped objects that are not timeseries, including missing entries,
							// only produce a warning and select nothing.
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
						// The selection goes to the data hub rather than being applied here
						// directly.
						SpatialDataHub.getCurrent().selected(selection);
					}
				});

		// Any scene change reported by the arrange region rebuilds the scene view.
		arrangeController.setSceneChangeListener(this::updateSceneView);

		settingsButton.setOnAction(e -> {
			// Null until start supplies the callback.
			if (displaySettings != null) displaySettings.run();
		});

		versionLabel.setFont(Font.font("System", 18));
		versionLabel.setText("Running " + Rings.vers);

		// These need the workspace, the library region and the project settings controller, all
		// set up above or injected.
		initModeSwitcher();
		initPanels();
		bindProjectChips();

		// Clipping to the stack's own size keeps mode content larger than the stack from drawing
		// outside it.
		Rectangle modeClip = new Rectangle();
		modeClip.widthProperty().bind(modeStack.widthProperty());
		modeClip.heightProperty().bind(modeStack.heightProperty());
		modeStack.setClip(modeClip);

		// Window height changes can move the viewport between its normal and tall heights.
		top.heightProperty().addListener((obs, was, height) -> updateSceneHeight());

		// Order matters: the library must exist before categories (its choice callback updates the
		// library) and population controls (which read its patterns); the walkthrough comes last
		// because it reaches into all of them.
		initLibrary();
		initModels();
		initCategories();
		initPopulation();
		initWalkthrough();

		saveButton.setOnAction(actionEvent -> saveScene());
	}

	protected void initModeSwitcher() {
		workspace.getSwitcher(WorkspaceMode.EXPLORE)
				.setTooltip(createTooltip("Explore the knowledge graph of your audio library to find related samples"));
		workspace.getSwitcher(WorkspaceMode.COMBINE)
				.setTooltip(createTooltip("Generate new audio patterns using the samples from your library"));
		workspace.getSwitcher(WorkspaceMode.SYNTHESIZE)
				.setTooltip(createTooltip("Organize your audio library into categories and describe new sounds to make"));
		workspace.getSwitcher(WorkspaceMode.RECORD)
				.setTooltip(createTooltip("Review audio recordings to find new samples and save them to the library"));
		workspace.getSwitcher(WorkspaceMode.ARRANGE)
				.setTooltip(createTooltip("Create arrangements with defined sections and breaks, optimizing them over " +
						"multiple iterations to find what works"));
	}

	protected void initPanels() {
		// The project popover is tied to the whole chip row, so pressing any chip does not count
		// as a press outside.
		projectSettingsPanel = new FloatingPanel(projectPopover, projectChips);
		helpPanel = new FloatingPanel(helpPopover, helpButton);
		ToggleButton nowPlaying = libraryRegionController.getNowPlayingToggle();
		nowPlayingPanel = new FloatingPanel(nowPlayingPopover, nowPlaying);

		for (Button chip: List.of(tempoChip, keyChip, chordsChip))
			chip.setOnAction(e -> toggleProjectSettings(chip));

		helpButton.setOnAction(e -> helpPanel.toggle());
		// Maps each help button to the tour id it starts; the help panel is hidden first so it
		// does not cover the tour.
		Map<Button, String> tours = Map.of(tourButton, "getting-started",
				categoriesTourButton, "categories",
				generatingTourButton, "generating",
				arrangingTourButton, "arranging");
		tours.forEach((button, tourId) -> button.setOnAction(e -> {
			helpPanel.setShown(false);
			startWalkthrough(tourId);
		}));
		// Bound both ways, so the toggle and the panel stay in step whichever one changes.
		nowPlaying.selectedProperty().bindBidirectional(nowPlayingPanel.shownProperty());
		// Keeps the now-playing popover 4 pixels above the audio pane: a pane 120 high gives a
		// bottom anchor of 124.
		audioPane.heightProperty().addListener((obs, was, height) ->
				AnchorPane.setBottomAnchor(nowPlayingPopover, height.doubleValue() + 4));

		// Any press inside top but outside a panel closes that panel.
		for (FloatingPanel panel: List.of(projectSettingsPanel, helpPanel, nowPlayingPanel))
			panel.closeOnPressOutside(top);
	}

	/** Positions the project settings card under the chip that opened it, then toggles it. */
	protected void toggleProjectSettings(Node chip) {
		// The position is only worked out when opening; closing leaves the card where it was.
		if (!projectSettingsPanel.isShown()) {
			// Chip bounds go from chip space to scene space to top's space, so the card's left
			// edge lines up with the chip's left edge.
			var bounds = top.sceneToLocal(chip.localToScene(chip.getBoundsInLocal()));
			AnchorPane.setLeftAnchor(projectPopover, bounds.getMinX());
		}

		projectSettingsPanel.toggle();
	}

	/** Shows or hides the project settings card. Used by the guided walkthrough. */
	public void setProjectSettingsShown(boolean shown) {
		// Only toggles when the requested state differs, so repeated calls with the same value
		// change nothing; opening places the card under the tempo chip.
		if (shown != projectSettingsPanel.isShown()) toggleProjectSettings(tempoChip);
	}

	public FloatingPanel getProjectSettingsPanel() { return projectSettingsPanel; }

	public FloatingPanel getHelpPanel() { return helpPanel; }

	public FloatingPanel getNowPlayingPanel() { return nowPlayingPanel; }

	/** Binds the project chip labels to the project settings. */
	protected void bindProjectChips() {
		SceneSettingsController settings = projectSettingsController;
		// Each binding recomputes when the listed properties change; the label text is derived,
		// never set directly.
		tempoChip.textProperty().bind(Bindings.createStringBinding(
				() -> "Tempo " + settings.getBpm().getText(),
				settings.getBpm().textProperty()));
		keyChip.textProperty().bind(Bindings.createStringBinding(
				() -> "Key " + java.util.Objects.toString(settings.getNoteSelection().getValue(), "")
						+ " " + java.util.Objects.toString(settings.getScaleSelection().getValue(), ""),
				settings.getNoteSelection().valueProperty(),
				settings.getScaleSelection().valueProperty()));
		chordsChip.textProperty().bind(Bindings.createStringBinding(
				() -> "Chords " + java.util.Objects.toString(settings.getChordProgressionDurationSelection().getValue(), "")
						+ " \u00b7 " + java.util.Objects.toString(settings.getChordChangeDurationSelection().getValue(), ""),
				settings.getChordProgressionDurationSelection().valueProperty(),
				settings.getChordChangeDurationSelection().valueProperty()));
	}

	protected void initLibrary() {
		// The similar button always passes toggle = true, so in full view it reveals explore and
		// otherwise flips the similar column.
		libraryRegionController.getSimilarButton().setOnAction(e ->
				updateSimilarNoteDisplay(true));

		library = new LibraryController();
		libraryRegionController.attach(library);
		library.setDiskSpaceLabel(diskSpaceLabel);
		library.setDiskSpaceBar(diskSpaceBar);
		library.setNotices(noticeBanner);
		noticeBanner.centerOver(scenePane);
		library.setSimilarity(exploreController);
		exploreController.setLibrary(library);
		// Needs the library, so it is built after the library controller exists.
		prototypes = new PrototypesController(prototypesGrid, prototypesProgress, prototypesStatusLabel, library);
		library.setSceneSettings(projectSettingsController);
		library.setCombine(combineController);
		combineController.setRenderCache(renderCache);
		library.setRevealSynthesize(() -> workspace.show(WorkspaceMode.SYNTHESIZE));
		// Runs after every setter so the library starts with all its collaborators attached.
		library.initialize();
	}

	protected void initModels() {
		models = new AudioModelController();
		synthesizeController.attach(models);
		models.setRenderCache(renderCache);
		models.initialize();

		// Combine can only use models once the model controller is initialized.
		combineController.setModelController(models);
	}

	protected void initCategories() {
		categories = new CategoryController();
		// One category controller is attached to both the library region and the synthesize
		// region.
		libraryRegionController.attach(categories);
		synthesizeController.attach(categories);
		categories.setRenderCache(renderCache);
		categories.initialize();
		categories.setChoiceCallback(() -> library.updateCategories());
		// A negative channel is ignored. If combine already has a valid channel and its selection
		// is a variation of the selected pattern, that choice is kept; otherwise combine's channel
		// selector moves to the category's channel.
		categories.setChannelSelectionListener(channel -> {
			var patternChannelSelection = combineController.getChannelSelection();
			if (channel < 0) return;
			if (patternChannelSelection.getValue() != null && patternChannelSelection.getValue() >= 0 &&
					combineController.isVariationOfSelected()) {
				return;
			}

			patternChannelSelection.getSelectionModel().select(channel);
		});
	}

	protected void initPopulation() {
		populationControls = new PopulationControlsController();
		populationControls.setActivePatterns(library::getAllPatterns);
		arrangeController.attach(populationControls);
		// Progress may arrive off the FX thread, so the disk space refresh is posted with
		// Platform.runLater.
		populationControls.setProgressListener(progress -> Platform.runLater(() -> library.updateDiskSpace()));
		populationControls.initialize();
	}

	/** Wires the guided walkthrough to the controls its tours point at. */
	protected void initWalkthrough() {
		walkthrough = new WalkthroughIntegration();
		// Each target is passed as a supplier or method reference, so it is looked up when the
		// integration calls it rather than captured now.
		walkthrough.setProjectChips(() -> projectChips);
		walkthrough.setProjectSettings(() -> projectPopover, this::setProjectSettingsShown);
		walkthrough.setWorkspace(workspace);
		walkthrough.setShowLibrary(() -> libraryRegionController.foldedProperty().set(false));
		walkthrough.setTreeView(libraryRegionController::getTreeView);
		walkthrough.setSearchField(libraryRegionController::getSearchField);
		walkthrough.setChooseLibraryButton(libraryRegionController::getChooseLibraryButton);
		walkthrough.setScenePane(() -> scenePane);
		walkthrough.setLoopControls(() -> loopPane);
		walkthrough.setChannelButtons(() -> channelPane);
		walkthrough.setSettingsButton(() -> settingsButton);
		walkthrough.setSaveButton(() -> saveButton);
		walkthrough.setAddChoiceButton(libraryRegionController::getAddChoiceButton);
		walkthrough.setNameField(synthesizeController::getNameField);
		walkthrough.setChannelSelection(synthesizeController::getChannelSelection);
		walkthrough.setNoteSourceList(synthesizeController::getNoteSourceList);
		walkthrough.setGenerateButton(combineController::getGenerateButton);
		walkthrough.setPatternColumns(combineController::getFirstPatternColumn);
		walkthrough.setModelConditionsArea(synthesizeController::getModelConditionsArea);
		walkthrough.setModelGenerateButton(synthesizeController::getModelGenerateButton);
		walkthrough.setSectionTable(arrangeController::getTimeline);
		walkthrough.setAddSectionButton(arrangeController::getAddSectionButton);
		walkthrough.setAddPopButton(arrangeController::getAddPopButton);
		walkthrough.setRunCycleButton(arrangeController::getRunCycleButton);
		walkthrough.setScoreDisplays(arrangeController::getScoreDisplays);
		// The drag export zone is the container of the drag export label, not the label itself.
		walkthrough.setDragExportZone(() -> dragExport.getParent());
		walkthrough.setDragExportChannels(() -> List.of(dragExportChannel0, dragExportChannel1,
				dragExportChannel2, dragExportChannel3, dragExportChannel4, dragExportChannel5));
		// Attached to top, the root pane, which the tours are laid over.
		walkthrough.attach(top);
	}

	protected void initMidi() {
		MidiExplorerController explorer = exploreController.getMidiExplorer();
		// Needs both the explorer and the performance monitor; start calls this, so a monitor set
		// after start never gets MIDI wired here.
		if (explorer == null || performanceMonitor == null) return;

		// Wire MIDI input to the MIDI explorer
		performanceMonitor.setMidiListener(explorer);
		// The explorer's base note follows the monitor's, starting from its current value.
		performanceMonitor.setBaseNoteChangeListener(explorer::setBaseNote);
		explorer.setBaseNote(performanceMonitor.getMidiBaseNote());

		// Show the name of each played note
		if (midiNoteLabel != null) {
			// Note names may arrive off the FX thread, so the label update is posted with
			// Platform.runLater.
			performanceMonitor.setNoteActivityListener(noteName ->
					Platform.runLater(() -> midiNoteLabel.setText(noteName)));
		}
	}

	/**
	 * Sets the performance monitor controller and wires its audio output
	 * buttons (audio output reset, device settings reinitialize).
	 *
	 * @param controller the performance monitor controller
	 */
	public void setPerformanceMonitor(PerformanceMonitorController controller) {
		// The buttons are wired only if prepareAudioView has already stored the mixer; if this
		// runs first, only the controller is stored.
		this.performanceMonitor = controller;

		// Wire button callbacks whenever both the controller and mixer are available
		if (controller != null && controller.getResetAudioOutputButton() != null && audioMixer != null) {
			controller.getResetAudioOutputButton().setOnAction(e -> {
				// Each button reports success or failure from the audio view only through the log.
				if (audioMixer.getAudioView().resetOutputLine()) {
					log("Output line reset");
				} else {
					log("Output line could not be reset");
				}
			});
		}

		if (controller != null && controller.getApplyDeviceSettingsButton() != null && audioMixer != null) {
			controller.getApplyDeviceSettingsButton().setOnAction(e -> {
				if (audioMixer.getAudioView().reinitializeWithDeviceSettings()) {
					log("Audio output reinitialized with new device settings");
				} else {
					log("Audio output could not be reinitialized");
				}
			});
		}
	}

	public void prepare(AudioScene<ShadableSurface> scene,
						AudioMixerController mixer, int playerCount,
						AssetInfoProvider assetProvider) {
		// Must run after initialize and before start, which reads this scene.
		this.scene = scene;
		// The arrange region receives a supplier for the channel patterns rather than the
		// controller itself.
		arrangeController.setScene(scene, this::getChannelPatterns);
		library.prepare(scene, playerCount, assetProvider, categories);
		new SpatialAnalysisIndicator(spatialPendingIndicator).observe(library.getLibrary());
		prepareAudioView(mixer);
		// The playing state may change off the FX thread, so the library update is posted with
		// Platform.runLater.
		mixer.getAudioView().getPlayerDisplay().setPlayingListener(playing ->
				Platform.runLater(() -> library.setTransportPlaying(playing)));
		recordController.prepare(library, scene, mixer.getAudioView());
		exploreController.setAudioView(mixer.getAudioView());

		// Starting a recording switches to the record workspace; stopping does not switch back.
		mixer.getRecordingManager().addRecordingStateListener(isRecording -> {
			if (isRecording) workspace.show(WorkspaceMode.RECORD);
		});
	}

	public void prepareAudioView(AudioMixerController mixer) {
		// Stored for the buffer display and for the performance monitor's button handlers.
		this.audioMixer = mixer;
		mixer.getAudioView().setDawCheckBox(dawBox);
		mixer.getAudioView().setRecordButton(recordButton);

		// The clear button may be missing from the FXML, so it is null-checked.
		if (clearChannelsButton != null) {
			clearChannelsButton.setOnAction(e -> mixer.getAudioView().clearAllChannels());
		}

		// The ten loop buttons are passed in ascending order, then the off button.
		mixer.getAudioView().setLoopButtons(loop0125, loop0250, loop0500, loop1000, loop2000,
							loop4000, loop8000, loop16000, loop32000, loopOff);
		mixer.getAudioView().setLoopPane(loopPane);

		mixer.getAudioView().setChannelButtons(channelButton1, channelButton2, channelButton3, channelButton4,
							channelButton5, channelButton6, channelButton7, channelButton8);
		mixer.getAudioView().setChannelPane(channelPane);

		// Reinitialize the audio output when device assignments change
		mixer.getAudioView().setDeviceSettingsChangedCallback(() -> {
			if (mixer.getAudioView().reinitializeWithDeviceSettings()) {
				log("Audio output reinitialized after device assignment change");
			} else {
				log("Audio output could not be reinitialized after device assignment change");
			}
		});

		// Set up drag export labels
		mixer.getAudioView().getPlayerDisplay().setDragExportChannel0(dragExportChannel0);
		mixer.getAudioView().getPlayerDisplay().setDragExportChannel1(dragExportChannel1);
		mixer.getAudioView().getPlayerDisplay().setDragExportChannel2(dragExportChannel2);
		mixer.getAudioView().getPlayerDisplay().setDragExportChannel3(dragExportChannel3);
		mixer.getAudioView().getPlayerDisplay().setDragExportChannel4(dragExportChannel4);
		mixer.getAudioView().getPlayerDisplay().setDragExportChannel5(dragExportChannel5);
		mixer.getAudioView().getPlayerDisplay().setDragExport(dragExport);

		// Set up timeline controls
		mixer.getAudioView().getPlayerDisplay().setTimelinePlayButton(timelinePlayButton);
		mixer.getAudioView().getPlayerDisplay().setTimelineTimeSlider(timelineTimeSlider);
		mixer.getAudioView().getPlayerDisplay().setTimelineVolumeLabel(timelineVolumeLabel);
		mixer.getAudioView().getPlayerDisplay().setTimelineVolumeSlider(timelineVolumeSlider);

		// Initialize buffer monitoring
		initBufferMonitoring();
	}

	/**
	 * Initializes buffer status monitoring to update the status indicator in the UI.
	 */
	private void initBufferMonitoring() {
		// Runs once: later calls, or a layout without the status indicator, return without
		// starting a thread.
		if (bufferMonitor != null || bufferStatusIndicator == null) return;

		// A daemon thread so the poller does not keep the JVM alive.
		bufferMonitor = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "BufferMonitor");
			t.setDaemon(true);
			return t;
		});

		// Polls four times a second; the update touches nodes, so it is posted to the FX thread
		// each time.
		bufferMonitor.scheduleAtFixedRate(() -> {
			Platform.runLater(this::updateBufferDisplay);
		}, 250, 250, java.util.concurrent.TimeUnit.MILLISECONDS);
	}

	/**
	 * Updates the buffer status display with current buffer gap percentage.
	 */
	private void updateBufferDisplay() {
		// Returns quietly until a mixer with an audio view and the gap label exist.
		if (audioMixer == null || bufferGapLabel == null) return;

		AudioView audioView = audioMixer.getAudioView();
		if (audioView == null) return;

		double gapPercent = audioView.getBufferGapPercent();
		boolean degraded = audioView.isDegradedMode();

		// Update label
		if (gapPercent > 0) {
			// Rounded to a whole percent: 42.6 gives "43%"; zero or less shows "--".
			bufferGapLabel.setText(String.format("%.0f%%", gapPercent));
		} else {
			bufferGapLabel.setText("--");
		}

		// Update indicator color
		if (bufferStatusIndicator != null) {
			Color color;
			// Degraded mode is red whatever the gap. Otherwise a gap above 0 but under 20, or
			// above 95, is yellow, 20 to 95 is green, and no gap is gray: 10 is yellow, 50 green,
			// 97 yellow.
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
	 * Runs after prepare; it wires the handlers, builds the spatial experience and drawing tools,
	 * fills the world and refreshes the scene.
	 */
	public void start(int playerCount, Runnable displaySettings, IntConsumer viewModeListener) {
		this.displaySettings = displaySettings;
		this.viewModeListener = viewModeListener;
		// Library and categories each get their own merged handler instance.
		library.setSceneChangeHandler(getSceneChangeHandler());
		categories.setSceneChangeHandler(getSceneChangeHandler());
		models.start(scene, library);
		categories.start(scene, library.getLibrary(), library::updateLibrary, models);

		// The rate is 1 over the measure duration, read from the scene on each call: a 2-second
		// measure gives 0.5.
		TemporalSpatialContext ctx = new TemporalSpatialContext(() -> (1.0 / scene.getMeasureDuration()), true);
		spatialUx = new AudioSceneUserExperience(scene, ctx);

		drawingController = new SpatialDrawingController();
		drawingController.initialize(world, spatialUx, ctx);
		brushToolbarController.setDrawingController(drawingController);
		brushToolbarController.setModelController(models);
		mediaBrushMergeController.setModelController(models);
		// On every model change the brush toolbar updates first, then the merge panel, then the
		// generation-end marker.
		models.setModelChangeListener(
				((Consumer<AudioModel>) brushToolbarController::updateSelectedModel)
						.andThen(mediaBrushMergeController::updateSelectedModel)
						.andThen(this::updateGenerationEndMarker));
		spatialUx.setDrawingCanvasDuration(ConditionalAudioSystem.MAX_DURATION);

		brushToolbarController.reserveSpaceBelow(sceneViewer);
		// Entering or leaving drawing mode toggles sculpting on the merge panel and rebuilds the
		// scene view.
		brushToolbarController.drawingModeProperty().addListener((obs, old, val) -> {
			spatialUx.setDrawingModeActive(val);
			mediaBrushMergeController.setSculpting(val);
			updateSceneView();
		});

		// Playhead bar
		Box playhead = new Box(2, 600, 10);
		playhead.setTranslateY(300);
		spatialUx.getPlayhead().getChildren().add(playhead);

		// Generation-end marker in translucent red
		Box genEndBar = new Box(2, 600, 10);
		genEndBar.setTranslateY(300);
		// The same bar shape as the playhead, red at 60% opacity.
		genEndBar.setMaterial(new PhongMaterial(Color.color(1.0, 0.2, 0.2, 0.6)));
		spatialUx.getGenerationEndMarker().getChildren().add(genEndBar);

		// The world takes the scene before the playhead and marker nodes are added.
		world.setScene(scene.getScene());
		world.addSceneNode(spatialUx.getPlayhead());
		world.addSceneNode(spatialUx.getGenerationEndMarker());
		populationControls.start(scene);
		library.start();
		projectAudioController.start(scene, library::getLibrary, playerCount);
		// Runs after the scene and spatial experience exist, because the refresh reads both.
		updateScene();
		// MIDI is wired only if setPerformanceMonitor ran before start.
		initMidi();
		if (walkthrough != null) walkthrough.initialize();
	}

	/**
	 * Builds a new handler on each call: confirm and applied callbacks come from the population
	 * controls, audio choices from the project audio controller, and scene updates rebuild this
	 * view.
	 */
	public AudioSceneChangeHandler getSceneChangeHandler() {
		AudioSceneChangeHandler popHandler = populationControls.getSceneChangeHandler();
		AudioSceneChangeHandler audioHandler = projectAudioController.getSceneChangeHandler();

		AudioSceneChangeHandler handler = new AudioSceneChangeHandler();
		handler.setConfirmChanges(popHandler.getConfirmChanges());
		handler.setChangesApplied(popHandler.getChangesApplied());
		handler.setSceneUpdated(this::updateSceneView);
		handler.setAudioChoicesUpdated(audioHandler.getAudioChoicesUpdated());
		return handler;
	}

	/** The audio library controller, live after {@link #initialize}. */
	public LibraryController getLibrary() {
		return library;
	}

	/** The population controls controller. */
	public PopulationControlsController getPopulationControls() {
		return populationControls;
	}

	/** The walkthrough driver, or null before {@link #initialize}. */
	public WalkthroughIntegration getWalkthrough() {
		return walkthrough;
	}

	/** Starts a guided tour by id, if the walkthrough is available. */
	public void startWalkthrough(String tourId) {
		if (walkthrough != null) walkthrough.startTour(tourId);
	}

	/** Gets the spatial drawing controller for brush strokes. */
	public SpatialDrawingController getDrawingController() {
		return drawingController;
	}

	/** Gets the brush toolbar controller for brush parameter UI. */
	public BrushToolbarController getBrushToolbarController() {
		return brushToolbarController;
	}

	/** Sets whether the brush toolbar parameter panel is visible beneath the scene viewer. */
	public void setBrushToolbarVisible(boolean visible) {
		if (brushToolbarController != null) {
			brushToolbarController.setVisible(visible);
		}
	}

	public ChannelPatternController getChannelPatterns() {
		return combineController.getChannelPatterns();
	}

	/**
	 * Moves the explore controller's first column between the explore columns and the library
	 * browse box. In full view it always sits first among the explore columns, and toggle shows
	 * explore. In the other views toggle flips displaySimilar and the column moves to match;
	 * hiding leaves it in neither box until full view puts it back.
	 */
	protected void updateSimilarNoteDisplay(boolean toggle) {
		HBox browseBox = libraryRegionController.getBrowseBox();
		HBox columns = exploreController.getColumnBox();
		StackPane firstColumn = exploreController.getFirstColumnPane();

		if (viewMode == FULL_VIEW) {
			if (!columns.getChildren().contains(firstColumn)) {
				browseBox.getChildren().remove(firstColumn);
				columns.getChildren().add(0, firstColumn);
			}

			if (toggle) workspace.show(WorkspaceMode.EXPLORE);
		} else {
			if (toggle) {
				displaySimilar = !displaySimilar;
			}

			boolean displayed = browseBox.getChildren().contains(firstColumn);
			if (displaySimilar != displayed) {
				if (displayed) {
					browseBox.getChildren().remove(firstColumn);
				} else {
					columns.getChildren().remove(firstColumn);
					browseBox.getChildren().add(firstColumn);
				}
			}
		}

		// The browse box width limits depend on whether the column now sits beside it.
		updateLibraryColumnWidth();
	}

	public void setViewMode(int mode) {
		// Full view is 740, top view 440, compact 540; the player height is added to each for the
		// window's preferred height.
		double contentHeight;

		if (mode == FULL_VIEW) {
			contentHeight = defaultMainHeight;
		} else if (mode == TOP_VIEW) {
			contentHeight = defaultMainHeight - 300;
		} else if (mode == COMPACT_VIEW) {
			contentHeight = defaultMainHeight - 200;
		} else {
			// An unknown mode throws before any layout changes.
			throw new IllegalArgumentException();
		}

		boolean full = mode == FULL_VIEW;
		boolean compact = mode == COMPACT_VIEW;

		// The mode stack shows only in full view; the switcher and project
		// chips are hidden only in compact view.
		modeStack.setVisible(full);
		modeStack.setManaged(full);

		modeSwitcher.setVisible(!compact);
		modeSwitcher.setManaged(!compact);

		projectChips.setVisible(!compact);
		projectChips.setManaged(!compact);

		libraryRegionController.getFoldButton().setVisible(!compact);
		libraryRegionController.getFoldButton().setManaged(!compact);

		// Compact view keeps only the library. When leaving it, mainColumn is appended after the
		// library and the remembered width is applied now and again after layout.
		if (compact) {
			// One column: the library.
			shellSplit.getItems().remove(mainColumn);
		} else if (!shellSplit.getItems().contains(mainColumn)) {
			shellSplit.getItems().add(mainColumn);
			applyLibraryWidth();
			Platform.runLater(this::applyLibraryWidth);
		}

		top.setPrefWidth(compact ? compactViewWidth : fullViewWidth);
		top.setPrefHeight(contentHeight + defaultPlayerHeight);

		// Reads the previous mode: leaving full view while explore is showing sets displaySimilar,
		// so the column appears beside the library in the new view.
		if (viewMode == FULL_VIEW && workspace.isShowing(WorkspaceMode.EXPLORE)) {
			displaySimilar = true;
		}

		// Set before the calls below, which all read the new mode.
		viewMode = mode;

		applyLibraryFold();
		updateSceneHeight();
		updateSimilarNoteDisplay(false);
		updateMidiExplorerActive();

		if (viewModeListener != null) viewModeListener.accept(mode);
	}

	/** Fixes the scene viewport height in full view, taller on a tall window; other views let it grow. */
	protected void updateSceneHeight() {
		if (viewMode == FULL_VIEW) {
			// A window taller than 950 gets the 400 viewport: 1000 gives 400, 900 gives 318.
			boolean maximized = top.getHeight() > tallWindowHeight;
			double height = maximized ? tallSceneHeight : sceneHeight;
			// Equal min, pref and max with no vertical grow hold the viewport at exactly that
			// height.
			scenePane.setMinHeight(height);
			scenePane.setPrefHeight(height);
			scenePane.setMaxHeight(height);
			VBox.setVgrow(scenePane, Priority.NEVER);
		} else {
			// Outside full view the viewport starts at 318 but may shrink to zero or grow to fill
			// the column.
			scenePane.setMinHeight(0);
			scenePane.setPrefHeight(sceneHeight);
			scenePane.setMaxHeight(Double.MAX_VALUE);
			VBox.setVgrow(scenePane, Priority.ALWAYS);
		}
	}

	/** Applies the active workspace's stored fold state to the library column,
	 *  except in the compact layout, which always shows one column. */
	protected void applyLibraryFold() {
		// Modes never folded read as false; setting the property fires the fold listener, which
		// updates the column width.
		libraryRegionController.foldedProperty().set(viewMode != COMPACT_VIEW
				&& foldedModes.getOrDefault(workspace.getMode(), false));
	}

	/** Reapplies the library column's width limits for the current layout and fold state. */
	protected void updateLibraryColumnWidth() {
		HBox browseBox = libraryRegionController.getBrowseBox();
		// The column counts as wide when the explore column sits beside it or when it is the only
		// column.
		boolean beside = browseBox.getChildren().contains(exploreController.getFirstColumnPane());
		boolean wide = viewMode == COMPACT_VIEW || beside;

		if (libraryRegionController.foldedProperty().get()) {
			// Folded, it stays 34 wide unless the explore column is beside it, in which case the
			// maximum is lifted.
			browseBox.setMinWidth(libraryFoldedWidth);
			browseBox.setMaxWidth(beside ? Double.MAX_VALUE : libraryFoldedWidth);
		} else {
			// Unfolded, it is at least 272 wide and at most 360 unless wide, then the remembered
			// divider width is reapplied.
			browseBox.setMinWidth(libraryColumnWidth);
			browseBox.setMaxWidth(wide ? Double.MAX_VALUE : libraryColumnMaxWidth);
			applyLibraryWidth();
		}
	}

	/** Applies the remembered width to the divider, unless the library column is folded. */
	protected void applyLibraryWidth() {
		// Skipped before layout, when the width is zero and the division below would be
		// meaningless, and in compact view where there is no divider.
		if (shellSplit.getWidth() <= 0 || shellSplit.getItems().size() < 2) return;
		if (libraryRegionController.foldedProperty().get()) return;
		// Converts the remembered pixel width to a divider fraction: 300 over a 1200-wide split
		// gives 0.25.
		shellSplit.setDividerPosition(0, libraryWidth / shellSplit.getWidth());
	}

	protected void rememberLibraryWidth() {
		if (shellSplit.getWidth() <= 0 || shellSplit.getItems().size() < 2) return;
		if (libraryRegionController.foldedProperty().get()) return;
		// Only the first divider is read, since the split has two items.
		libraryWidth = libraryWidthAt(shellSplit.getDividerPositions()[0], shellSplit.getWidth());
	}

	/** The library column width at a divider position, held to the column's own range. */
	static double libraryWidthAt(double dividerPosition, double splitWidth) {
		// Converts a divider fraction to pixels and holds it between 272 and 360: 0.2 of 1200 is
		// 240, raised to 272; 0.35 of 1200 is 420, lowered to 360; 0.25 gives 300.
		return Math.max(libraryColumnWidth,
				Math.min(libraryColumnMaxWidth, dividerPosition * splitWidth));
	}

	/** Whether the event landed on a split pane divider. */
	private static boolean isOnDivider(EventTarget target) {
		// Walks up from the target through its parents, since the press may land on a child of the
		// divider; targets that are not nodes give false.
		for (Node node = target instanceof Node ? (Node) target : null; node != null; node = node.getParent()) {
			if (node.getStyleClass().contains("split-pane-divider")) return true;
		}
		return false;
	}

	/** Checks whether the given value is one of the defined view modes. */
	public static boolean isViewMode(int mode) {
		return mode == FULL_VIEW || mode == TOP_VIEW || mode == COMPACT_VIEW;
	}

	public int getViewMode() {
		return viewMode;
	}

	/**
	 * Updates the MIDI explorer's active state based on the current view mode
	 * and similar-note display visibility. The MidiExplorerPane is only
	 * interactive when visible in the UI: in full view the explore workspace
	 * must be showing; in the other views, the similar column must be displayed.
	 */
	private void updateMidiExplorerActive() {
		// Returns quietly while the explore controller has no MIDI explorer.
		MidiExplorerController explorer = exploreController.getMidiExplorer();
		if (explorer == null) return;

		boolean findVisible;
		if (viewMode == FULL_VIEW) {
			findVisible = workspace.isShowing(WorkspaceMode.EXPLORE);
		} else {
			findVisible = displaySimilar;
		}
		explorer.setActive(findVisible);
	}

	/**
	 * Updates the generation-end marker position based on the current model's duration.
	 *
	 * @param model The currently selected audio model, or null if none.
	 */
	private void updateGenerationEndMarker(AudioModel model) {
		// Model changes before start have no spatial experience to update.
		if (spatialUx == null) return;

		// A missing model or one with no positive duration sets the generation duration to 0.
		if (model == null || model.getDuration() <= 0) {
			spatialUx.setGenerationDuration(0);
		} else {
			// Convert model duration from measures to scene seconds
			double seconds = model.getDuration() * scene.getMeasureDuration();
			spatialUx.setGenerationDuration(Math.min(ConditionalAudioSystem.MAX_DURATION, seconds));
		}

		// Refresh the scene view if the drawing canvas is visible so the marker is shown/hidden immediately
		if (brushToolbarController != null && brushToolbarController.isDrawingModeEnabled()) {
			updateSceneView();
		}
	}

	/**
	 * Refreshes the arrangement, the channel selection and the scene view.
	 */
	public void updateScene() {
		// Refreshes the arrangement first, then the channel selection, then rebuilds the view from
		// both.
		arrangeController.refresh();
		getChannelPatterns().updateChannelSelection();
		updateSceneView();
	}

	/**
	 * Saves the scene settings, categories and model outputs.
	 */
	public void saveScene() {
		// Scene settings are saved through the library's settings controller, then categories,
		// then model outputs.
		library.getSceneSettings().saveScene();
		categories.saveCategories();
		models.saveModelOutputs();
	}

	protected void updateSceneView() {
		// The rebuild is submitted as a task under the key "scene-view"; the node changes that
		// follow are posted to the FX thread.
		submitImmediate("scene-view", () -> {
			try {
				// displayTimeline is read once into a local; a selected GenomicNetwork that has a
				// health score turns the timeline on even outside the arrange mode.
				boolean timeline = displayTimeline;

				if (!timeline && spatialUx.getSelected() instanceof GenomicNetwork) {
					GenomicNetwork s = (GenomicNetwork) spatialUx.getSelected();
					if (s.getHealthScore() != null) {
						timeline = true;
					}
				}

				spatialUx.setDisplayTimeline(timeline);
				spatialUx.updateScene();

				Platform.runLater(() -> {
					// The playhead shows only while something is selected that is not a
					// PatternNoteTimeseries.
					spatialUx.getPlayhead().setVisible(
							spatialUx.getSelected() != null &&
									!(spatialUx.getSelected() instanceof PatternNoteTimeseries));
					world.refreshScene();
				});
			} catch (Exception e) {
				// Errors are printed rather than thrown, so a failed rebuild only leaves the view
				// as it was.
				e.printStackTrace();
			}
		});
	}

	@Override
	public void selected(SpatialTimeseries info) {
		// For genomic selections, only a ProjectedGenome counts as usable; any other genome, or
		// none, logs a warning.
		if (info instanceof GenomicTimeseries) {
			Genome<org.galbenia.collect.PackedCollection> genome = ((GenomicTimeseries) info).getGenome();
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

			// The generation options get whether a genome exists and whether it is usable: a null
			// genome gives false and false.
			getChannelPatterns().updateGenerationOptions(genome != null, valid);
		}

		// A GenomicNetwork without a health score is not passed on, but the view is still rebuilt
		// below.
		if (!(info instanceof GenomicNetwork) || ((GenomicNetwork) info).getHealthScore() != null) {
			spatialUx.selected(info);
			projectAudioController.selected(info);
		}

		updateSceneView();
	}

	@Override
	public void published(SpatialData<SpatialTimeseries> data) {
		// The sound hub gets sound data for the same index: taken from a SoundDataTimeseries
		// directly, looked up in the library by the timeseries key when the data has a key, or
		// null otherwise.
		if (data.getTimeseries() instanceof SoundDataTimeseries) {
			SoundDataHub.getCurrent().published(data.getIndex(),
					((SoundDataTimeseries) data.getTimeseries()).getSoundData());
		} else if (data.getKey() != null) {
			SoundDataHub.getCurrent().published(data.getIndex(),
					library.getLibrary().getSoundData(data.getTimeseries().getKey()));
		} else {
			SoundDataHub.getCurrent().published(data.getIndex(), null);
		}

		// After the sound hub, the spatial experience and project audio get the data, then the
		// view is rebuilt.
		spatialUx.published(data);
		projectAudioController.published(data);
		updateSceneView();
	}

	@Override
	public void scan(double time) {
		// Only the spatial experience gets scan times; the view is not rebuilt here.
		spatialUx.scan(time);
	}
}
