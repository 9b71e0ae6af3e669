/*
 * Tests of the explore columns and the prototypes grid over a library the test writes (sines at
 * 8000 Hz, compared by their mean spectrum in 125 Hz bands). The explore view (Similarity.fxml) is
 * loaded with SimilarityController: asking for the sounds like the 440 Hz sine lists the 450 Hz
 * sine first and the 3000 Hz one last, and choosing a sound selects it in the library and lists
 * the sounds like it that are not yet on the path. PrototypesController fills its grid with one
 * cell per community, the larger first, and a click on a cell reveals the prototype in the tree.
 *
 * The library controller's own set-up needs the whole arrangement (scene settings, combine); the
 * test gives both controllers a LibraryController whose library is the one it made.
 */
package com.galbenia.audio.pattern.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galbenia.audio.ui.AudioLibraryUI;
import com.galbenia.audio.ui.LibraryUiFixture;
import com.galbenia.ui.FxTestSupport;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.fxml.FXMLLoader;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.StackPane;

import org.galbenia.audio.data.WaveDetailsNode;
import org.galbenia.spatial.SoundData;
import org.galbenia.spatial.SoundDataHub;
import org.galbenia.spatial.SoundDataListener;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExploreAndPrototypesTest {
	@Rule public TemporaryFolder folder = new TemporaryFolder();

	@Rule public LibraryUiFixture fixture = new LibraryUiFixture(8000);

	private AudioLibraryUI ui;
	private final List<String> revealed = new ArrayList<>();

	/** The library controller as the two panels see it: its library, and its tree's reveal. */
	private final LibraryController library = new LibraryController() {
		@Override
		public AudioLibraryUI getLibrary() { return ui; }

		@Override
		public boolean selectInTree(String resourcePath) {
			revealed.add(resourcePath);
			return true;
		}
	};

	@BeforeClass
	public static void startFx() { FxTestSupport.startFx(); }

	@Before
	public void setUp() {
		ui = fixture.library();
	}

	private static File sine(File dir, String name, double hz) {
		return LibraryUiFixture.tone(dir, name, hz, 8000, 4000);
	}

	private static List<String> names(javafx.scene.control.ListView<WaveDetailsNode> list) {
		return list.getItems().stream().map(n -> new File(n.getResourcePath()).getName()).toList();
	}

	@Test
	public void exploreColumnsListSimilarSounds() throws Exception {
		File root = folder.newFolder("samples");
		File a440 = sine(root, "a440.wav", 440);
		File a450 = sine(root, "a450.wav", 450);
		sine(root, "high.wav", 3000);
		ui.setRoot(root);
		ui.getLibrary().refresh().get(30, TimeUnit.SECONDS);

		SimilarityController explore = FxTestSupport.onFx(() -> {
			FXMLLoader loader = new FXMLLoader(SimilarityController.class.getResource("Similarity.fxml"));
			loader.load();
			return loader.getController();
		});
		explore.setLibrary(library);
		HierarchicalMultiList<WaveDetailsNode> columns = explore.getSimilarNoteList();

		explore.updateSimilar(a440.getPath());
		FxTestSupport.await(() -> columns.getItemCount(0) > 0);
		var first = (javafx.scene.control.ListView<WaveDetailsNode>) explore.getFirstColumnPane().getChildren().get(0);
		assertEquals(List.of("a450.wav", "high.wav"), FxTestSupport.onFx(() -> names(first)));

		// Choosing the 450 Hz sound selects it in the library; the next column leaves out the
		// sounds already on the path.
		CompletableFuture<SoundData> heard = new CompletableFuture<>();
		SoundDataListener listener = SoundDataListener.onSelected(heard::complete);
		SoundDataHub.getCurrent().addListener(listener);
		try {
			FxTestSupport.onFx(() -> { columns.selectByIndex(0, 0); return null; });
			assertEquals(a450.getPath(), heard.get(20, TimeUnit.SECONDS).getFile());
			var second = (javafx.scene.control.ListView<WaveDetailsNode>)
					((StackPane) explore.getColumnBox().getChildren().get(1)).getChildren().get(0);
			FxTestSupport.await(() -> !second.getItems().isEmpty());
			assertEquals(List.of("high.wav"), FxTestSupport.onFx(() -> names(second)));
		} finally {
			SoundDataHub.getCurrent().removeListener(listener);
		}
	}

	@Test
	public void prototypesGridShowsOneCellPerCommunity() throws Exception {
		File root = folder.newFolder("samples");
		sine(root, "low1.wav", 440);
		sine(root, "low2.wav", 450);
		sine(root, "low3.wav", 460);
		File high1 = sine(root, "high1.wav", 3020);
		sine(root, "high2.wav", 3050);
		ui.setRoot(root);
		ui.getLibrary().refresh().get(30, TimeUnit.SECONDS);

		GridPane grid = FxTestSupport.onFx(GridPane::new);
		Label status = FxTestSupport.onFx(Label::new);
		PrototypesController prototypes = new PrototypesController(grid, new ProgressIndicator(), status, library);
		FxTestSupport.onFx(() -> { prototypes.loadPrototypesIfNeeded(); return null; });
		FxTestSupport.await(() -> grid.getChildren().size() == 2 && !status.isVisible());

		List<String> labels = FxTestSupport.onFx(() -> grid.getChildren().stream()
				.map(cell -> ((Label) ((StackPane) cell).getChildren().get(1)).getText()).toList());
		assertTrue(labels.get(0), labels.get(0).matches("low[123]\\.wav\n\\(3 samples\\)"));
		assertTrue(labels.get(1), labels.get(1).matches("high[12]\\.wav\n\\(2 samples\\)"));
		assertEquals(Integer.valueOf(1), FxTestSupport.onFx(() -> GridPane.getColumnIndex(grid.getChildren().get(1))));

		// A click on the second cell reveals its prototype, one of the two high sines.
		FxTestSupport.onFx(() -> {
			grid.getChildren().get(1).fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0,
					MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, false, false, false, null));
			return null;
		});
		assertEquals(1, revealed.size());
		assertEquals(high1.getParent(), new File(revealed.get(0)).getParent());
		assertTrue(revealed.get(0), revealed.get(0).contains("high"));
	}
}
