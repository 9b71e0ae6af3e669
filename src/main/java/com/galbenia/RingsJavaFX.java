/*
 * Desktop entry point for the Rings application: a JavaFX application that shows an animated
 * splash window, does the slow start-up on a background thread, then builds the main and settings
 * windows on the FX thread. Start-up fetches an optional remote configuration (alerts, requests,
 * event delivery), builds the audio scene, mixer, arrangement and library, starts the audio stream
 * server and composer server, and restores the saved view mode, window size and position. The
 * library, arrangement and mixer each register quit listeners. Both closing the window and
 * stopping the application run those listeners and save once, guarded by flags.
 */
package com.galbenia;

import com.galbenia.arrange.ArrangementController;
import com.galbenia.audio.mcp.ComposerMcpServer;
import com.galbenia.audio.mcp.ComposerServerManager;
import com.galbenia.audio.mcp.ComposerTools;
import com.galbenia.audio.mcp.PatternComposer;
import com.galbenia.audio.mcp.PatternSaveSink;
import com.galbenia.audio.mcp.TagContext;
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
import com.galbenia.ui.WindowResizeZones;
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
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Tooltip;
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
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;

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

/**
 * Also serves as one of the asset providers used during start-up, answering asset group lookups
 * from the remote configuration.
 */
public class RingsJavaFX extends SceneApp implements LibraryFeatures, AssetInfoProvider {
    /**
     * The version number is part of the address, so each release reads its own configuration
     * document.
     */
    public static final String CONFIG_URL = SystemUtils.getProperty("AR_REMOTE_CONFIG_URL", "https://www.vendor.example/rings/rings_" + Rings.versNum + ".json");

    /**
     * Passed to the AudioScene constructor together with delayLayers.
     */
    public static final int sourceCount = 6;
    public static final int delayLayers = 3;

    /**
     * Opacity of the settings window; LOW_OPACITY below is used for the splash window.
     */
    public static final double DEFAULT_OPACITY = 0.98;
    public static final double LOW_OPACITY = 0.88;

    /**
     * Replaced in the static initializer when AR_RINGS_LIBRARY is set.
     */
    public static String LIBRARY = "Library";
    /**
     * Directory for the bundled autoencoder, tagging model, tag vocabulary and tag groups;
     * defaults to the working directory.
     */
    public static String RESOURCES = SystemUtils.getProperty("AR_RINGS_RESOURCES", ".");

    /**
     * Stream name handed to the audio mixer when it is prepared.
     */
    public static String LIVE_STREAM = "live";

    /**
     * Number of players given to both the mixer and the arrangement, so the two agree on channel
     * layout.
     */
    public static int playerCount = 9;

    /**
     * Taken from the arrangement after it is prepared; it is not loaded as a pane of its own.
     */
    private LibraryController library;
    private ArrangementController arrange;
    private PerformanceMonitorController performance;

    /**
     * Created in startComposerServer and also handed to the performance monitor, so it must exist
     * before that monitor is loaded.
     */
    private ComposerServerManager composerServer;
    /**
     * Stays null unless the remote configuration supplies an event address.
     */
    private EventDeliveryQueue<DefaultEvent> eventDelivery;

    private AudioMixerController audioMixer;

    /**
     * Created in prepare; every later start-up step reads it, so prepare must run first.
     */
    private AudioScene<ShadableSurface> scene;
    /**
     * Wraps the camera built in createScene; it is set as a side effect of building the scene.
     */
    private RigidBodyPinholeCamera rigidCamera;
    /**
     * Run on its own thread by a TemporalJob at start-up, but only if something was added to it.
     */
    private TemporalList temporals;

    /**
     * Kept from start(Stage) so the background start-up thread and later UI code can configure the
     * same window.
     */
    private Stage primaryStage;

    static {
        // The environment variable is read first and the system property second, so a property
        // overrides the variable when both are set.
        String lib = System.getenv("AR_RINGS_LIBRARY");
        if (lib != null) LIBRARY = lib;

        lib = System.getProperty("AR_RINGS_LIBRARY");
        if (lib != null) LIBRARY = lib;
    }

    /** Width of the band along the window edges that acts as a resize handle. */
    private static final double RESIZE_BAND = 8.0;

