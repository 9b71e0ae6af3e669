/*
 * Desktop JavaFX entry point: it shows a splash stage, then on a background thread fetches remote
 * configuration, checks that local storage is writable, and builds the audio scene, mixer,
 * arrangement, library and performance panes before the FX thread shows the finished window.
 * startup keeps a fixed order: prepare creates the scene before loadScene fills it, the mixer is
 * prepared before arrange.prepare receives it, and the library must exist before loadSceneSettings
 * passes its root into it. Quit listeners collected during startup can refuse a close. The
 * arrangement is saved at most once on exit, and only after startupComplete has run. The class
 * also answers asset-group lookups from the remote configuration.
 */
package com.galbenia;

import com.galbenia.arrange.ArrangementController;
import com.galbenia.audio.mcp.ComposerMcpServer;
import com.galbenia.audio.mcp.ComposerTools;
import com.galbenia.audio.mcp.PatternComposer;
import com.galbenia.audio.pattern.ui.LibraryController;
import com.galbenia.audio.ui.AudioMixerController;
import com.galbenia.audio.ui.LibraryFeatures;
import com.galbenia.config.Alert;
import com.galbenia.config.ConfigInfo;
import com.galbenia.config.PersistentProperties;
import com.galbenia.config.Request;
import com.galbenia.javafx3d.SpatialElementProcessor;
import com.galbenia.scenetree.ScenePresentation;
import com.galbenia.ui.CssToColorHelper;
import com.galbenia.ui.FXFeatures;
import com.galbenia.ui.SceneApp;
import com.galbenia.ui.optimize.PerformanceMonitorController;
import com.galbenia.viewer.RingsViewerModel;
import com.galbenia.viewer.RingsViewerWorld;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.flowtree.jobs.TemporalJob;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.paint.Paint;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;
import javafx.util.Duration;

import org.galbenia.algebra.Vector;
import org.galbenia.audio.filter.AudioProcessingUtils;
import org.galbenia.audio.line.OutputLine;
import org.galbenia.audio.tone.DefaultKeyboardTuning;
import org.galbenia.color.PointLight;
import org.galbenia.color.ShadableSurface;
import org.galbenia.event.DefaultEvent;
import org.galbenia.event.DefaultHttpEventDelivery;
import org.galbenia.event.EventDeliveryQueue;
import org.galbenia.io.SystemUtils;
import org.galbenia.persist.assets.AssetGroupInfo;
import org.galbenia.persist.assets.AssetInfoProvider;
import org.galbenia.persist.assets.CombinedAssetInfoProvider;
import org.galbenia.persist.assets.LocalAssetsProvider;
import org.galbenia.primitives.PinholeCameraAbsorber;
import org.galbenia.primitives.RigidBodyPinholeCamera;
import org.galbenia.primitives.RigidSphere;
import org.galbenia.space.Animation;
import org.galbenia.spatial.SoundDataHub;
import org.galbenia.spatial.SoundDataListener;
import org.galbenia.spatial.SpatialDataHub;
import org.galbenia.studio.AudioScene;
import org.galbenia.studio.stream.AudioStreamManager;
import org.galbenia.time.TemporalList;

public class RingsJavaFX extends SceneApp implements LibraryFeatures, AssetInfoProvider {
	public static final String CONFIG_URL = "https://www.studio-config.example/rings/rings_" + Rings.versNum + ".json";

	public static final int sourceCount = 6;
	public static final int delayLayers = 3;

	public static final double DEFAULT_OPACITY = 0.98;
	public static final double LOW_OPACITY = 0.88;

	public static void main(String args[]) {
		launch(args);
	}

	public static String LIBRARY = "Library";
	/**
	 * Defaults to the working directory when the property is absent; passed to the bundled
	 * autoencoder asset provider during startup.
	 */
	public static String RESOURCES = SystemUtils.getProperty("AR_RINGS_RESOURCES", ".");

	public static String LIVE_STREAM = "live";
	/**
	 * Player count handed to the mixer, the arrangement and its start call, so all three agree on
	 * the number of players.
	 */
	public static int playerCount = 9;

	static {
		// The system property is read second, so it overrides the environment variable when both
		// are set.
		String env = System.getenv("AR_RINGS_LIBRARY");
		if (env != null) LIBRARY = env;

		String arg = System.getProperty("AR_RINGS_LIBRARY");
		if (arg != null) LIBRARY = arg;
	}

