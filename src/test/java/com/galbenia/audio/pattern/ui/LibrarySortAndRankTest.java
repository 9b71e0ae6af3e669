/*
 * Tests sorting and manual ranking in the library panel of the main window: the arrangement is
 * loaded and prepared as RingsJavaFX does and given a library folder the test writes. Choosing
 * "Rank" in the sort box numbers the analysed samples by name; "Move to Top" in a row's context
 * menu gives the selected sample a rank before the first and the tree shows it first; the
 * direction toggle reverses the order, and the context menu offers the moves only in rank order.
 */
package com.galbenia.audio.pattern.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galbenia.arrange.ArrangementController;
import com.galbenia.audio.ui.LibraryNode;
import com.galbenia.audio.ui.LibraryUiFixture;
import com.galbenia.ui.FxTestSupport;

import java.io.File;
import java.util.List;

import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeView;
import javafx.stage.Stage;

import org.galbenia.audio.data.FileWaveDataProvider;
import org.galbenia.persist.assets.CombinedAssetInfoProvider;
import org.galbenia.studio.AudioScene;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LibrarySortAndRankTest {
	@Rule public TemporaryFolder folder = new TemporaryFolder();

	@Rule public LibraryUiFixture fixture = new LibraryUiFixture(8000);

	@BeforeClass
	public static void startFx() { FxTestSupport.startFx(); }

	private static List<String> rows(TreeView<LibraryNode> tree) throws Exception {
		return FxTestSupport.onFx(() -> tree.getRoot().getChildren().stream()
				.map(item -> LibraryNode.fileOf(item.getValue()).getName()).toList());
	}

	private static MenuItem item(ContextMenu menu, String text) {
		return menu.getItems().stream().filter(i -> text.equals(i.getText())).findFirst().orElseThrow();
	}

	@Test
	public void rankOrderAndMoveToTop() throws Exception {
		File root = folder.newFolder("samples");
		for (String name : List.of("b.wav", "a.wav", "c.wav")) {
			LibraryUiFixture.tone(root, name, 200 + name.charAt(0), 8000, 4000);
		}
		ArrangementController arrange = LibraryUiFixture.arrangement(
				new AudioScene<>(null, 120.0, 2, 0, 8000), new CombinedAssetInfoProvider()).getController();
		LibraryController library = arrange.getLibrary();
		Stage stage = LibraryUiFixture.show(arrange.getTop(), 1400, 900);
		try {
			library.setLibraryRoot(root);
			FxTestSupport.await(() -> library.getTreeView().getRoot() != null
					&& library.getTreeView().getRoot().getChildren().size() == 3
					&& library.getLibrary().getLibrary().getPendingJobs() == 0);
			TreeView<LibraryNode> tree = library.getTreeView();
			ContextMenu menu = FxTestSupport.onFx(() -> ((TreeCell<?>) tree.lookup(".tree-cell")).getContextMenu());

			// In name order the reorder entries are disabled.
			FxTestSupport.onFx(() -> { library.selectInTree(new File(root, "c.wav").getPath()); return null; });
			FxTestSupport.onFx(() -> { menu.getOnShowing().handle(null); return null; });
			assertTrue(item(menu, "Move to Top").isDisable());

			FxTestSupport.onFx(() -> { library.getSortModeSelection().getSelectionModel().select("Rank"); return null; });
			assertEquals(List.of("a.wav", "b.wav", "c.wav"), rows(tree));
			assertEquals(3.0, rank(library, new File(root, "c.wav")), 0.0);

			FxTestSupport.onFx(() -> {
				menu.getOnShowing().handle(null);
				assertFalse(item(menu, "Move to Top").isDisable());
				item(menu, "Move to Top").fire();
				return null;
			});
			assertEquals(List.of("c.wav", "a.wav", "b.wav"), rows(tree));
			assertEquals(0.0, rank(library, new File(root, "c.wav")), 0.0);
			assertEquals(new File(root, "c.wav"), FxTestSupport.onFx(library::getSelectedFile));

			FxTestSupport.onFx(() -> { library.getSortDirectionToggle().fire(); return null; });
			assertEquals("Desc", FxTestSupport.onFx(() -> library.getSortDirectionToggle().getText()));
			assertEquals(List.of("b.wav", "a.wav", "c.wav"), rows(tree));
		} finally {
			FxTestSupport.onFx(() -> { stage.close(); return null; });
		}
	}

	/** The rank the library holds for the file. */
	private static double rank(LibraryController library, File file) {
		String id = new FileWaveDataProvider(file.getPath()).getIdentifier();
		return library.getLibrary().getLibrary().get(id).getRank();
	}
}