    // Window persistence
    private final WindowSettings windowSettings = WindowSettings.load();
    /**
     * Stays null until addWindowButtons runs; saveWindowPlacement checks for this.
     */
    private WindowResizeZones resizeZones;

    /**
     * Hands control to JavaFX, which creates the instance and calls start(Stage) on the FX thread.
     */
    public static void main(String[] args) {
        PersistentProperties.applyHardwareProperties();
        launch(args);
    }

    /**
     * Static entry point for callers that are not JavaFX applications themselves: it makes sure
     * the persistent properties file exists and launches JavaFX on a new thread, so the caller is
     * not blocked while the application runs.
     */
    public static void start() {
        File properties = new File(PersistentProperties.DEFAULT_PROPERTIES_FILE);

        if (!properties.exists()) {
            try {
                properties.createNewFile();
            } catch (IOException e) {
                // A failure to create the file is only printed; launching goes ahead anyway.
                e.printStackTrace();
            }
        }

        Thread t = new Thread(() -> {
            Application.launch();
        });

        t.start();
    }

    /**
     * Shown by start(Stage) and hidden once the main window is ready.
     */
    private Stage splashStage;
    /**
     * Root of the main window, built in startup; saveOnExit and the resize logic depend on it
     * existing.
     */
    private Pane root;

    /**
     * Builds the audio scene around the 3D animation from createScene and an empty temporal list;
     * called first in startup.
     */
    protected void prepare() {
        AudioProcessingUtils.init();

        log("Creating Scene...");
        scene = new AudioScene<>(createScene(), 120.0, sourceCount, delayLayers, OutputLine.sampleRate);
        temporals = new TemporalList();
    }

