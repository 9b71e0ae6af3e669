/*
 * Checks that the main window's settings (size per view mode, last view mode, position) are saved
 * to window-settings.json in the local folder and read back, and that the placement rules restore
 * them onto the displays present: a position off the display is pulled inside it and a saved size
 * is kept between the minimum and the available space.
 */
package com.galbenia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javafx.geometry.Rectangle2D;

import org.galbenia.io.SystemUtils;
import org.junit.BeforeClass;
import org.junit.Test;

public class WindowSettingsTest {
	@BeforeClass
	public static void localFolder() throws Exception {
		if (System.getProperty("AR_LOCAL_DESTINATION") == null) {
			System.setProperty("AR_LOCAL_DESTINATION", Files.createTempDirectory("rings-local").toString());
		}
	}

	@Test
	public void savedAndRestored() throws Exception {
		WindowSettings settings = new WindowSettings();
		settings.setSize(0, 1225, 860);
		settings.setSize(2, 565, 660);
		settings.setViewMode(2);
		settings.setPosition(new double[] { 2000, 50 });
		settings.save();

		File file = new File(SystemUtils.getLocalDestination("window-settings.json"));
		assertTrue(file.exists());

		WindowSettings loaded = WindowSettings.load();
		assertEquals(Integer.valueOf(2), loaded.getViewMode());
		assertArrayEquals(new double[] { 1225, 860 }, loaded.getSize(0), 0.0);
		assertArrayEquals(new double[] { 565, 660 }, loaded.getSize(2), 0.0);
		assertNull(loaded.getSize(1));

		// Restoring onto one 1920 x 1080 display: x 2000 is pulled back to 1920 - 565 = 1355.
		double[] size = loaded.getSize(loaded.getViewMode());
		double[] placed = WindowPlacement.clampToScreens(loaded.getPosition()[0], loaded.getPosition()[1],
				size[0], size[1], List.of(new Rectangle2D(0, 0, 1920, 1080)));
		assertArrayEquals(new double[] { 1355, 50 }, placed, 0.0);
		assertEquals(565, WindowPlacement.restoredLength(400, size[0], 1920), 0.0);
	}

	@Test
	public void unreadableOrOddFilesGiveDefaults() throws Exception {
		File bad = File.createTempFile("window-settings", ".json");
		Files.writeString(bad.toPath(), "{not json");
		WindowSettings fromBad = WindowSettings.load(bad);
		assertNull(fromBad.getViewMode());
		assertTrue(fromBad.getSizes().isEmpty());

		// Unknown fields are skipped; a size or position that is not two numbers counts as absent.
		File odd = File.createTempFile("window-settings", ".json");
		Files.writeString(odd.toPath(), "{\"sizes\":{\"1\":[100.0]},\"position\":[1.0,2.0,3.0],\"theme\":\"dark\",\"viewMode\":1}");
		WindowSettings fromOdd = WindowSettings.load(odd);
		assertEquals(Integer.valueOf(1), fromOdd.getViewMode());
		assertNull(fromOdd.getSize(1));
		assertNull(fromOdd.getPosition());

		assertNull(WindowSettings.load(new File(odd.getParentFile(), "absent-" + System.nanoTime() + ".json")).getViewMode());
	}

	@Test
	public void placementPicksDisplayWithMostOverlap() {
		List<Rectangle2D> screens = List.of(new Rectangle2D(0, 0, 1920, 1080), new Rectangle2D(1920, 0, 1280, 1024));
		// 800 x 600 at x 1800: 120 px on the first display, 680 px on the second, so it goes to the
		// second and is pulled to its left edge, 1920.
		assertArrayEquals(new double[] { 1920, 100 }, WindowPlacement.clampToScreens(1800, 100, 800, 600, screens), 0.0);
		// A window larger than its display is pinned to the display's corner.
		assertArrayEquals(new double[] { 1920, 0 }, WindowPlacement.clampToScreens(2500, 300, 1500, 1200, screens), 0.0);
		assertNull(WindowPlacement.clampToScreens(0, 0, 10, 10, List.of()));
		assertEquals(350, WindowPlacement.restoredLength(400, null, 350), 0.0);
	}
}
