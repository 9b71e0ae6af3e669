/*
 * Tests of the library tree's context menu and of the prototypes strip in the main window, loaded,
 * prepared and started as RingsJavaFX does, and driven with the mouse and keys: after a category
 * is added and a sound renamed with F2 (in a dialog of its own), a right click on a sound still
 * opens its menu, and the menu's category entry puts the sound into the category; the sounds like
 * another list the renamed sound under its new name; Save writes the category, and the next start
 * reads it back with its sound; and the prototypes strip, once shown, has a
 * place of its own beside the library, clear of the categories and of the top bar's buttons.
 */
package com.galbenia.audio.pattern.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galbenia.arrange.ArrangementController;
import com.galbenia.audio.SceneSettingsController;
import com.galbenia.audio.ui.LibraryUiFixture;
import com.galbenia.ui.FxTestSupport;

import java.io.File;
import java.util.List;

import javafx.fxml.FXMLLoader;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.ListView;
import javafx.scene.control.Menu;
import javafx.scene.control.TreeCell;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.robot.Robot;

import org.galbenia.music.notes.NoteAudioChoice;
import org.galbenia.persist.assets.CombinedAssetInfoProvider;
import org.galbenia.studio.AudioScene;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LibraryContextMenuTest {
	// The arrangement view can be loaded once per JVM, so the window is shared by the tests.
	@ClassRule public static TemporaryFolder folder = new TemporaryFolder();

	@ClassRule public static LibraryUiFixture fixture = new LibraryUiFixture(8000);

	private static FXMLLoader view;
	private static AudioScene<?> scene;
	private static LibraryController library;

	@BeforeClass
	public static void setUp() throws Exception {
		FxTestSupport.startFx();
		File root = folder.newFolder("samples");
		LibraryUiFixture.tone(root, "kick.wav", 60, 8000, 4000);
		LibraryUiFixture.tone(root, "snare.wav", 440, 8000, 4000);
		LibraryUiFixture.tone(root, "hat.wav", 3000, 8000, 4000);
		scene = new AudioScene<>(null, 120.0, 2, 0, 8000);
		view = LibraryUiFixture.arrangement(scene, new CombinedAssetInfoProvider());
		ArrangementController arrange = view.getController();
		library = arrange.getLibrary();
		FxTestSupport.onFx(() -> { arrange.start(9, () -> { }, mode -> { }); return null; });
		LibraryUiFixture.show(arrange.getTop(), 1200, 1000);
		library.setLibraryRoot(root);
		FxTestSupport.await(() -> cell("snare.wav") != null);
		// The tour that a first start opens over the window is skipped, as a user would.
		click(FxTestSupport.onFx(() -> arrange.getTop().lookup(".walkthrough-skip")), MouseButton.PRIMARY);
	}

	/** The tree's row that shows the named file, or null. */
	private static TreeCell<?> cell(String name) {
		return (TreeCell<?>) library.getTreeView().lookupAll(".tree-cell").stream()
				.filter(c -> name.equals(((TreeCell<?>) c).getText())).findFirst().orElse(null);
	}

	private static Node node(String id) throws Exception {
		return FxTestSupport.onFx(() -> ((ArrangementController) view.getController()).getTop().lookup(id));
	}

	/** A click with the mouse in the middle of the node. */
	private static void click(Node node, MouseButton button) throws Exception {
		Point2D p = FxTestSupport.onFx(() -> node.localToScreen(
				node.getLayoutBounds().getWidth() / 2, node.getLayoutBounds().getHeight() / 2));
		FxTestSupport.onFx(() -> { Robot r = new Robot(); r.mouseMove(p); r.mouseClick(button); return null; });
		Thread.sleep(500);
	}

	private static void type(KeyCode... keys) throws Exception {
		for (KeyCode k : keys) {
			FxTestSupport.onFx(() -> { new Robot().keyType(k); return null; });
			Thread.sleep(100);
		}
	}

	@Test
	public void soundIsCategorisedFromItsMenuAfterARename() throws Exception {
		ContextMenu menu = FxTestSupport.onFx(() -> cell("kick.wav").getContextMenu());
		click(node("#addChoiceButton"), MouseButton.PRIMARY);
		List<NoteAudioChoice> choices = scene.getPatternManager().getChoices();
		assertEquals(1, choices.size());

		// F2 renames the chosen sound in a dialog; Enter takes the typed name.
		click(FxTestSupport.onFx(() -> cell("kick.wav")), MouseButton.PRIMARY);
		type(KeyCode.F2);
		FxTestSupport.await(() -> javafx.stage.Window.getWindows().size() > 1);
		type(KeyCode.B, KeyCode.O, KeyCode.O, KeyCode.M, KeyCode.ENTER);
		FxTestSupport.await(() -> cell("boom.wav") != null);

		// The snare's menu opens, and its first entry (the file's own name) offers the category.
		click(FxTestSupport.onFx(() -> cell("snare.wav")), MouseButton.SECONDARY);
		assertTrue(FxTestSupport.onFx(menu::isShowing));
		Menu equals = FxTestSupport.onFx(() -> (Menu) menu.getItems().get(0));
		click(FxTestSupport.onFx(equals::getStyleableNode), MouseButton.PRIMARY);
		click(FxTestSupport.onFx(() -> equals.getItems().get(1).getStyleableNode()), MouseButton.PRIMARY);
		assertEquals(1, choices.get(0).getSources().size());

		// The menu still opens after that, on the renamed sound too.
		click(FxTestSupport.onFx(() -> cell("boom.wav")), MouseButton.SECONDARY);
		assertTrue(FxTestSupport.onFx(menu::isShowing));
		FxTestSupport.onFx(() -> { menu.hide(); return null; });

		// The sounds like the snare list the renamed sound under its new name.
		SimilarityController explore = (SimilarityController) view.getNamespace().get("exploreController");
		FxTestSupport.onFx(() -> { library.selectInTree(new File(folder.getRoot(), "samples/snare.wav")); return null; });
		ListView<?> first = FxTestSupport.onFx(() -> (ListView<?>) explore.getFirstColumnPane().getChildren().get(0));
		FxTestSupport.await(() -> first.getItems().toString().contains("boom.wav"));
		assertFalse(FxTestSupport.onFx(() -> first.getItems().toString()).contains("kick.wav"));

		// Save writes the category; the next start reads it back, then sets up the library.
		click(node("#saveButton"), MouseButton.PRIMARY);
		AudioScene<?> next = new AudioScene<>(null, 120.0, 2, 0, 8000);
		next.loadPatterns(new File(fixture.local(), SceneSettingsController.CHOICES_FILE).getPath());
		next.setLibrary(scene.getLibrary());
		NoteAudioChoice saved = next.getPatternManager().getChoices().get(0);
		assertEquals("Untitled", saved.getName());
		assertTrue(saved.checkResourceUsed(new File(folder.getRoot(), "samples/snare.wav").getPath()));
	}

	@Test
	public void prototypesStripHasAPlaceOfItsOwn() throws Exception {
		Button toggle = (Button) node("#prototypesToggle");
		Node strip = (Node) view.getNamespace().get("prototypesOverlay");
		Node categories = node("#categoriesPane");
		Node topBar = (Node) view.getNamespace().get("topBar");
		Node scenePane = node("#scenePane");
		Bounds scenePaneBefore = FxTestSupport.onFx(() -> scenePane.localToScene(scenePane.getLayoutBounds()));

		click(toggle, MouseButton.PRIMARY);
		FxTestSupport.await(strip::isVisible);
		Thread.sleep(300);
		Bounds shown = FxTestSupport.onFx(() -> strip.localToScene(strip.getLayoutBounds()));
		assertFalse(shown + " over the categories", FxTestSupport.onFx(() ->
				shown.intersects(categories.localToScene(categories.getLayoutBounds()))));
		assertTrue(shown + " over the top bar", shown.getMinY()
				>= FxTestSupport.onFx(() -> topBar.localToScene(topBar.getLayoutBounds()).getMaxY()));
		// The 3D view moves down to make room for it, and back when it is closed.
		assertTrue(FxTestSupport.onFx(() -> scenePane.localToScene(scenePane.getLayoutBounds()).getMinY())
				>= shown.getMaxY());

		click(toggle, MouseButton.PRIMARY);
		FxTestSupport.await(() -> !strip.isVisible());
		Thread.sleep(300);
		assertEquals(scenePaneBefore.getMinY(),
				FxTestSupport.onFx(() -> scenePane.localToScene(scenePane.getLayoutBounds()).getMinY()), 0.5);
	}
}