    /**
     * Runs on the background thread. Steps that need another step's result are ordered on purpose:
     * the mixer is prepared before the arrangement that takes it, the library comes from the
     * arrangement, the mixer starts only once the library exists, and scene settings load last
     * because their callback fills the library. All stage work is deferred to one
     * Platform.runLater block at the end.
     */
    protected void startup(long start) throws IOException {
        prepare();

        // Loads saved patterns into the scene when pattern-factory.json exists; otherwise the
        // scene keeps its defaults.
        loadScene();

        configureEvents(primaryStage);

        log("Creating Audio Mixer & Server...");
        AudioStreamManager streamManager = new AudioStreamManager();

        audioMixer = (AudioMixerController) loadPane("AudioMixerView");
        audioMixer.prepare(scene, streamManager, LIVE_STREAM, playerCount);
        // The mixer's audio view listens to the sound data hub, so play and selection changes
        // reach it.
        SoundDataHub.getCurrent().addListener(audioMixer.getAudioView());

        log("Loading Arrangement...");
        arrange = (ArrangementController) loadPane("ArrangementView");

        log("Configuring Assets...");
        // Providers are added in this order: the bundled autoencoder, the bundled tagging model,
        // this class (remote asset groups), and local assets.
        CombinedAssetInfoProvider assets = new CombinedAssetInfoProvider();
        assets.addProvider(getBundledStableAudio3Autoencoder(RESOURCES));
        assets.addProvider(getBundledTaggingModel(RESOURCES));
        assets.addProvider(this);
        assets.addProvider(new LocalAssetsProvider());

        log("Loading Library...");
        arrange.prepare(scene, audioMixer, playerCount, assets);
        library = arrange.getLibrary();
        // A missing bundled vocabulary becomes null instead of failing start-up.
        library.setTagVocabulary(getBundledTagVocabulary(RESOURCES).orElse(null));
        library.setTagGroups(getBundledTagGroups(RESOURCES));
        audioMixer.start(library);
        // Quit listeners run in the order they are added here: live playback, mixer, composer
        // server, then library.
        quitListeners.add(library.getLivePlaybackQuitListener());
        quitListeners.add(audioMixer.getQuitListener());
        loadSceneSettings();
        library.updateChannels();

        // The library may be absent, so its cleanup step is skipped when there is none.
        if (library.getLibrary() != null) {
            log("Cleaning up Library...");
            library.getLibrary().cleanup();
        }

        log("Loaded library after " + ((System.currentTimeMillis() - start) / 1000) + "s", true);
        // Must run after the library is set, since the library serves as the composer's save sink
        // and tag context.
        startComposerServer();
        quitListeners.add(library.getLibraryQuitListener());
        // The arrangement follows both data and selection changes; its population controls follow
        // selection only.
        SpatialDataHub.getCurrent().addDataListener(arrange);
        SpatialDataHub.getCurrent().addSelectionListener(arrange);
        SpatialDataHub.getCurrent().addSelectionListener(arrange.getPopulationControls());

        log("Loading Performance Monitor...");
        performance = (PerformanceMonitorController) loadPane("PerformanceMonitorView");
        performance.setComposerServer(composerServer);

        log("Loading User Interface...");
        // The main window's initial size is the default size for the arrangement's current view
        // mode; see getDefaultWidth and getDefaultHeight.
        double width = getDefaultWidth(arrange.getViewMode());
        double height = getDefaultHeight(arrange.getViewMode());

        Region body = arrange.getTop();

        root = new AnchorPane();
        root.setPrefWidth(width);
        root.setPrefHeight(height);

        // Anchoring all four edges to zero makes the arrangement fill the whole root pane as the
        // window resizes.
        AnchorPane.setTopAnchor(body, 0.0);
        AnchorPane.setLeftAnchor(body, 0.0);
        AnchorPane.setRightAnchor(body, 0.0);
        AnchorPane.setBottomAnchor(body, 0.0);
        root.getChildren().add(body);

        // Also creates resizeZones, which the FX block below needs before it sets the resize
        // listener.
        addWindowButtons();

        if (!temporals.isEmpty()) {
            log("Starting Temporals...");
            new Thread(new TemporalJob(temporals)).start();
        }

        try {
            log("Starting Audio Server...");
            // A failure here (for example, the port is already in use) shows an error and ends the
            // process with status 1.
            streamManager.start();
        } catch (Exception e) {
            recordError(e);
            displayError("Unable to start audio server, make sure that\nthere is not another copy of Rings running");
            System.exit(1);
        }

        log("Applying CSS...");
        CssToColorHelper helper = new CssToColorHelper();
        // The helper is placed inside the styled root so it can later report the -fx-accent colour
        // from the stylesheet.
        root.getChildren().add(helper);

        root.setStyle("-fx-background-radius: 10;");

        Scene mainScene = new Scene(root, width, height);
        mainScene.getStylesheets().add("stylesheet.css");
        // A null fill together with the transparent stage style and the rounded background set
        // below lets the window's rounded corners show through.
        mainScene.setFill(null);

        Scene settingsScene = new Scene(performance.getTop(), 1100.0, 740.0);
        settingsScene.getStylesheets().add("stylesheet.css");

        // Everything that touches stages runs here on the FX thread; the background thread only
        // builds nodes and scenes.
        Platform.runLater(() -> {
            Stage settingsStage = new Stage();
            settingsStage.setOpacity(DEFAULT_OPACITY);
            settingsStage.initStyle(StageStyle.UTILITY);
            settingsStage.setTitle("Rings Settings & Performance");
            settingsStage.setScene(settingsScene);

            // The stage style can only be set before the stage is first shown, so it is set here,
            // before show is called at the end of this block.
            primaryStage.initStyle(StageStyle.TRANSPARENT);
            root.setStyle("-fx-background-color: rgba(17, 17, 19, 0.95); -fx-background-radius: 10;");
            primaryStage.setTitle("Rings");
            primaryStage.setScene(mainScene);
            primaryStage.setOnCloseRequest(this::onClose);

            // Persist the restored window size whenever the user settles on a new one.
            // Skipped while zoomed so the stored size stays the restored (windowed) size.
            resizeZones.setResizeListener(bounds -> {
                // Checked inside the listener because zoom can be toggled at any time after
                // install.
                if (resizeZones.isZoomed()) return;
                windowSettings.setSize(arrange.getViewMode(),
                        bounds.getWidth(), bounds.getHeight());
                windowSettings.save();
            });

            resizeZones.install();
            resizeZones.installMoveArea(arrange.getTopBar());

            // Loaded elements take the stylesheet's accent colour by default.
            SpatialElementProcessor.DEFAULT_COLOR = helper.getNamedColor("-fx-accent");

            log("Starting Performance Monitor...");
            performance.start();

            log("Starting Arrangement...");
            arrange.setPerformanceMonitor(performance);
            // The arrangement gets a callback that shows the settings window and a callback that
            // resizes the main window whenever the view mode changes.
            arrange.start(playerCount, settingsStage::show, this::updatedViewMode);

            {
                // The view mode is restored first and the size applied for it next; the position
                // is restored last so keepOnScreen clamps using the final size.
                restoreViewMode();
                updatedViewMode(arrange.getViewMode());
                restoreWindowPosition();
                log("Ready");
            }

            splashStage.hide();
            startupComplete(System.currentTimeMillis() - start);

            // The main window appears only after the splash is hidden and startupComplete has
            // begun the library refresh.
            primaryStage.show();
        });
    }

