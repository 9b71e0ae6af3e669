/*
 * Starts Rings as RingsJavaFX does after the command line (remote config check, local folder check,
 * analytics, startup) against loopback stand-ins and a fresh local folder, and checks that the main
 * window "Rings" opens and that its Settings button opens "Rings Settings & Performance"; then, on
 * that one started Rings: Space and S from the window but not while typing in Arrange's measures
 * field; the window buttons Change view and Fill the screen; resizing at the edges and moving by
 * the top bar; the five modes, the project chips, the four tours of Help and Save; what the Settings window keeps for the next start, its reset and
 * apply buttons and its refresh of counters and charts; the composer server switched from the
 * Settings window; and last, the save made when Rings stops.
 */
package com.galbenia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.galbenia.config.AudioProperties;
import com.galbenia.config.ExperimentalFeatures;
import com.galbenia.config.FeatureProperties;
import com.galbenia.config.HardwareProperties;
import com.galbenia.config.MidiProperties;
import com.galbenia.config.PersistentProperties;
import com.galbenia.config.UserProperties;
import com.galbenia.stubs.LocalConfigServer;
import com.galbenia.stubs.LocalEventServer;
import com.galbenia.ui.FxTestSupport;
import com.galbenia.ui.optimize.PerformanceMonitorController;
import com.galbenia.walkthrough.WalkthroughManager;

import org.galbenia.hardware.HardwareOperator;
import org.galbenia.io.Console;
import org.galbenia.io.SystemUtils;
import org.galbenia.spatial.SoundData;
import org.galbenia.spatial.SoundDataHub;
import org.galbenia.spatial.SoundDataListener;
import org.galbenia.spatial.SoundDataListener.PlayMode;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.geometry.Bounds;
import javafx.geometry.Rectangle2D;
import javafx.stage.Screen;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.chart.LineChart;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.Clipboard;
import javafx.scene.layout.Pane;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.robot.Robot;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * The start of Rings, up to both windows.
 */