	/**
	 * Makes sure the persistent properties file exists before the application starts. Launching on
	 * a new thread lets the caller return at once instead of blocking until the application exits.
	 */
	public static void start() {
		File properties = new File(PersistentProperties.DEFAULT_PROPERTIES_FILE);

		if (!properties.exists()) {
			try {
				// A failure here is only printed and launch still proceeds.
				properties.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		Thread t = new Thread(() -> {
			Application.launch();
		});
		t.start();
	}

	private LibraryController library;
	private ArrangementController arrange;
	private PerformanceMonitorController performance;

	private EventDeliveryQueue<DefaultEvent> eventDelivery;

	private AudioMixerController audioMixer;
	private AudioScene<ShadableSurface> scene;
	private RigidBodyPinholeCamera rigidCamera;

	private TemporalList temporals;

	private Stage primaryStage;
	private Stage splashStage;
	private Pane root;

	/**
	 * Each supplier returns false to refuse quitting; filled during startup by the mixer and, when
	 * enabled, the composer server.
	 */
	private List<BooleanSupplier> quitListeners = new ArrayList<>();

	/**
	 * Set on the FX thread in startupComplete and read by saveOnExit, which may run from another
	 * thread, so it is volatile.
	 */
	private volatile boolean startupFinished;
	/**
	 * Keeps the scene from being saved twice when both onClose and stop run.
	 */
	private boolean savedOnExit;

	protected void prepare() {
		AudioProcessingUtils.init();

		log("Creating Scene...");
		// The scene is sized from sourceCount (6), delayLayers (3) and the output line's sample
		// rate.
		scene = new AudioScene<>(createScene(), 120.0, sourceCount, delayLayers, OutputLine.sampleRate);
		temporals = new TemporalList();
	}

	/**
	 * Runs on the background thread created in start(Stage). Everything that creates or shows
	 * stages is deferred to Platform.runLater at the end. start is the launch time used for the
	 * log line and the startup duration.
	 */
	protected void startup(long start) throws IOException {
		prepare();

		loadScene();
		configureEvents(primaryStage);

		log("Creating Audio Mixer & Server...");
		AudioStreamManager streamManager = new AudioStreamManager();

		// The mixer must be prepared before arrange.prepare, which takes it as an argument.
		audioMixer = (AudioMixerController) loadPane("AudioMixerView");
		audioMixer.prepare(scene, streamManager, LIVE_STREAM, playerCount);

		SoundDataHub.getCurrent().addListener(audioMixer.getAudioView());

		log("Loading Arrangement...");
		arrange = (ArrangementController) loadPane("ArrangementView");

		log("Configuring Assets...");
		// Providers are added in this order: bundled resources, this class (remote config), then
		// local assets.
		CombinedAssetInfoProvider assets = new CombinedAssetInfoProvider();
		assets.addProvider(getBundledStableAudio3Autoencoder(RESOURCES));
		assets.addProvider(this);
		assets.addProvider(new LocalAssetsProvider());

		log("Loading Library...");
		arrange.prepare(scene, audioMixer, playerCount, assets);
		// The library only exists after arrange.prepare, so the mixer start, loadSceneSettings and
		// updateChannels must follow this line.
		library = arrange.getLibrary();
		audioMixer.start(library);
		quitListeners.add(audioMixer.getQuitListener());

		loadSceneSettings();
		library.updateChannels();

		if (library.getLibrary() != null) {
			log("Cleaning up Library...");
			library.getLibrary().cleanup();
		}

		// Integer division truncates; 4350 ms since launch logs as "4s".
		log("Loaded library after " + ((System.currentTimeMillis() - start) / 1000) + "s", true);

		startComposerServer();

		SpatialDataHub.getCurrent().addDataListener(arrange);
		SpatialDataHub.getCurrent().addSelectionListener(arrange);
		SpatialDataHub.getCurrent().addSelectionListener(arrange.getPopulationControls());

		log("Loading Performance Monitor...");
		performance = (PerformanceMonitorController) loadPane("PerformanceMonitorView");

		log("Loading User Interface...");
		double width = getDefaultWidth(arrange.getViewMode());
		double height = getDefaultHeight(arrange.getViewMode());

		Region body = arrange.getTop();

		root = new AnchorPane();
		root.setPrefWidth(width);
		root.setPrefHeight(height);
		AnchorPane.setTopAnchor(body, 0.0);
		AnchorPane.setLeftAnchor(body, 0.0);
		root.getChildren().add(body);

		// Added after the body so the header sits above it at the top of the window.
		root.getChildren().add(createHeader(26));

		if (!temporals.isEmpty()) {
			log("Starting Temporals...");
			new Thread(new TemporalJob(temporals)).start();
		}

		try {
			log("Starting Audio Server...");
			// A failure here exits with status 1 before any main window is shown; the message
			// assumes the port is already held by another running copy.
			streamManager.start();
		} catch (Exception e) {
			recordError(e);
			displayError("Unable to start audio server, make sure that\nthere is not another copy of Rings running");
			System.exit(1);
		}

		log("Applying CSS...");
		CssToColorHelper helper = new CssToColorHelper();
		// The helper is placed in root before the Scene and its stylesheet exist; its -fx-accent
		// lookup happens later inside runLater.
		root.getChildren().add(helper);

		root.setStyle("-fx-background-radius: 10;");

		Scene mainScene = new Scene(root, width, height);
		mainScene.getStylesheets().add("stylesheet.css");
		// A null fill plus the transparent stage style set below lets the rounded corners of root
		// show through.
		mainScene.setFill(null);

		Scene settingsScene = new Scene(performance.getTop(), 1100, 740);
		settingsScene.getStylesheets().add("stylesheet.css");

		Platform.runLater(() -> {
			Stage settingsStage = new Stage();
			settingsStage.setOpacity(DEFAULT_OPACITY);
			settingsStage.initStyle(StageStyle.UTILITY);
			settingsStage.setTitle("Rings Settings & Performance");
			settingsStage.setScene(settingsScene);

			// initStyle must be called before the stage is first shown, which is why it is set
			// here rather than in start.
			primaryStage.initStyle(StageStyle.TRANSPARENT);
			// Replaces the radius-only style set above with the dark background and the same 10px
			// radius.
			root.setStyle("-fx-background-color: rgba(17, 17, 19, 0.95); -fx-background-radius: 10;");
			primaryStage.setTitle("Rings");
			primaryStage.setScene(mainScene);
			primaryStage.setOnCloseRequest(this::onClose);

			SpatialElementProcessor.DEFAULT_COLOR = helper.getNamedColor("-fx-accent");

			log("Starting Performance Monitor...");
			performance.start();

			log("Starting Arrangement...");
			arrange.setPerformanceMonitor(performance);
			// The arrangement receives the settings stage opener and updatedViewMode as callbacks.
			arrange.start(playerCount, settingsStage::show, this::updatedViewMode);

			log("Ready");
			splashStage.hide();

			// Called before show so startupFinished is true by the time the user can close the
			// window.
			startupComplete(System.currentTimeMillis() - start);
			primaryStage.show();
		});
	}

	@Override
	public void start(Stage primaryStage) throws IOException {
		final long start = System.currentTimeMillis();

		this.primaryStage = primaryStage;
		// The splash is built synchronously on the FX thread; all slow work then moves to a new
		// thread so the splash stays responsive.
		this.splashStage = displaySplash();

		new Thread(() -> {
			try {
				checkRemoteConfig();
				checkRequirements();

				startAnalytics(Rings.appName, Rings.versNum, Rings.adminEmail);
				startup(start);
			} catch (BindException e) {
				Platform.runLater(() -> {
					displayError("Unable to start Rings, make sure that\nthere is not another copy of Rings running");
					System.exit(1);
				});
			} catch (Exception e) {
				recordError(e);
				// The dialog is shown on the FX thread and the process exits with status 1 once
				// the dialog returns.
				Platform.runLater(() -> {
					displayError("Unable to start Rings, please contact " + Rings.adminEmail);
					System.exit(1);
				});
			}
		}).start();
	}

	/**
	 * Builds a strip of the given height with a close button and a view toggle; it stays hidden
	 * until the mouse enters an invisible trigger zone, and it also lets the undecorated window be
	 * dragged.
	 */
	protected Pane createHeader(int height) {
		Button closeButton = new Button("×");
		closeButton.setStyle(
				"-fx-font-size: 11px; " +
				"-fx-background-color: #ff5f57; " +
				"-fx-background-radius: 50%; " +
				"-fx-min-width: 12px; " +
				"-fx-min-height: 12px; " +
				"-fx-max-width: 12px; " +
				"-fx-max-height: 12px; " +
				"-fx-text-fill: transparent; " +
				"-fx-border-color: #e0443e; " +
				"-fx-border-radius: 50%; " +
				"-fx-border-width: 0.5px;");

		// Passing null means there is no window event to consume.
		closeButton.setOnAction(e -> {
			// onClose exits the process unless a quit listener refuses; then the window stays.
			onClose(null);
		});

		// Red button hover behavior
		closeButton.setOnMouseEntered(e -> {
			// Appending works because a later declaration of the same property in an inline style
			// wins over the earlier one.
			closeButton.setStyle(closeButton.getStyle() +
					"-fx-text-fill: #4c0102;");
		});
		closeButton.setOnMouseExited(e -> {
			closeButton.setStyle(closeButton.getStyle() +
					"-fx-text-fill: transparent;");
		});

		// Yellow button with 3-dot icon
		Button toggleViewButton = new Button("⋮");
		toggleViewButton.setStyle(
				"-fx-font-size: 11px; " +
				"-fx-background-color: #ffbd2e; " +
				"-fx-background-radius: 50%; " +
				"-fx-min-width: 12px; " +
				"-fx-min-height: 12px; " +
				"-fx-max-width: 12px; " +
				"-fx-max-height: 12px; " +
				"-fx-text-fill: transparent; " +
				"-fx-border-color: #dea123; " +
				"-fx-border-radius: 50%; " +
				"-fx-border-width: 0.5px;");

		toggleViewButton.setOnAction(e -> {
			// Cycles the view mode 0 → 1 → 2 → 0.
			arrange.setViewMode((arrange.getViewMode() + 1) % 3);
		});

		// Yellow button hover behavior
		toggleViewButton.setOnMouseEntered(e -> {
			toggleViewButton.setStyle(toggleViewButton.getStyle() +
					"-fx-text-fill: #4c4c01;");
		});

		toggleViewButton.setOnMouseExited(e -> {
			toggleViewButton.setStyle(toggleViewButton.getStyle() +
					"-fx-text-fill: transparent;");
		});

		// Header pane - this is what will show/hide
		AnchorPane header = new AnchorPane();
		header.setVisible(false);
		header.setOpacity(0);
		header.setPrefHeight(height);
		header.setStyle("-fx-background-color: #3B3938; -fx-background-radius: 10 10 0 0;");
		header.getChildren().addAll(closeButton, toggleViewButton);

		// Position buttons on left side
		AnchorPane.setLeftAnchor(closeButton, 8.0);
		AnchorPane.setTopAnchor(closeButton, 8.0);
		AnchorPane.setLeftAnchor(toggleViewButton, 28.0);
		AnchorPane.setTopAnchor(toggleViewButton, 8.0);

		// Trigger zone - transparent area that detects mouse entry
		Pane triggerZone = new Pane();
		triggerZone.setPrefHeight(height);
		triggerZone.setStyle("-fx-background-color: transparent;");
		triggerZone.setMouseTransparent(false);

		// Drag handling for both trigger zone and header
		final double[] xOffset = {0};
		final double[] yOffset = {0};

		triggerZone.setOnMousePressed(e -> {
			xOffset[0] = e.getSceneX();
			yOffset[0] = e.getSceneY();
		});

		triggerZone.setOnMouseDragged(e -> {
			// The stage is placed so the point under the cursor stays put: pressing at scene (100,
			// 10) and dragging to screen (600, 310) moves the stage to (500, 300).
			primaryStage.setX(e.getScreenX() - xOffset[0]);
			primaryStage.setY(e.getScreenY() - yOffset[0]);
		});

		header.setOnMousePressed(e -> {
			xOffset[0] = e.getSceneX();
			yOffset[0] = e.getSceneY();
		});

		header.setOnMouseDragged(e -> {
			primaryStage.setX(e.getScreenX() - xOffset[0]);
			primaryStage.setY(e.getScreenY() - yOffset[0]);
		});

		// Timeline for hiding header after mouse leaves
		Timeline hideTimeline = new Timeline();
		hideTimeline.getKeyFrames().add(
				new KeyFrame(Duration.millis(500), event -> {
					header.setVisible(false);
					header.setOpacity(0);
					triggerZone.setVisible(true);
				}));

		// Mouse detection
		triggerZone.setOnMouseEntered(e -> {
			hideTimeline.stop();
			header.setVisible(true);
			header.setOpacity(1.0);
			// The trigger zone is hidden so the header underneath receives the mouse and its
			// buttons become clickable.
			triggerZone.setVisible(false);
		});

		header.setOnMouseEntered(e -> {
			// Re-entering the header before 500 ms cancels the pending hide.
			hideTimeline.stop();
			header.setVisible(true);
			header.setOpacity(1.0);
		});

		header.setOnMouseExited(e -> {
			// Stopping first restarts the full 500 ms delay instead of resuming a partly run
			// timeline.
			hideTimeline.stop();
			hideTimeline.play();
		});

		// Container with header and trigger zone stacked
		AnchorPane container = new AnchorPane();

		// Position header and trigger zone to fill the container
		AnchorPane.setTopAnchor(header, 0.0);
		AnchorPane.setLeftAnchor(header, 0.0);
		AnchorPane.setRightAnchor(header, 0.0);

		AnchorPane.setTopAnchor(triggerZone, 0.0);
		AnchorPane.setLeftAnchor(triggerZone, 0.0);
		AnchorPane.setRightAnchor(triggerZone, 0.0);

		// The trigger zone is added last, so it lies on top of the header whenever it is visible.
		container.getChildren().addAll(header, triggerZone);

		// Start with trigger zone visible, header hidden
		triggerZone.setVisible(true);
		header.setVisible(false);

		// Make container fill available space
		AnchorPane.setTopAnchor(container, 0.0);
		AnchorPane.setLeftAnchor(container, 0.0);
		AnchorPane.setRightAnchor(container, 0.0);

		return container;
	}

	/**
	 * Callback from the arrangement after its view mode changes; it resizes root and the stage to
	 * match that mode.
	 */
	protected void updatedViewMode(int mode) {
		double width = getDefaultWidth(mode);
		root.setMaxWidth(width);
		primaryStage.setWidth(width);

		double height = getDefaultHeight(mode);
		root.setPrefHeight(height);
		primaryStage.setHeight(height);
	}

	/**
	 * Called on the FX thread from start(Stage); the returned stage is hidden at the end of
	 * startup.
	 */
	protected Stage displaySplash() {
		Stage stage = new Stage(StageStyle.UNDECORATED);
		stage.setOpacity(LOW_OPACITY);

		splashScreenFx = loadSplashScreen();
		splashScreenFx.getTop().setBackground(new Background(new BackgroundFill(Paint.valueOf("black"), CornerRadii.EMPTY, new Insets(0,0,0,0))));

		Scene splashScene = new Scene(splashScreenFx.getTop(), 720, 420);

		AnchorPane view = (AnchorPane) new ScenePresentation("splash").getViewer().getView();
		splashScreenFx.getScenePane().setCenter(view);
		// 374 of the scene's 420 pixels of height are reserved for the 3D view; the rest remains
		// for the splash pane's other content.
		view.setMinSize(720, 374);

		RingsViewerWorld world = RingsViewerModel.getCurrent().getWorld("splash");
		createTimeline(world, 3).play();
		world.refreshScene();

		stage.setScene(splashScene);
		stage.show();

		return stage;
	}

	public double getDefaultWidth(int mode) {
		// Mode 2 is the narrow layout; modes 0 and 1 share the wide width.
		if (mode == 2) {
			return 565.0;
		} else {
			return 1225.0;
		}
	}

	public double getDefaultHeight(int mode) {
		// The base height is 740 for mode 0 and 440 otherwise, mode 2 adds 100, and every mode
		// adds 120: mode 0 gives 860, mode 1 gives 560 and mode 2 gives 660.
		double height = mode == 0 ? 740.0 : 440.0;
		if (mode == 2) height += 100;
		height += 120;
		return height;
	}

	@Override
	protected void startupComplete(long duration) {
		// Set first so saveOnExit can save even while the refresh below is still running.
		startupFinished = true;

		// The library refresh runs on its own named thread so the FX thread is not blocked; a
		// failure is only recorded.
		new Thread(() -> {
			try {
				library.getLibrary().refresh();
			} catch (Exception e) {
				recordError(e);
			}
		}, "Start Library Refresh").start();

		super.startupComplete(duration);
	}

	@Override
	public AssetGroupInfo getAssetGroupInfo(String name) {
		if (name == null) return null;

		ConfigInfo info = getRemoteConfig();
		if (info == null) {
			warn("Unable to load asset group for " + name + ", falling back to local assets");
			return null;
		}

		return info.getAssetGroups().stream()
					.filter(group -> name.equals(group.getName()))
					.findFirst().orElse(null);
	}

	/**
	 * Unknown JSON properties are ignored. If the first document names a refUrl, that document is
	 * loaded in its place; a refUrl in the second document is not followed. Any read or parse
	 * failure is logged and yields null.
	 */
	public ConfigInfo getRemoteConfig() {
		try {
			ObjectMapper mapper = new ObjectMapper();
			mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

			ConfigInfo info = mapper.readValue(new URL(CONFIG_URL), ConfigInfo.class);
			if (info.getRefUrl() != null) {
				info = mapper.readValue(new URL(info.getRefUrl()), ConfigInfo.class);
			}

			return info;
		} catch (IOException e) {
			// Falls back to the exception's class name when it has no message.
			String msg = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
			warn("Unable to load " + CONFIG_URL + " (" + msg + ")");
			return null;
		}
	}

	/**
	 * Runs on the startup thread before anything else; any failure is recorded and startup
	 * continues.
	 */
	protected void checkRemoteConfig() {
		try {
			ConfigInfo info = getRemoteConfig();
			if (info == null) return;

			if (info.getAlerts() != null && !info.getAlerts().isEmpty()) {
				// Only the first alert is shown. An alert with a URL opens as a web page on the FX
				// thread; otherwise its message is shown through displayInfo.
				Alert alert = info.getAlerts().get(0);

				if (alert.getUrl() != null) {
					log("Loading alert...");
					Platform.runLater(() -> displayAlertPage(alert.getUrl()));
				} else {
					displayInfo(alert.getMessage());
				}
			}

			if (info.getRequests() != null) {
				processRequests(info.getRequests());
			}

			if (info.getEventUrl() != null) {
				// When an event URL is present, a delivery queue is started and registered so FX
				// feature events are sent to it.
				eventDelivery = new EventDeliveryQueue<>(new DefaultHttpEventDelivery<>(info.getEventUrl()));
				eventDelivery.start();

				FXFeatures.eventListeners.add(eventDelivery::addEvent);
			}
		} catch (Exception e) {
			recordError(e);
		}
	}

	protected void processRequests(List<Request> requests) {
		for (Request req : requests) {
			// Each URL's body is read to the end and thrown away; a failing request is recorded
			// and the loop moves on to the next one.
			try (InputStream in = new URL(req.getUrl()).openStream()) {
				in.readAllBytes();
			} catch (IOException e) {
				recordError(e);
			}
		}
	}

	protected void displayAlertPage(String url) {
		Stage stage = new Stage(StageStyle.UTILITY);
		stage.setTitle("Alert");


		WebView page = new WebView();
		page.setPrefWidth(800.0);
		page.setPrefHeight(600.0);
		// The page is anchored to all four edges; the Done button is added after it, so it
		// overlays the page's bottom-right corner.
		page.getEngine().load(url);

		AnchorPane root = new AnchorPane();
		root.getChildren().add(page);

		Button closeButton = new Button("Done");
		closeButton.setOnAction(e -> stage.close());

		root.getChildren().add(closeButton);
		AnchorPane.setBottomAnchor(closeButton, 10.0);
		AnchorPane.setRightAnchor(closeButton, 15.0);

		AnchorPane.setTopAnchor(page, 0.0);
		AnchorPane.setLeftAnchor(page, 0.0);
		AnchorPane.setRightAnchor(page, 0.0);
		AnchorPane.setBottomAnchor(page, 0.0);

		stage.setScene(new Scene(root, 800.0, 600.0));
		// Blocks its caller until the user closes the window.
		stage.showAndWait();
	}

	protected void checkRequirements() {
		// Exits with status 1 when the local storage folder is not writable.
		if (!SystemUtils.getLocalDestination().toFile().canWrite()) {
			displayError("This application stores configuration information locally -\n" +
					"it cannot be used from a disk that is not writable.\n\n" +
					"Please move the application to a location which is writable\n" +
					"and restart it.\n");

			System.exit(1);
		}
	}
	
	protected void configureEvents(Stage stage) {
		// An event filter on the stage runs before the focused control sees the key. Handling is
		// skipped while text is being entered, and only key presses count.
		stage.addEventFilter(KeyEvent.ANY, event -> {
			if (isTextEntry()) return;
			if (event.getEventType() != KeyEvent.KEY_PRESSED) return;

			if (event.getCode() == KeyCode.SPACE) {
				SoundDataHub.getCurrent().togglePlay();
				event.consume();
			} else if (event.getCode() == KeyCode.S) {
				boolean isAll = SoundDataHub.getCurrent().getPlayMode() == SoundDataListener.PlayMode.ALL;
				// S flips the play mode between ALL and SELECTED; each handled key is consumed so
				// controls don't react to it as well.
				SoundDataHub.getCurrent().setPlayMode(isAll ? SoundDataListener.PlayMode.SELECTED : SoundDataListener.PlayMode.ALL);
				event.consume();
			}
		});
	}

	private void startComposerServer() {
		ComposerMcpServer server = new ComposerMcpServer(new ComposerTools(new PatternComposer(scene)), Rings.versNum);

		// The server's quit listener is registered only when the server actually started.
		if (server.startIfEnabled()) {
			quitListeners.add(server.getQuitListener());
		}
	}

	protected boolean runQuitListeners() {
		// Stops at the first listener that refuses, so later listeners are not asked; an empty
		// list allows quitting.
		for (BooleanSupplier q : quitListeners) {
			if (!q.getAsBoolean()) return false;
		}

		return true;
	}

	protected void onClose(WindowEvent event) {
		if (!runQuitListeners()) {
			// Consuming the window event keeps the window open; the header button passes null, so
			// there is nothing to consume.
			if (event != null) event.consume();
			return;
		}

		saveOnExit();
		System.exit(0);
	}

	@Override
	public void stop() throws Exception {
		saveOnExit();
		super.stop();
	}

	protected void saveOnExit() {
		// Skipped until startup has finished and after the first save. Runtime failures during the
		// save are logged so exit can continue.
		if (!startupFinished || savedOnExit) return;

		savedOnExit = true;
		try {
			arrange.saveScene();
			log("Saved scene on exit");
		} catch (RuntimeException e) {
			warn("Unable to save scene on exit", e);
		}
	}

	private boolean loadScene() {
		// Returns false without loading when the pattern file doesn't exist; a read failure is
		// printed and also returns false.
		if(! new File(SystemUtils.getLocalDestination("pattern-factory.json")).exists()) return false;

		log("Loading Scene...");

		try {
			scene.loadPatterns(SystemUtils.getLocalDestination("pattern-factory.json"));
			scene.setTuning(new DefaultKeyboardTuning());
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		}

		return false;
	}

	private void loadSceneSettings() {
		// The library is set up from the loaded root with progress reporting, so library must
		// already be set; the scene's channel names then go to the sound hub.
		scene.loadSettings(new File(SystemUtils.getLocalDestination("scene-settings.json")),
							root -> library.setupLibrary(root, message -> progress(message)),
							this::progress);

		SoundDataHub.getCurrent().updateChannels(scene.getChannelNames());
	}

	public AudioScene getScene() { return scene; }

	protected Animation createScene() {
		Animation s = new Animation();
		PinholeCameraAbsorber camera = new PinholeCameraAbsorber(0.0625, 50000, new Vector(0, 0, -1), new Vector(0, 1, 0));
		// The same camera is wrapped in a rigid sphere body and kept in rigidCamera.
		rigidCamera = new RigidBodyPinholeCamera(new RigidSphere(), camera);
		s.setCamera(camera);
		// A single point light at (0, 10, 4).
		s.addLight(new PointLight(new Vector(0, 10.0, 4.0)));
		return  s;
	}
}