    /**
     * Called by JavaFX on the FX thread: the splash is shown at once and all loading runs on a new
     * thread, so the splash stays responsive. A BindException (another copy is probably running)
     * and any other failure each show an error on the FX thread and exit with status 1; only the
     * general failure is recorded first.
     */
    @Override
    public void start(Stage primaryStage) throws IOException {
        final long start = System.currentTimeMillis();
        this.primaryStage = primaryStage;

        splashStage = displaySplash();

        new Thread(() -> {
            try {
                // The order matters: configuration alerts and requests are handled, then the
                // writable-disk check may exit, then analytics start, before any scene is loaded.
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

                Platform.runLater(() -> {
                    displayError("Unable to start Rings, please contact " + Rings.adminEmail);
                    System.exit(1);
                });
            }
        }).start();
    }

    /**
     * Creates one titlebar window button circle.
     *
     * @param glyph       the symbol drawn on hover
     * @param tooltip     the tooltip, also the accessible text
     * @param fill        resting circle fill
     * @param border      resting circle border
     * @param hoverColour the colour of the glyph while hovered
     * @param action      run when the button is pressed
     * @return the configured button
     */
    private static Button createWindowButton(String glyph, String tooltip, String fill,
                                             String border, String hoverColour, Runnable action) {
        // Only the text colour changes between the resting and hovered states, so the
        // circle's fill, border, and size stay identical while the glyph appears.
        String base = "-fx-font-size: 11px; -fx-background-color: " + fill + "; "
                + "-fx-background-radius: 50%; -fx-min-width: 12px; -fx-min-height: 12px; "
                + "-fx-max-width: 12px; -fx-max-height: 12px; -fx-border-color: " + border + "; "
                + "-fx-border-radius: 50%; -fx-border-width: 0.5px; ";

        Button button = new Button(glyph);
        button.setAccessibleText(tooltip);
        button.setTooltip(new Tooltip(tooltip));
        // At rest the glyph is transparent, so only the coloured circle shows; hovering sets the
        // text colour so the glyph appears.
        button.setStyle(base + "-fx-text-fill: transparent;");
        button.setOnAction(e -> action.run());
        // Each style string restarts from base because setStyle replaces the whole inline style,
        // not just the text colour.
        button.setOnMouseEntered(e -> button.setStyle(base + "-fx-text-fill: " + hoverColour + ";"));
        button.setOnMouseExited(e -> button.setStyle(base + "-fx-text-fill: transparent;"));
        return button;
    }

    /**
     * Creates the resize zones for the main window and installs the window buttons
     * (Close, Change view, Fill the screen) into the arrangement's window button area.
     */
    protected void addWindowButtons() {
        // The band width sets how close to an edge the pointer must be to start a resize.
        resizeZones = new WindowResizeZones(primaryStage, RESIZE_BAND);

        Button close = createWindowButton("×", "Close",
                "#ff5f57", "#e0443e", "#4c0102",
                () -> {
                    // Closing the stage directly does not fire the close request,
                    // so the save-and-exit handler is invoked explicitly.
                    primaryStage.close();
                    // Passing null is fine here because onClose never reads its event.
                    onClose(null);
                });

        // Cycles through view modes 0, 1, 2 and back: from mode 2, (2 + 1) % 3 gives 0.
        Button view = createWindowButton("⋮", "Change view",
                "#ffbd2e", "#dea123", "#4c4c01",
                () -> arrange.setViewMode((arrange.getViewMode() + 1) % 3));

        Button fullScreen = createWindowButton("+", "Fill the screen",
                "#28c840", "#1aab29", "#0a4a12",
                resizeZones::toggleZoom);

        // setAll replaces whatever the button area already held, so calling this again does not
        // duplicate buttons.
        arrange.getWindowButtons().getChildren().setAll(close, view, fullScreen);
    }

