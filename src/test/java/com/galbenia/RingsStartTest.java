/*
 * Starts Rings as RingsJavaFX does after the command line (remote config check, local folder check,
 * analytics, startup) against loopback stand-ins and a fresh local folder, and checks that the main
 * window "Rings" opens and that its Settings button opens "Rings Settings & Performance"; then that
 * S switches the play mode from the window but not while typing in Arrange's measures field.
 */
package com.galbenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.galbenia.config.PersistentProperties;
import com.galbenia.config.UserProperties;
import com.galbenia.stubs.LocalConfigServer;
import com.galbenia.stubs.LocalEventServer;
import com.galbenia.ui.FxTestSupport;

import org.galbenia.spatial.SoundDataHub;
import org.galbenia.spatial.SoundDataListener.PlayMode;

import javafx.event.Event;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * The start of Rings, up to both windows.
 */
public class RingsStartTest {
	private static LocalConfigServer config;
	private static LocalEventServer events;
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
			new RingsJavaFX().start(stage);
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
			main.getScene().getRoot().lookupAll("#modeSwitcher *").stream()
					.filter(n -> n instanceof ButtonBase && "Arrange".equals(((ButtonBase) n).getText()))
					.forEach(n -> ((ButtonBase) n).fire());
			main.requestFocus();
			return null;
		});
		boolean[] typing = new boolean[1];
		PlayMode[] modes = FxTestSupport.onFx(() -> {
			TextField measures = (TextField) main.getScene().lookup("#newMeasuresField");
			PlayMode before = SoundDataHub.getCurrent().getPlayMode();
			Event.fireEvent(main.getScene().getRoot(), pressS());
			PlayMode afterWindow = SoundDataHub.getCurrent().getPlayMode();
			measures.requestFocus();
			typing[0] = measures.isFocused();
			Event.fireEvent(measures, pressS());
			return new PlayMode[] { before, afterWindow, SoundDataHub.getCurrent().getPlayMode() };
		});
		assertTrue("the measures field did not take the focus", typing[0]);
		assertTrue(modes[0] != modes[1]);
		assertEquals(modes[1], modes[2]);
	}

	private static KeyEvent pressS() {
		return new KeyEvent(KeyEvent.KEY_PRESSED, "s", "s", KeyCode.S, false, false, false, false);
	}
}
