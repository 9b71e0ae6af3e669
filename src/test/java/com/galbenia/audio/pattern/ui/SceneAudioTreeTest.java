/*
 * Tests the project audio tree (SceneAudioController, included in the arrangement as
 * projectAudio) over a library the test writes: the arrangement is loaded, prepared and started,
 * and hears the data hub, as RingsJavaFX joins them. A sound selected in the library fills the
 * first row, a published sound the row after it; choosing a row selects its sound in the library,
 * so it fills the first row too, and choosing it again changes nothing; "Remove" clears a
 * published row through the hub, also one after empty slots; and the play-mode buttons set the hub's play mode.
 */
package com.galbenia.audio.pattern.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galbenia.arrange.ArrangementController;
import com.galbenia.audio.ui.AudioLibraryUI;
import com.galbenia.audio.ui.LibraryUiFixture;
import com.galbenia.ui.AppStatus;
import com.galbenia.ui.FxTestSupport;

import java.io.File;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.fxml.FXMLLoader;
import javafx.scene.control.TreeView;

import org.galbenia.music.notes.AudioProviderNode;
import org.galbenia.music.notes.NoteAudioNode;
import org.galbenia.persist.assets.CombinedAssetInfoProvider;
import org.galbenia.spatial.SoundData;
import org.galbenia.spatial.SoundDataHub;
import org.galbenia.spatial.SoundDataListener;
import org.galbenia.spatial.SpatialData;
import org.galbenia.spatial.SpatialDataHub;
import org.galbenia.spatial.series.SoundDataTimeseries;
import org.galbenia.studio.AudioScene;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SceneAudioTreeTest {
	@Rule public TemporaryFolder folder = new TemporaryFolder();

	@Rule public LibraryUiFixture fixture = new LibraryUiFixture(8000);

	@BeforeClass
	public static void startFx() { FxTestSupport.startFx(); }

	/** The file names of the rows of the tree; empty slots are not shown. */
	private static List<String> rows(TreeView<NoteAudioNode> tree) {
		return tree.getRoot().getChildren().stream()
				.map(i -> new File(((AudioProviderNode) i.getValue()).getName()).getName()).toList();
	}

	@Test
	public void selectedAndPublishedSoundsAreListed() throws Exception {
		File root = folder.newFolder("samples");
		File kick = LibraryUiFixture.tone(root, "kick.wav", 60, 8000, 4000);
		File snare = LibraryUiFixture.tone(root, "snare.wav", 200, 8000, 4000);
		FXMLLoader view = LibraryUiFixture.arrangement(new AudioScene<>(null, 120.0, 2, 0, 8000),
				new CombinedAssetInfoProvider());
		ArrangementController arrange = view.getController();
		LibraryController controller = arrange.getLibrary();
		controller.setLibraryRoot(root);
		FxTestSupport.await(() -> controller.getTreeView().getRoot() != null && !AppStatus.isBusy());
		AudioLibraryUI library = controller.getLibrary();
		FxTestSupport.onFx(() -> { arrange.start(9, () -> { }, mode -> { }); return null; });
		SceneAudioController audio = (SceneAudioController) view.getNamespace().get("projectAudioController");
		TreeView<NoteAudioNode> tree = audio.getAudioTree();
		SpatialDataHub.getCurrent().addSelectionListener(arrange);
		SpatialDataHub.getCurrent().addDataListener(arrange);
		try {
			assertTrue(FxTestSupport.onFx(() -> library.select(kick.getPath())).get(20, TimeUnit.SECONDS));
			FxTestSupport.await(() -> rows(tree).equals(List.of("kick.wav")));
			FxTestSupport.onFx(() -> {
				SpatialDataHub.getCurrent().publish(new SpatialData<>(0,
						new SoundDataTimeseries(new SoundData(snare.getPath()), null)));
				return null;
			});
			assertEquals(List.of("kick.wav", "snare.wav"), FxTestSupport.onFx(() -> rows(tree)));

			CompletableFuture<SoundData> heard = new CompletableFuture<>();
			SoundDataListener listener = SoundDataListener.onSelected(heard::complete);
			SoundDataHub.getCurrent().addListener(listener);
			try {
				FxTestSupport.onFx(() -> { tree.getSelectionModel().select(1); return null; });
				assertEquals(snare.getPath(), heard.get(20, TimeUnit.SECONDS).getFile());
			} finally {
				SoundDataHub.getCurrent().removeListener(listener);
			}

			// The chosen sound is now the library's selection, so it fills the first row too; choosing
			// it again changes nothing, and the row stays chosen for Remove.
			FxTestSupport.await(() -> rows(tree).equals(List.of("snare.wav", "snare.wav")));
			FxTestSupport.onFx(() -> {
				tree.getSelectionModel().select(1);
				assertEquals(1, tree.getSelectionModel().getSelectedIndex());
				tree.getContextMenu().getItems().get(0).fire();
				return null;
			});
			FxTestSupport.await(() -> rows(tree).equals(List.of("snare.wav")));

			// "Remove" on a row clears its own slot when slots before it are empty: slot 3 here.
			FxTestSupport.onFx(() -> {
				SpatialDataHub.getCurrent().publish(new SpatialData<>(2,
						new SoundDataTimeseries(new SoundData(kick.getPath()), null)));
				tree.getSelectionModel().select(1);
				return null;
			});
			FxTestSupport.await(() -> rows(tree).equals(List.of("kick.wav", "kick.wav")));
			FxTestSupport.onFx(() -> {
				tree.getSelectionModel().select(1);
				tree.getContextMenu().getItems().get(0).fire();
				return null;
			});
			FxTestSupport.await(() -> rows(tree).equals(List.of("kick.wav")));

			FxTestSupport.onFx(() -> { audio.getPlaybackAllChoice().fire(); return null; });
			assertEquals(SoundDataListener.PlayMode.ALL, SoundDataHub.getCurrent().getPlayMode());
			FxTestSupport.onFx(() -> { audio.getPlaybackSelectedChoice().fire(); return null; });
			assertEquals(SoundDataListener.PlayMode.SELECTED, SoundDataHub.getCurrent().getPlayMode());
			assertTrue(FxTestSupport.onFx(() -> audio.getPlaybackSelectedChoice().isSelected()));
		} finally {
			SpatialDataHub.getCurrent().removeSelectionListener(arrange);
			SpatialDataHub.getCurrent().removeDataListener(arrange);
		}
	}
}