    /**
     * Resizes the window (and sets the minimum size) for the given view mode.
     *
     * <p>The minimum size for the mode is reapplied first, then the saved size for that mode is restored and
     * clamped. A fullscreen window keeps its bounds.</p>
     */
    protected void updatedViewMode(int viewOption) {
        // The minimum is capped at the usable area: for example, mode 0 on an area of 1280x800
        // gives a minimum of min(1225, 1280) = 1225 by min(860, 800) = 800.
        Rectangle2D area = usableArea();
        double minWidth = Math.min(getDefaultWidth(viewOption), area.getWidth());
        double minHeight = Math.min(getDefaultHeight(viewOption), area.getHeight());
        primaryStage.setMinWidth(minWidth);
        primaryStage.setMinHeight(minHeight);
        log("viewMode=" + viewOption + " minimum=" + minWidth + "x" + minHeight
                + " usableArea=" + area);

        // Minimums still apply in full screen, but the size and position are left alone.
        if (primaryStage.isFullScreen()) return;

        // A mode with no saved size passes null to restoredLength for each dimension.
        double[] saved = windowSettings.getSize(viewOption);
        primaryStage.setWidth(WindowPlacement.restoredLength(minWidth,
                saved == null ? null : saved[0], area.getWidth()));
        primaryStage.setHeight(WindowPlacement.restoredLength(minHeight,
                saved == null ? null : saved[1], area.getHeight()));
        // Changing the size can push the window past a screen edge, so the position is clamped
        // afterwards.
        keepOnScreen();
    }

    /**
     * The usable screen area for the current window (see {@link WindowResizeZones#visibleBounds}), or the
     * primary monitor's visual bounds while the window has no valid bounds yet.
     */
    private Rectangle2D usableArea() {
        // A stage that has not been shown yet reports NaN for its position and size, so the
        // primary screen's visual bounds are used instead.
        if (Double.isNaN(primaryStage.getX()) || Double.isNaN(primaryStage.getY())
                || Double.isNaN(primaryStage.getWidth()) || Double.isNaN(primaryStage.getHeight()))
            return Screen.getPrimary().getVisualBounds();
        return WindowResizeZones.visibleBounds(new Rectangle2D(primaryStage.getX(), primaryStage.getY(),
                primaryStage.getWidth(), primaryStage.getHeight()));
    }

    /**
     * Moves the stage so that it stays within the visual bounds of the connected screens
     * (see {@link WindowPlacement}). A no-op while there is no valid position.
     */
    private void keepOnScreen() {
        // Before the stage has a position there is nothing to clamp.
        if (Double.isNaN(primaryStage.getX()) || Double.isNaN(primaryStage.getY())) return;
        // The visual bounds of every connected screen are collected, so a window on a secondary
        // monitor is kept there and not pulled back to the primary.
        List<Rectangle2D> screens = Screen.getScreens().stream()
                .map(Screen::getVisualBounds).collect(Collectors.toList());
        double[] placed = WindowPlacement.clampToScreens(primaryStage.getX(), primaryStage.getY(),
                primaryStage.getWidth(), primaryStage.getHeight(), screens);
        // When clampToScreens returns null the stage is left where it is.
        if (placed == null) return;
        primaryStage.setX(placed[0]);
        primaryStage.setY(placed[1]);
    }

    /**
     * Builds and shows the undecorated splash: the loaded splash content on a black background,
     * with the "splash" scene viewer in its centre and that world's timeline playing. The returned
     * stage is kept so startup can hide it.
     */
    protected Stage displaySplash() {
        Stage stage = new Stage(StageStyle.UNDECORATED);
        stage.setOpacity(LOW_OPACITY);

        splashScreenFx = loadSplashScreen();
        splashScreenFx.getTop().setBackground(
                new Background(new BackgroundFill(Paint.valueOf("black"),
                        CornerRadii.EMPTY, new Insets(0.0, 0.0, 0.0, 0.0))));

        Scene init = new Scene(splashScreenFx.getTop(), 720, 420);

        ScenePresentation presentation = new ScenePresentation("splash");

        AnchorPane view = (AnchorPane) presentation.getViewer().getView();
        splashScreenFx.getScenePane().setCenter(view);
        // The viewer's minimum height is 374 of the scene's 420, leaving the rest of the 720x420
        // scene to the splash content around it.
        view.setMinSize(720, 374);

        RingsViewerWorld world = RingsViewerModel.getCurrent().getWorld("splash");
        createTimeline(world, 3.0).play();

        world.refreshScene();

        stage.setScene(init);
        stage.show();

        return stage;
    }