@SuppressWarnings("unchecked")
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RingsStartTest {
	private static LocalConfigServer config;
	private static LocalEventServer events;
	private static RingsJavaFX rings;
	private static Stage main;

	@BeforeClass
	public static void settings() throws Exception {
		System.setProperty("AR_LOCAL_DESTINATION", Files.createTempDirectory("rings-local").toString());
		System.setProperty("AR_SHARED_DESTINATION", Files.createTempDirectory("rings-shared").toString());

		Path configFolder = Files.createTempDirectory("rings-config");
		Files.writeString(configFolder.resolve("config.json"), "{\"assetGroups\": []}");
		config = new LocalConfigServer(configFolder, 0);
		events = new LocalEventServer(0);
		System.setProperty("AR_REMOTE_CONFIG_URL", config.url("config.json"));
		System.setProperty("AR_ANALYTICS_URL", events.url());

		// As Rings.main does before the window starts.
		PersistentProperties.applyHardwareProperties();
		PersistentProperties.applyAudioProperties();
		PersistentProperties.applyOutputDeviceProperties();

		// A returning user, so the first-run notice does not wait for a click.
		UserProperties.setProperty("userId", "start-test-user");
		FxTestSupport.startFx();

		main = FxTestSupport.onFx(() -> {
			Stage stage = new Stage();
			rings = new RingsJavaFX();
			rings.start(stage);
			return stage;
		});
		long end = System.currentTimeMillis() + 60_000;
		while (!FxTestSupport.onFx(main::isShowing) && System.currentTimeMillis() < end) {
			TimeUnit.MILLISECONDS.sleep(250);
		}
	}

	@AfterClass
	public static void stopServers() {
		config.close();
		events.close();
	}

	@Test
	public void startShowsMainAndSettingsWindows() throws Exception {
		assertTrue(FxTestSupport.onFx(main::isShowing));
		assertEquals("Rings", FxTestSupport.onFx(main::getTitle));

		boolean settingsShown = FxTestSupport.onFx(() -> {
			((Button) main.getScene().lookup("#settingsButton")).fire();
			return Window.getWindows().stream()
					.filter(w -> w instanceof Stage)
					.anyMatch(w -> "Rings Settings & Performance".equals(((Stage) w).getTitle()) && w.isShowing());
		});
		assertTrue(settingsShown);
	}

	@Test
	public void sSwitchesPlayModeExceptWhileTyping() throws Exception {
		FxTestSupport.onFx(() -> {
			showMode("Arrange");
			main.requestFocus();
			main.getScene().getRoot().requestFocus();
			return null;
		});
		boolean[] typing = new boolean[1];
		PlayMode[] modes = FxTestSupport.onFx(() -> {
			TextField measures = (TextField) main.getScene().lookup("#newMeasuresField");
			PlayMode before = SoundDataHub.getCurrent().getPlayMode();
			Event.fireEvent(main.getScene().getRoot(), press(KeyCode.S));
			PlayMode afterWindow = SoundDataHub.getCurrent().getPlayMode();
			measures.requestFocus();
			typing[0] = measures.isFocused();
			Event.fireEvent(measures, press(KeyCode.S));
			main.getScene().getRoot().requestFocus();
			return new PlayMode[] { before, afterWindow, SoundDataHub.getCurrent().getPlayMode() };
		});
		assertTrue("the measures field did not take the focus", typing[0]);
		assertTrue(modes[0] != modes[1]);
		assertEquals(modes[1], modes[2]);
	}

	@Test
	public void spaceTogglesPlayExceptWhileTyping() throws Exception {
		// With an empty library the player has nothing to play, so the toggles are counted where
		// the window sends them: the sound data hub that the mixer's audio view follows.
		AtomicInteger toggles = new AtomicInteger();
		SoundDataHub.getCurrent().addListener(new SoundDataListener() {
			@Override public void selected(SoundData d) { }
			@Override public void published(int index, SoundData d) { }
			@Override public void togglePlay() { toggles.incrementAndGet(); }
		});
		boolean typing = FxTestSupport.onFx(() -> {
			showMode("Arrange");
			main.requestFocus();
			main.getScene().getRoot().requestFocus();
			Event.fireEvent(main.getScene().getRoot(), press(KeyCode.SPACE));
			Event.fireEvent(main.getScene().getRoot(), press(KeyCode.SPACE));
			TextField measures = (TextField) main.getScene().lookup("#newMeasuresField");
			measures.requestFocus();
			Event.fireEvent(measures, press(KeyCode.SPACE));
			boolean focused = measures.isFocused();
			main.getScene().getRoot().requestFocus();
			return focused;
		});
		assertTrue("the measures field did not take the focus", typing);
		assertEquals("play, pause, and nothing while typing", 2, toggles.get());
	}

	@Test
	public void windowButtonsChangeViewAndFillTheScreen() throws Exception {
		Button view = windowButton("Change view");
		Button fill = windowButton("Fill the screen");
		// Full, top and compact view, then full again.
		for (double[] size : new double[][] { { 1225, 860 }, { 1225, 560 }, { 565, 660 }, { 1225, 860 } }) {
			assertArrayEquals(size, settledSize(size), 0.0);
			FxTestSupport.onFx(() -> { view.fire(); return null; });
		}
		settledSize(1225, 560);

		// Now in top view: filling the screen takes the display's working area, and pressing
		// again puts the window back and keeps that size for top view in window-settings.json.
		Rectangle2D screen = FxTestSupport.onFx(() -> Screen.getPrimary().getVisualBounds());
		double[] zoomed = FxTestSupport.onFx(() -> {
			fill.fire();
			return new double[] { main.getWidth(), main.getHeight() };
		});
		assertArrayEquals(new double[] { screen.getWidth(), screen.getHeight() }, zoomed, 0.0);
		double[] back = FxTestSupport.onFx(() -> {
			fill.fire();
			return new double[] { main.getWidth(), main.getHeight() };
		});
		assertArrayEquals(new double[] { 1225, 560 }, back, 0.0);
		assertArrayEquals(back, WindowSettings.load().getSize(1), 0.0);
		FxTestSupport.onFx(() -> { view.fire(); view.fire(); return null; });
	}

	@Test
	public void windowEdgesResizeAndTheTopBarMoves() throws Exception {
		Robot robot = FxTestSupport.onFx(Robot::new);
		settledSize(1225, 860);
		double[] before = FxTestSupport.onFx(() -> new double[] { main.getX(), main.getY(), main.getWidth(), main.getHeight() });
		// The bottom right corner, inside the resize band, dragged 40 right and 30 down: the window
		// grows, but not past the screen's working area.
		Rectangle2D screen = FxTestSupport.onFx(() -> Screen.getPrimary().getVisualBounds());
		mouseDrag(robot, before[0] + before[2] - 3, before[1] + before[3] - 3, 40, 30);
		double[] grown = { Math.min(before[2] + 40, screen.getMaxX() - before[0]), Math.min(before[3] + 30, screen.getMaxY() - before[1]) };
		double[] resized = settledSize(grown);
		assertArrayEquals(grown, resized, 1.0);
		assertTrue(resized[0] > before[2]);
		assertArrayEquals(resized, WindowSettings.load().getSize(0), 1.0);

		// The top bar's gap after its first control moves the window without resizing it.
		double[] grip = FxTestSupport.onFx(() -> {
			Pane bar = (Pane) main.getScene().getRoot().lookup("#topBar");
			Bounds first = bar.getChildren().get(0).localToScreen(bar.getChildren().get(0).getBoundsInLocal());
			return new double[] { first.getMaxX() + 4, first.getCenterY() };
		});
		mouseDrag(robot, grip[0], grip[1], 25, 15);
		double[] moved = FxTestSupport.onFx(() -> new double[] { main.getX(), main.getY(), main.getWidth(), main.getHeight() });
		assertArrayEquals(new double[] { before[0] + 25, before[1] + 15, resized[0], resized[1] }, moved, 1.0);
	}

	/**
	 * The window's size once it has stayed within a pixel of the expected one for 200 ms, or after
	 * five seconds: for a moment after a change the window system can still report the size before it.
	 */
	private static double[] settledSize(double... expected) throws Exception {
		long end = System.currentTimeMillis() + 5_000;
		long since = System.currentTimeMillis();
		double[] size;
		do {
			TimeUnit.MILLISECONDS.sleep(20);
			size = FxTestSupport.onFx(() -> new double[] { main.getWidth(), main.getHeight() });
			if (Math.abs(size[0] - expected[0]) > 1 || Math.abs(size[1] - expected[1]) > 1) since = System.currentTimeMillis();
		} while (System.currentTimeMillis() - since < 200 && System.currentTimeMillis() < end);
		return size;
	}

	/** Presses the mouse at a screen point, moves it by the given amount in steps, and releases it. */
	private static void mouseDrag(Robot robot, double x, double y, double dx, double dy) throws Exception {
		FxTestSupport.onFx(() -> { robot.mouseMove(x, y); robot.mousePress(MouseButton.PRIMARY); return null; });
		for (int i = 1; i <= 5; i++) {
			double f = i / 5.0;
			TimeUnit.MILLISECONDS.sleep(40);
			FxTestSupport.onFx(() -> { robot.mouseMove(x + dx * f, y + dy * f); return null; });
		}
		TimeUnit.MILLISECONDS.sleep(150);
		FxTestSupport.onFx(() -> { robot.mouseRelease(MouseButton.PRIMARY); return null; });
		TimeUnit.MILLISECONDS.sleep(150);
	}

	@Test
	public void modesChipsToursAndSave() throws Exception {
		Parent root = FxTestSupport.onFx(() -> main.getScene().getRoot());
		// Each mode shows one content of the mode stack, a different one for each.
		Set<Node> contents = new HashSet<>();
		for (String mode : List.of("Explore", "Combine", "Synthesize", "Record", "Arrange")) {
			List<Node> shown = FxTestSupport.onFx(() -> {
				showMode(mode);
				return ((Pane) root.lookup("#modeStack")).getChildren().stream().filter(Node::isVisible).collect(Collectors.toList());
			});
			assertEquals(mode, 1, shown.size());
			contents.add(shown.get(0));
		}
		assertEquals(5, contents.size());

		boolean[] popover = FxTestSupport.onFx(() -> {
			Node card = root.lookup("#projectPopover");
			((Button) root.lookup("#keyChip")).fire();
			boolean opened = card.isVisible();
			((Button) root.lookup("#keyChip")).fire();
			return new boolean[] { opened, card.isVisible() };
		});
		assertTrue(popover[0]);
		assertFalse(popover[1]);

		// Each Help button starts its tour over the window; Skip Tour ends it.
		WalkthroughManager tours = WalkthroughManager.getInstance();
		for (String[] tour : new String[][] { { "#tourButton", "getting-started" }, { "#categoriesTourButton", "categories" },
				{ "#generatingTourButton", "generating" }, { "#arrangingTourButton", "arranging" } }) {
			FxTestSupport.onFx(() -> {
				((Button) root.lookup("#helpButton")).fire();
				((Button) root.lookup(tour[0])).fire();
				return null;
			});
			assertEquals(tour[1], tours.getCurrentTour().getId());
			assertTrue(FxTestSupport.onFx(() -> skipTour(root).isVisible()));
		}
		FxTestSupport.onFx(() -> { skipTour(root).fire(); return null; });
		assertFalse(tours.isActive());

		Path settings = Path.of(SystemUtils.getLocalDestination("scene-settings.json"));
		Files.deleteIfExists(settings);
		FxTestSupport.onFx(() -> { ((Button) root.lookup("#saveButton")).fire(); return null; });
		assertTrue(Files.exists(settings));
	}

	@Test
	public void settingsWindowKeepsChoicesForNextStart() throws Exception {
		Parent settings = settingsRoot();
		boolean experimental = ExperimentalFeatures.isEnabled();
		Object[] shown = FxTestSupport.onFx(() -> {
			((ComboBox<Integer>) settings.lookup("#sampleRateSelection")).getSelectionModel().select(Integer.valueOf(48000));
			((CheckBox) settings.lookup("#gpuCheckBox")).setSelected(false);
			((CheckBox) settings.lookup("#experimentalFeaturesCheckBox")).fire();
			((ComboBox<String>) settings.lookup("#midiBaseNoteSelection")).getSelectionModel().select("C3");
			ComboBox<String> channel5 = (ComboBox<String>) settings.lookup("#ch5DeviceSelection");
			return new Object[] { ((ComboBox<String>) settings.lookup("#midiInputSelection")).getValue(),
					channel5.getValue(), channel5.getItems().get(0) };
		});
		assertEquals("48000", PersistentProperties.getProperty(AudioProperties.AR_AUDIO_SAMPLE_RATE));
		assertEquals("native", PersistentProperties.getProperty(HardwareProperties.AR_HARDWARE_DRIVER));
		assertEquals(!experimental, ExperimentalFeatures.isEnabled());
		assertEquals("C3", PersistentProperties.getProperty(MidiProperties.AR_MIDI_BASE_NOTE));
		// No MIDI input and no sound device here: the lists hold None and System Default.
		assertEquals("None", shown[0]);
		assertEquals("None", PersistentProperties.getProperty(MidiProperties.AR_MIDI_INPUT_DEVICE));
		assertEquals("System Default", shown[1]);
		assertEquals("System Default", shown[2]);
	}

	@Test
	public void settingsWindowResetApplyAndRefresh() throws Exception {
		Parent settings = settingsRoot();
		List<String> log = new CopyOnWriteArrayList<>();
		Console.root().addListener(log::add);
		FxTestSupport.onFx(() -> {
			((Button) settings.lookup("#resetAudioOutputButton")).fire();
			((Button) settings.lookup("#applyDeviceSettingsButton")).fire();
			return null;
		});
		assertTrue(log.toString(), log.stream().anyMatch(l -> l.contains("Output line reset") || l.contains("Output line could not be reset")));
		assertTrue(log.toString(), log.stream().anyMatch(l -> l.contains("Audio output reinitialized") || l.contains("Audio output could not be reinitialized")));

		// The refresh the window schedules every 60 seconds, run now.
		HardwareOperator.cpuOpCount = 7;
		HardwareOperator.gpuOpCount = 5;
		Field performance = RingsJavaFX.class.getDeclaredField("performance");
		performance.setAccessible(true);
		Method update = PerformanceMonitorController.class.getDeclaredMethod("update");
		update.setAccessible(true);
		update.invoke(performance.get(rings));
		String[] shown = FxTestSupport.onFx(() -> {
			LineChart<?, ?> timing = (LineChart<?, ?>) settings.lookup("#graphPane .chart");
			LineChart<?, ?> memory = (LineChart<?, ?>) settings.lookup("#memoryGraphPane .chart");
			return new String[] { ((Label) settings.lookup("#totalOpsLabel")).getText(),
					((Label) settings.lookup("#cpuOpsLabel")).getText(),
					timing.getData().size() + " " + timing.getTitle() + ", " + timing.getXAxis().getLabel(),
					memory.getData().size() + " " + memory.getTitle() + ", " + memory.getYAxis().getLabel() };
		});
		assertArrayEquals(new String[] { "12", "7", "3 Average Duration Over Time, Interval (10-minute blocks)",
				"4 Memory Reservations Over Time, Megabytes" }, shown);
	}

	@Test
	public void composerServerSwitchedFromSettings() throws Exception {
		Parent settings = settingsRoot();
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		String endpoint = "http://127.0.0.1:" + port + "/mcp";
		CheckBox on = FxTestSupport.onFx(() -> (CheckBox) settings.lookup("#composerServerCheckBox"));
		TextField portField = FxTestSupport.onFx(() -> (TextField) settings.lookup("#composerServerPortField"));
		String shownEndpoint = FxTestSupport.onFx(() -> {
			portField.setText(String.valueOf(port));
			portField.fireEvent(new ActionEvent());
			on.setSelected(true);
			((Button) settings.lookup("#copyComposerServerEndpointButton")).fire();
			return ((TextField) settings.lookup("#composerServerEndpointField")).getText();
		});
		assertEquals(endpoint, shownEndpoint);
		assertEquals(endpoint, FxTestSupport.onFx(() -> Clipboard.getSystemClipboard().getString()));
		assertEquals("enabled", PersistentProperties.getProperty(FeatureProperties.AR_MCP_SERVER_ENABLED));
		assertEquals(String.valueOf(port), PersistentProperties.getProperty(FeatureProperties.AR_MCP_SERVER_PORT));
		assertTrue(ping(endpoint).contains("\"id\":1"));

		// An invalid port is refused and said so; unchecking stops the server.
		String status = FxTestSupport.onFx(() -> {
			portField.setText("70000");
			portField.fireEvent(new ActionEvent());
			return ((Label) settings.lookup("#composerServerStatusLabel")).getText();
		});
		assertEquals("The port must be a number from 1 to 65535.", status);
		assertTrue(FxTestSupport.onFx(on::isSelected));
		FxTestSupport.onFx(() -> { on.setSelected(false); return null; });
		assertEquals("disabled", PersistentProperties.getProperty(FeatureProperties.AR_MCP_SERVER_ENABLED));
		try {
			ping(endpoint);
			fail("the server still answers");
		} catch (IOException stopped) {
			// Connection refused.
		}
	}

	private static String ping(String endpoint) throws IOException {
		HttpURLConnection http = (HttpURLConnection) new URL(endpoint).openConnection();
		http.setRequestMethod("POST");
		http.setDoOutput(true);
		http.setRequestProperty("Content-Type", "application/json");
		http.getOutputStream().write("{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"ping\"}".getBytes(StandardCharsets.UTF_8));
		try (InputStream in = http.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Opens the Settings window from the main window, as a user does. */
	private static Parent settingsRoot() throws Exception {
		return FxTestSupport.onFx(() -> {
			((Button) main.getScene().lookup("#settingsButton")).fire();
			return Window.getWindows().stream()
				.filter(w -> w instanceof Stage && "Rings Settings & Performance".equals(((Stage) w).getTitle()))
				.findFirst().orElseThrow().getScene().getRoot();
		});
	}

	/**
	 * Runs last (the methods run in name order) since it stops Rings: stopping saves what Close
	 * saves before it exits the process, the view mode, position and scene, after asking whether
	 * to clear the recordings.
	 */
	@Test
	public void zStopSavesViewPositionAndScene() throws Exception {
		Path window = Path.of(SystemUtils.getLocalDestination("window-settings.json"));
		Path scene = Path.of(SystemUtils.getLocalDestination("scene-settings.json"));
		Files.deleteIfExists(window);
		Files.deleteIfExists(scene);
		Button view = windowButton("Change view");
		CompletableFuture<Void> stopped = new CompletableFuture<>();
		Platform.runLater(() -> {
			view.fire();
			main.setX(40);
			main.setY(30);
			try {
				rings.stop();
				stopped.complete(null);
			} catch (Throwable t) {
				stopped.completeExceptionally(t);
			}
		});

		String question = null;
		long end = System.currentTimeMillis() + 20_000;
		while (question == null && System.currentTimeMillis() < end) {
			TimeUnit.MILLISECONDS.sleep(200);
			question = FxTestSupport.onFx(() -> {
				for (Window w : Window.getWindows()) {
					if (w.getScene().getRoot() instanceof DialogPane dialog) {
						((Button) dialog.lookupButton(dialog.getButtonTypes().get(0))).fire();
						return dialog.getContentText();
					}
				}
				return null;
			});
		}
		assertEquals("Would you like to save space by clearing all recordings?", question);
		stopped.get(30, TimeUnit.SECONDS);

		WindowSettings saved = WindowSettings.load();
		assertEquals(Integer.valueOf(1), saved.getViewMode());
		assertArrayEquals(new double[] { 40, 30 }, saved.getPosition(), 0.0);
		assertTrue(Files.exists(scene));
	}

	private static Button skipTour(Parent root) {
		return (Button) root.lookupAll(".button").stream()
				.filter(n -> "Skip Tour".equals(((Button) n).getText()))
				.findFirst().orElseThrow();
	}

	private static void showMode(String name) {
		main.getScene().getRoot().lookupAll("#modeSwitcher *").stream()
				.filter(n -> n instanceof ButtonBase && name.equals(((ButtonBase) n).getText()))
				.forEach(n -> ((ButtonBase) n).fire());
	}

	private static Button windowButton(String name) throws Exception {
		return FxTestSupport.onFx(() -> main.getScene().getRoot().lookupAll(".button").stream()
				.filter(n -> name.equals(((Button) n).getAccessibleText()))
				.map(n -> (Button) n).findFirst().orElseThrow());
	}

	private static KeyEvent press(KeyCode code) {
		return new KeyEvent(KeyEvent.KEY_PRESSED, code.getChar(), code.getChar(), code, false, false, false, false);
	}

}
