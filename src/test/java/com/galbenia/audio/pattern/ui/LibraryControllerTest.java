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
import com.galbenia.audio.ui.AudioMixerController;
import com.galbenia.audio.ui.LibraryNode;
import com.galbenia.ui.FxTestSupport;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javafx.scene.control.Label;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.TreeItem;

import org.galbenia.audio.data.WaveData;
import org.galbenia.collect.PackedCollection;
import org.galbenia.persist.assets.CombinedAssetInfoProvider;
import org.galbenia.studio.AudioScene;
import org.galbenia.studio.stream.AudioStreamManager;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LibraryControllerTest {
	@Rule public TemporaryFolder folder = new TemporaryFolder();

	private String previousLocal;
	private String previousShared;

	@BeforeClass
	public static void startFx() { FxTestSupport.startFx(); }

	@Before
	public void setUp() throws Exception {
		previousLocal = System.getProperty("AR_LOCAL_DESTINATION");
		previousShared = System.getProperty("AR_SHARED_DESTINATION");
		System.setProperty("AR_LOCAL_DESTINATION", folder.newFolder("local").getPath());
		System.setProperty("AR_SHARED_DESTINATION", folder.newFolder("shared").getPath());
	}

	@After
	public void tearDown() {
		if (previousLocal == null) System.clearProperty("AR_LOCAL_DESTINATION");
		else System.setProperty("AR_LOCAL_DESTINATION", previousLocal);
		if (previousShared == null) System.clearProperty("AR_SHARED_DESTINATION");
		else System.setProperty("AR_SHARED_DESTINATION", previousShared);
	}

	/** Loads a view as FXApp.loadPane does, and returns its controller. */
	private static <T> T load(String name) throws Exception {
		return FxTestSupport.load(name).getController();
	}

	private static void tone(File dir, String name, double hz) {
		PackedCollection data = new PackedCollection(1, 4000);
		for (int i = 0; i < 4000; i++) data.setMem(i, 0.5 * Math.sin(2 * Math.PI * hz * i / 8000.0));
		assertTrue(new WaveData(data, 8000).save(new File(dir, name)));
	}

	private static void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30_000;
		while (!FxTestSupport.onFx(condition)) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			Thread.sleep(50);
		}
	}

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
		tone(root, "kick.wav", 60);
		tone(root, "snare.wav", 200);
		File hats = new File(root, "hats");
		assertTrue(hats.mkdir());
		tone(hats, "hat.wav", 3000);

		AudioScene scene = new AudioScene<>(null, 120.0, 2, 0, 8000);
		AudioMixerController mixer = load("AudioMixerView");
		mixer.prepare(scene, new AudioStreamManager(0, 8000), "live", 9);
		ArrangementController arrange = load("ArrangementView");
		FxTestSupport.onFx(() -> {
			arrange.prepare(scene, mixer, 9, new CombinedAssetInfoProvider());
			return null;
		});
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
		await(() -> "3 of 3 included".equals(included.getText()));
		assertTrue(library.getLibrary().isPaused());
		await(() -> {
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
		await(() -> {
			library.updateProgressBar();
			return !library.getLibrary().isPaused() && !analysis.isVisible();
		});
		assertEquals(0, library.getLibrary().getLibrary().getPendingJobs());
	}
}