    /**
     * Mode 2 is the narrow layout at 565; modes 0 and 1 share 1225.
     */
    public double getDefaultWidth(int viewOption) {
        return viewOption == 2 ? 565 : 1225;
    }

    /**
     * Heights in mode order: 0 gives 740 + 120 = 860, 1 gives 440 + 120 = 560, 2 gives 440 + 100 +
     * 120 = 660.
     */
    public double getDefaultHeight(int viewOption) {
        double height = viewOption == 0 ? 740 : 440;
        if (viewOption == 2) height += 100;
        height += 120;
        return height;
    }

    /**
     * Marks start-up as finished, which is what allows saveOnExit to save, and refreshes the
     * library on its own named thread so the FX thread is not held up; a refresh failure is only
     * recorded.
     */
    @Override
    protected void startupComplete(long time) {
        startupFinished = true;

        new Thread(() -> {
            try {
                library.getLibrary().refresh();
            } catch (Exception e) {
                recordError(e);
            }
        }, "Start Library Refresh").start();

        super.startupComplete(time);
    }

    /**
     * Looks up a named asset group in the remote configuration, returning the first group whose
     * name matches. It returns null for a null name, when the configuration cannot be loaded (so
     * other providers can answer), or when no group matches. The configuration is fetched again on
     * every call.
     */
    @Override
    public AssetGroupInfo getAssetGroupInfo(String name) {
        if (name == null) return null;

        ConfigInfo config = getRemoteConfig();
        if (config == null) {
            warn("Unable to load asset group for " + name + ", falling back to local assets");
            return null;
        }

        return config.getAssetGroups().stream()
                .filter(g -> name.equals(g.getName()))
                .findFirst().orElse(null);
    }

    /**
     * Reads the JSON configuration from CONFIG_URL, ignoring unknown fields. If it names a refUrl,
     * the document at that address replaces it, and only one such hop is followed. Any IOException
     * is logged as a warning and gives null.
     */
    public ConfigInfo getRemoteConfig() {
        try {
            ObjectMapper om = new ObjectMapper();
            om.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

            ConfigInfo result = om.readValue(new URL(CONFIG_URL), ConfigInfo.class);
            if (result.getRefUrl() != null) {
                result = om.readValue(new URL(result.getRefUrl()), ConfigInfo.class);
            }

            return result;
        } catch (IOException e) {
            // Some IOExceptions carry no message, so the class name is logged instead.
            String msg = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
            warn("Unable to load " + CONFIG_URL + " (" + msg + ")");
            return null;
        }
    }

    /**
     * Acts on the remote configuration once during start-up: only the first alert is shown (as a
     * web page on the FX thread when it has a URL, otherwise as a message), any requests are
     * processed, and an event address turns on event delivery. Any failure is recorded and does
     * not stop start-up.
     */
    protected void checkRemoteConfig() {
        try {
            ConfigInfo config = getRemoteConfig();
            if (config == null) return;

            if (config.getAlerts() != null && !config.getAlerts().isEmpty()) {
                Alert alert = config.getAlerts().get(0);

                if (alert.getUrl() != null) {
                    log("Loading alert...");
                    Platform.runLater(() -> displayAlertPage(alert.getUrl()));
                } else {
                    displayInfo(alert.getMessage());
                }
            }

            if (config.getRequests() != null) {
                processRequests(config.getRequests());
            }

            if (config.getEventUrl() != null) {
                eventDelivery = new EventDeliveryQueue<>(
                        new DefaultHttpEventDelivery<>(config.getEventUrl()));
                eventDelivery.start();
                // From here on, each event given to FXFeatures.eventListeners is queued for
                // delivery to the configured address.
                FXFeatures.eventListeners.add((Consumer<DefaultEvent>) eventDelivery::addEvent);
            }
        } catch (Exception e) {
            recordError(e);
        }
    }

