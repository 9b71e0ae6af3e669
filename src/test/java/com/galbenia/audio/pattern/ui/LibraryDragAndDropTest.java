/*
 * Tests the library's drag-and-drop jobs with the mouse in the main window, loaded and prepared as
 * RingsJavaFX does, over a library folder the test writes: a sound file dragged in from outside
 * and dropped on the library tree is copied into the library (a taken name gets the next free
 * number) and selected; dragging a library row out carries its file; dragging a temporary sound
 * out of the project audio tree offers, once, to keep it, and keeping it asks for a name, holds
 * the file against cleanup meanwhile, and copies it into the library, whose copy a later drag of
 * the same sound carries instead.
 */
package com.galbenia.audio.pattern.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galbenia.arrange.ArrangementController;
import com.galbenia.audio.ui.LibraryNode;
import com.galbenia.audio.ui.LibraryRegion;
import com.galbenia.audio.ui.LibraryUiFixture;
import com.galbenia.audio.ui.NoticeBanner;
import com.galbenia.ui.AppStatus;
import com.galbenia.ui.FxTestSupport;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DragEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.galbenia.music.notes.AudioProviderNode;
import org.galbenia.music.notes.NoteAudioNode;
import org.galbenia.persist.assets.CombinedAssetInfoProvider;
import org.galbenia.spatial.SoundData;
import org.galbenia.spatial.series.SoundDataTimeseries;
import org.galbenia.studio.AudioScene;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LibraryDragAndDropTest {
	// The arrangement view can be loaded once per JVM, so the window is shared by the tests.
	@ClassRule public static TemporaryFolder folder = new TemporaryFolder();

	@ClassRule public static LibraryUiFixture fixture = new LibraryUiFixture(8000);

	private static FXMLLoader view;
	private static LibraryController library;
	private static File root;
	private static Stage window;
	private static Stage outside;
	/** A node in a second window, standing for the desktop or another program. */
	private static Label other;
	/** What the last drag dropped on the other node carried. */
	private static CompletableFuture<List<File>> received;

	@BeforeClass
	public static void setUp() throws Exception {
		FxTestSupport.startFx();
		root = folder.newFolder("samples");
		LibraryUiFixture.tone(root, "kick.wav", 60, 8000, 4000);
		view = LibraryUiFixture.arrangement(new AudioScene<>(null, 120.0, 2, 0, 8000), new CombinedAssetInfoProvider());
		library = ((ArrangementController) view.getController()).getLibrary();
		window = LibraryUiFixture.show(((ArrangementController) view.getController()).getTop(), 1000, 800);
		other = FxTestSupport.onFx(() -> new Label("Desktop"));
		FxTestSupport.onFx(() -> {
			other.setMinSize(200, 200);
			other.setOnDragOver(e -> { e.acceptTransferModes(TransferMode.COPY); e.consume(); });
			other.setOnDragDropped(LibraryDragAndDropTest::received);
			return null;
		});
		outside = LibraryUiFixture.show(new StackPane(other), 200, 200);
		FxTestSupport.onFx(() -> { outside.setX(1050); return null; });

		library.setLibraryRoot(root);
		FxTestSupport.await(() -> rows().contains("kick.wav") && library.getLibrary().getLibrary().getPendingJobs() == 0);
	}

	@AfterClass
	public static void tearDown() throws Exception {
		FxTestSupport.onFx(() -> { window.close(); outside.close(); return null; });
	}

	private static void received(DragEvent e) {
		received.complete(e.getDragboard().getFiles());
		e.setDropCompleted(true);
		e.consume();
	}

	/** Drags from the node to the other window and returns the files the drop carried. */
	private static List<File> dragOut(Node from) throws Exception {
		received = new CompletableFuture<>();
		LibraryUiFixture.drag(from, null, other);
		return received.get(20, TimeUnit.SECONDS);
	}

	/** The names of the tree's top rows, read on the FX thread. */
	private static List<String> rows() {
		List<String> names = new ArrayList<>();
		if (library.getTreeView().getRoot() == null) return names;
		library.getTreeView().getRoot().getChildren().forEach(i -> names.add(LibraryNode.fileOf(i.getValue()).getName()));
		return names;
	}

	/** The shown cell of a tree whose item satisfies the test. */
	@SuppressWarnings("unchecked")
	private static <T> TreeCell<T> cell(TreeView<T> tree, java.util.function.Predicate<T> test) throws Exception {
		return FxTestSupport.onFx(() -> tree.lookupAll(".tree-cell").stream().map(c -> (TreeCell<T>) c)
				.filter(c -> c.getItem() != null && test.test(c.getItem())).findFirst().orElseThrow());
	}

	@Test
	public void droppedFilesAreCopiedIntoTheLibrary() throws Exception {
		File downloads = folder.newFolder("downloads");
		File snare = LibraryUiFixture.tone(downloads, "snare.wav", 200, 8000, 4000);
		File kick = LibraryUiFixture.tone(downloads, "kick.wav", 70, 8000, 4000);
		FxTestSupport.onFx(() -> {
			other.setOnDragDetected(e -> {
				ClipboardContent files = new ClipboardContent();
				files.putFiles(List.of(snare, kick));
				other.startDragAndDrop(TransferMode.COPY).setContent(files);
				e.consume();
			});
			return null;
		});

		LibraryUiFixture.drag(other, null, library.getTreeView());
		FxTestSupport.await(() -> rows().containsAll(List.of("kick.wav", "kick_0.wav", "snare.wav")));
		assertTrue(snare.exists());
		FxTestSupport.await(() -> new File(root, "snare.wav").equals(library.getSelectedFile()));
		assertTrue(library.getLibrary().isInLibrary(new File(root, "kick_0.wav")));
	}

	@Test
	public void aRowDraggedOutCarriesItsFile() throws Exception {
		TreeView<LibraryNode> tree = library.getTreeView();
		File kick = new File(root, "kick.wav");
		FxTestSupport.await(() -> !AppStatus.isBusy() && library.selectInTree(kick.getPath()));
		List<File> files = dragOut(cell(tree, n -> kick.equals(LibraryNode.fileOf(n))));
		assertEquals(List.of(kick.getCanonicalFile()), files);
		NoticeBanner notices = (NoticeBanner) view.getNamespace().get("noticeBanner");
		assertFalse(FxTestSupport.onFx(notices::isShowing));
	}

	@Test
	public void aTemporarySoundDraggedOutIsKeptIntoTheLibrary() throws Exception {
		File take = LibraryUiFixture.tone(library.getLibrary().getGeneratedOutput(), "take.wav", 300, 8000, 4000);
		// The project audio tree, started and given the selection as the arrangement does, and
		// shown with the library region's now-playing toggle.
		SceneAudioController audio = (SceneAudioController) view.getNamespace().get("projectAudioController");
		LibraryRegion region = (LibraryRegion) view.getNamespace().get("libraryRegionController");
		FxTestSupport.onFx(() -> {
			audio.start(new AudioScene<>(null, 120.0, 2, 0, 8000), library::getLibrary, 9);
			audio.selected(new SoundDataTimeseries(new SoundData(take.getPath()), null));
			region.getNowPlayingToggle().fire();
			return null;
		});
		try {
			keep(audio, take);
		} finally {
			FxTestSupport.onFx(() -> { region.getNowPlayingToggle().fire(); return null; });
		}
	}

	private void keep(SceneAudioController audio, File take) throws Exception {
		TreeCell<NoteAudioNode> row = cell(audio.getAudioTree(), n -> n instanceof AudioProviderNode);
		assertEquals(List.of(take.getCanonicalFile()), dragOut(row));

		NoticeBanner notices = (NoticeBanner) view.getNamespace().get("noticeBanner");
		FxTestSupport.await(notices::isShowing);
		assertEquals("\"take\" is a temporary sound", FxTestSupport.onFx(notices::getTitle));
		FxTestSupport.onFx(() -> {
			Button keep = (Button) notices.lookup(".button-primary");
			assertEquals("Add to Library", keep.getText());
			keep.fire();
			return null;
		});

		// While the name is asked for, the sound is held, so cleanup leaves it.
		FxTestSupport.await(() -> dialog() != null);
		FxTestSupport.onFx(() -> { library.getLibrary().cleanup(); return null; });
		assertTrue(take.exists());
		FxTestSupport.onFx(() -> {
			TextField name = (TextField) dialog().getScene().getRoot().lookup(".text-field");
			assertEquals("take", name.getText());
			name.setText("Kept");
			dialog().getScene().getRoot().lookupAll(".button").stream().map(Button.class::cast)
					.filter(b -> "OK".equals(b.getText())).findFirst().orElseThrow().fire();
			return null;
		});
		File kept = new File(root, "Kept.wav");
		// The hold ends after the import, so cleanup takes the temporary file from then on.
		FxTestSupport.await(() -> { library.getLibrary().cleanup(); return kept.isFile() && !take.exists() && !AppStatus.isBusy(); });

		// The sound is in the library now: a drag of it carries the library's copy, and the offer
		// is not made again.
		FxTestSupport.onFx(() -> { notices.dismiss(); return null; });
		File again = LibraryUiFixture.tone(folder.getRoot(), "take.wav", 300, 8000, 4000);
		FxTestSupport.onFx(() -> {
			audio.selected(new SoundDataTimeseries(new SoundData(again.getPath()), null));
			return null;
		});
		assertEquals(List.of(kept.getCanonicalFile()), dragOut(cell(audio.getAudioTree(), n -> n instanceof AudioProviderNode)));
		assertFalse(FxTestSupport.onFx(notices::isShowing));
	}

	/** The open "Save sample" window, or null. */
	private static Stage dialog() {
		return Window.getWindows().stream().filter(w -> w instanceof Stage s && "Save sample".equals(s.getTitle()))
				.map(Stage.class::cast).findFirst().orElse(null);
	}
}
