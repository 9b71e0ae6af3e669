/*
 * Tests of the library screen as the program joins it: ArrangementView.fxml is loaded (with the
 * library region it includes) and prepared with a scene and the mixer, as RingsJavaFX does; the
 * arrangement's LibraryController is then given a library folder the test writes. Its tree lists
 * the folder's sounds, the count label reports how many are included, and the analysis status
 * label counts the files waiting while the pause button holds analysis, and is hidden once
 * analysis resumes and finishes.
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
import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.Label;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.TreeItem;

import org.galbenia.persist.assets.CombinedAssetInfoProvider;
import org.galbenia.studio.AudioScene;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LibraryControllerTest {
	@Rule public TemporaryFolder folder = new TemporaryFolder();

	/** Keeps the program's local and shared folders in temporary folders. */
	@Rule public LibraryUiFixture destinations = new LibraryUiFixture(8000);

	@BeforeClass
	public static void startFx() { FxTestSupport.startFx(); }

	private static void files(TreeItem<LibraryNode> item, List<String> names) {
		for (TreeItem<LibraryNode> child : item.getChildren()) {
			File f = LibraryNode.fileOf(child.getValue());
			if (f != null && f.isFile()) names.add(f.getName());
			else files(child, names);
		}
	}

	@Test
	public void chosenFolderIsListedWithItsAnalysisStatus() throws Exception {
		File root = folder.newFolder("samples");
		LibraryUiFixture.tone(root, "kick.wav", 60, 8000, 4000);
		LibraryUiFixture.tone(root, "snare.wav", 200, 8000, 4000);
		File hats = new File(root, "hats");
		assertTrue(hats.mkdir());
		LibraryUiFixture.tone(hats, "hat.wav", 3000, 8000, 4000);

		AudioScene scene = new AudioScene<>(null, 120.0, 2, 0, 8000);
		ArrangementController arrange = LibraryUiFixture.arrangement(scene, new CombinedAssetInfoProvider()).getController();
		LibraryController library = arrange.getLibrary();
		// The region's controls are found once the view is in a scene and styled.
		FxTestSupport.onFx(() -> {
			new javafx.scene.Scene(arrange.getTop());
			arrange.getTop().applyCss();
			return null;
		});
		Label included = FxTestSupport.onFx(() -> (Label) arrange.getTop().lookup("#includedCountLabel"));
		Label analysis = FxTestSupport.onFx(() -> (Label) arrange.getTop().lookup("#libraryAnalysisLabel"));
		ToggleButton pause = FxTestSupport.onFx(() -> (ToggleButton) arrange.getTop().lookup("#pauseAnalysisButton"));

		// Paused before the folder is chosen: the three files wait, and the status says so.
		FxTestSupport.onFx(() -> { pause.fire(); return null; });
		library.setLibraryRoot(root);
		FxTestSupport.await(() -> "3 of 3 included".equals(included.getText()));
		assertTrue(library.getLibrary().isPaused());
		FxTestSupport.await(() -> {
			library.updateProgressBar();
			return "Analysing library: 0 of 3 (paused)".equals(analysis.getText()) && analysis.isVisible();
		});

		List<String> names = FxTestSupport.onFx(() -> {
			List<String> n = new ArrayList<>();
			files(library.getTreeView().getRoot(), n);
			n.sort(null);
			return n;
		});
		assertEquals(List.of("hat.wav", "kick.wav", "snare.wav"), names);
		assertEquals(root.getCanonicalFile(), library.getLibrary().getRootPath().toFile().getCanonicalFile());

		// Resumed, the analysis finishes and the status label is hidden.
		FxTestSupport.onFx(() -> { pause.fire(); return null; });
		FxTestSupport.await(() -> {
			library.updateProgressBar();
			return !library.getLibrary().isPaused() && !analysis.isVisible();
		});
		assertEquals(0, library.getLibrary().getLibrary().getPendingJobs());
	}
}