    /**
     * Opens each request URL and reads the whole response, discarding the body. A failure is
     * recorded and the loop moves on to the next request.
     */
    protected void processRequests(List<Request> requests) {
        for (Request req : requests) {
            try (InputStream in = new URL(req.getUrl()).openStream()) {
                in.readAllBytes();
            } catch (IOException e) {
                recordError(e);
            }
        }
    }

    /**
     * Shows the alert page in its own utility window with a Done button that closes it.
     * showAndWait returns only when that window is closed.
     */
    protected void displayAlertPage(String url) {
        Stage stage = new Stage(StageStyle.UTILITY);
        stage.setTitle("Alert");

        WebView page = new WebView();
        page.setPrefWidth(800.0);
        page.setPrefHeight(600.0);
        page.getEngine().load(url);

        AnchorPane root = new AnchorPane();
        root.getChildren().add(page);

        Button close = new Button("Done");
        close.setOnAction(e -> stage.close());
        root.getChildren().add(close);

        // The button is added after the page, so it is drawn above the page in the bottom-right
        // corner.
        AnchorPane.setBottomAnchor(close, 10.0);
        AnchorPane.setRightAnchor(close, 15.0);

        AnchorPane.setTopAnchor(page, 0.0);
        AnchorPane.setLeftAnchor(page, 0.0);
        AnchorPane.setRightAnchor(page, 0.0);
        AnchorPane.setBottomAnchor(page, 0.0);

        stage.setScene(new Scene(root, 800.0, 600.0));
        stage.showAndWait();
    }

    /**
     * Configuration is stored in the local destination directory, so the application exits with
     * status 1 when that directory cannot be written.
     */
    protected void checkRequirements() {
        if (SystemUtils.getLocalDestination().toFile().canWrite()) return;

        displayError("This application stores configuration information locally -\n" +
                "it cannot be used from a disk that is not writable.\n\n" +
                "Please move the application to a location which is writable\n" +
                "and restart it.\n");

        System.exit(1);
    }

    /**
     * An event filter runs before the focused control sees the key, so Space and S work anywhere
     * in the window. Both are skipped while text is being entered, and consuming the event stops a
     * focused button from also reacting to Space.
     */
    protected void configureEvents(Stage stage) {
        stage.addEventFilter(KeyEvent.ANY, event -> {
            if (!isTextEntry() && event.getEventType() == KeyEvent.KEY_PRESSED) {
                if (event.getCode() == KeyCode.SPACE) {
                    SoundDataHub.getCurrent().togglePlay();
                    event.consume();
                } else if (event.getCode() == KeyCode.S) {
                    // S switches the play mode between ALL and SELECTED.
                    boolean isAll = SoundDataHub.getCurrent().getPlayMode() == SoundDataListener.PlayMode.ALL;
                    SoundDataHub.getCurrent().setPlayMode(isAll ? SoundDataListener.PlayMode.SELECTED : SoundDataListener.PlayMode.ALL);
                    event.consume();
                }
            }
        });
    }

    /**
     * Each listener returns whether it finished successfully; see runQuitListeners.
     */
    private List<BooleanSupplier> quitListeners = new ArrayList<>();
    /**
     * Volatile because it is set on the FX thread in startupComplete and read by the exit paths.
     */
    private volatile boolean startupFinished;
    private boolean savedOnExit;
    private boolean quitListenersRun;

    /**
     * Builds the composer server around the scene, with the library both receiving saved patterns
     * and supplying tags; a null library means no tag context is used. The server starts only if
     * startIfEnabled allows it, and its quit listener is always registered.
     */
    private void startComposerServer() {
        PatternSaveSink saveSink = library;
        TagContext tags = library == null ? TagContext.NONE : library;
        composerServer = new ComposerServerManager(
                new ComposerMcpServer(
                        new ComposerTools(new PatternComposer(scene, tags), saveSink),
                        Rings.versNum));
        composerServer.startIfEnabled();
        quitListeners.add(composerServer.getQuitListener());
    }

    /**
     * Runs every quit listener at most once, even though both onClose and stop call it. The result
     * is true only if every listener returned true; a listener that throws is logged, makes the
     * result false, and does not stop the rest from running.
     */
    protected boolean runQuitListeners() {
        if (quitListenersRun) return true;
        quitListenersRun = true;

        boolean result = true;

        for (BooleanSupplier listener : quitListeners) {
            try {
                result &= listener.getAsBoolean();
            } catch (RuntimeException e) {
                warn("Quit listener failed", e);
                result = false;
            }
        }

        return result;
    }

    /**
     * Runs the quit listeners and saves before exiting the process with status 0.
     */
    protected void onClose(WindowEvent event) {
        runQuitListeners();
        saveOnExit();
        System.exit(0);
    }

    /**
     * Also runs when JavaFX shuts down by other routes; the flags in runQuitListeners and
     * saveOnExit stop the work from being repeated after onClose.
     */
    @Override
    public void stop() throws Exception {
        runQuitListeners();
        saveOnExit();
        super.stop();
    }

    /**
     * Saves nothing until start-up has finished, so a half-built arrangement is never written, and
     * saves at most once. The window placement is saved before the scene, so a failure while
     * saving the scene does not lose it.
     */
    protected void saveOnExit() {
        if (!startupFinished || savedOnExit) return;
        savedOnExit = true;
        saveWindowPlacement();

        try {
            arrange.saveScene();
            log("Saved scene on exit");
        } catch (RuntimeException e) {
            warn("Unable to save scene on exit", e);
        }
    }

    /** Re-applies the saved view mode if it differs from the current one. */
    private void restoreViewMode() {
        // A missing saved mode, or one that ArrangementController.isViewMode rejects, leaves the
        // current mode as it is.
        Integer mode = windowSettings.getViewMode();
        if (mode == null || !ArrangementController.isViewMode(mode)) return;
        if (mode == arrange.getViewMode()) return;

        arrange.setViewMode(mode);
    }

    /**
     * Restores the saved top-left window position, if one was stored, then clamps it back onto a connected
     * screen.
     */
    private void restoreWindowPosition() {
        // When no position was saved, the window keeps its default position.
        double[] position = windowSettings.getPosition();
        if (position == null) return;

        primaryStage.setX(position[0]);
        primaryStage.setY(position[1]);
        keepOnScreen();
    }

    /**
     * Persists the current view mode and window position. The position is skipped while the window is
     * zoomed so the stored position stays the restored (windowed) position.
     */
    private void saveWindowPlacement() {
        windowSettings.setViewMode(arrange.getViewMode());
        // resizeZones is null if the window buttons were never added, and then the position is not
        // saved, but the view mode still is.
        if (resizeZones != null && !resizeZones.isZoomed()) {
            windowSettings.setPosition(new double[] { primaryStage.getX(), primaryStage.getY() });
        }
        windowSettings.save();
    }

    /**
     * Returns true only when pattern-factory.json exists and its patterns load. The keyboard
     * tuning is set only after a successful load; an IOException is printed and gives false.
     */
    private boolean loadScene() {
        if (!new File(SystemUtils.getLocalDestination("pattern-factory.json")).exists()) {
            return false;
        }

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

    /**
     * Loads scene-settings.json; the callback gives the library its root and passes progress on to
     * the start-up display. Channel names are then pushed to the sound data hub so listeners see
     * the loaded channels.
     */
    private void loadSceneSettings() {
        scene.loadSettings(new File(SystemUtils.getLocalDestination("scene-settings.json")),
                root -> library.setupLibrary(root, v -> progress(v)), v -> progress(v));
        SoundDataHub.getCurrent().updateChannels(scene.getChannelNames());
    }

    public AudioScene getScene() { return scene; }

    /**
     * Builds the 3D animation with a pinhole camera and one point light. As a side effect it sets
     * rigidCamera, which wraps that same camera with a rigid sphere body.
     */
    protected Animation createScene() {
        Animation scene = new Animation<>();
        PinholeCameraAbsorber camera =
                new PinholeCameraAbsorber(0.0625, 50000,
                        new Vector(0.0, 0.0, -1.0),
                        new Vector(0.0, 1.0, 0.0));
        rigidCamera = new RigidBodyPinholeCamera(new RigidSphere(), camera);
        scene.setCamera(camera);

        scene.addLight(new PointLight(new Vector(0.0, 10.0, 4.0)));
        return scene;
    }
}
