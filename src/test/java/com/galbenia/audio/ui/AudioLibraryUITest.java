/*
 * Tests of the library as its screens use it: AudioLibraryUI.setRoot builds the tree of a folder
 * (LibraryTreeItem), a hand-off copy for a drag holds the dragged file's sound, and cleanup removes
 * unused generated files.
 */
package com.galbenia.audio.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galbenia.ui.FxTestSupport;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.FlowPane;
import java.util.stream.Collectors;

import org.galbenia.spatial.SoundData;
import org.galbenia.spatial.SoundDataHub;
import org.galbenia.spatial.SoundDataListener;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each test gets a fresh temporary folder and library fixture, because JUnit builds a new instance
 * of this class for every test method.
 */
public class AudioLibraryUITest {
	@Rule public TemporaryFolder folder = new TemporaryFolder();

	@Rule public LibraryUiFixture fixture = new LibraryUiFixture(44100);

	private AudioLibraryUI library;

	@BeforeClass
	public static void startFx() { FxTestSupport.startFx(); }

	@Before
	public void setUp() {
		// The library under test comes from the fixture, so every test starts from a library with
		// no root of its own.
		library = fixture.library();
	}

	/** A short mono tone written as a WAV file. */
	static File tone(File dir, String name, double hz) {
		// Every tone has the fixture's rate and the same frame count, so two tones differ only in
		// pitch, name and folder.
		return LibraryUiFixture.tone(dir, name, hz, 44100, 4410);
	}

	@Test
	public void treeListsTheWavFilesOfTheFolder() throws Exception {
		File root = folder.newFolder("samples");
		tone(root, "kick.wav", 60);
		tone(root, "snare.wav", 200);
		File sub = new File(root, "hats");
		assertTrue(sub.mkdir());
		tone(sub, "hat.wav", 4000);
		// The text file is there to show that only WAV files enter the tree; the sound in the
		// nested folder shows that sounds at any depth do.
		assertTrue(new File(root, "notes.txt").createNewFile());

		library.setRoot(root);

		// Names are sorted before the comparison, so the order in which the tree is walked does
		// not matter.
		List<String> names = library.getRoot().sounds()
				.map(item -> new File(item.getCanonicalPath()).getName())
				.sorted().collect(Collectors.toList());
		assertEquals(List.of("hat.wav", "kick.wav", "snare.wav"), names);
		// Both sides are canonical paths, so two spellings of one folder still compare equal.
		assertEquals(root.getCanonicalPath(), library.getRootPath().toFile().getCanonicalPath());
	}

	/** The names of the sound files the tree view shows (the filtered children, at any depth). */
	private List<String> soundNames() {
		List<String> names = new ArrayList<>();
		shown(library.getRoot(), names);
		Collections.sort(names);
		return names;
	}

	private static void shown(LibraryTreeItem item, List<String> names) {
		// Only leaves are collected; folders are walked recursively, so the list holds every sound
		// the filter lets through at any depth.
		for (Object child : item.getChildren()) {
			LibraryTreeItem c = (LibraryTreeItem) child;
			if (c.isLeaf()) names.add(new File(c.getCanonicalPath()).getName());
			else shown(c, names);
		}
	}

	@Test
	public void searchAndTagFiltersNarrowTheTree() throws Exception {
		File root = folder.newFolder("samples");
		File kick = tone(root, "kick.wav", 60);
		File kick2 = tone(root, "kick-soft.wav", 70);
		tone(root, "snare.wav", 200);

		// The tag filter as LibraryRegion builds it, with the sounds that carry each tag.
		FlowPane pane = FxTestSupport.onFx(FlowPane::new);
		// The tag filter is built on the FX thread because it puts controls into the pane; each
		// tag maps to the canonical paths of the sounds that carry it.
		LibraryTagFilter tagFilter = FxTestSupport.onFx(() -> {
			LibraryTagFilter t = new LibraryTagFilter(pane, new Label(), new Button());
			t.setMatches(Map.of("low", Set.of(kick.getCanonicalPath()),
					"drum", Set.of(kick.getCanonicalPath(), kick2.getCanonicalPath())));
			return t;
		});
		// A one-element array lets the filter lambda read a search text that the test changes
		// later.
		String[] search = { "kick" };
		// The same test LibraryController gives the library: search text, then tags.
		library.setFilter(path -> new File(path).getName().contains(search[0]) && tagFilter.test(path));
		library.setRoot(root);
		// No tag is chosen yet, so only the search text narrows the tree: both files with "kick"
		// in their names pass.
		assertEquals(List.of("kick-soft.wav", "kick.wav"), soundNames());

		FxTestSupport.onFx(() -> {
			pane.getChildren().stream().map(ToggleButton.class::cast)
					.filter(b -> b.getText().startsWith("low")).findFirst().orElseThrow().fire();
			return null;
		});
		assertTrue(tagFilter.isActive());
		// The tree keeps its children until reset, so the new filter state shows only after reset
		// is called.
		library.getRoot().reset();
		assertEquals(List.of("kick.wav"), soundNames());

		search[0] = "snare";
		// snare.wav matches the new search text but not the active "low" tag, so nothing remains.
		library.getRoot().reset();
		assertEquals(List.of(), soundNames());
	}

	@Test
	public void selectingASamplePublishesItsSoundOnTheHub() throws Exception {
		File root = folder.newFolder("samples");
		File kick = tone(root, "kick.wav", 60);
		library.setRoot(root);

		CompletableFuture<SoundData> heard = new CompletableFuture<>();
		SoundDataListener listener = SoundDataListener.onSelected(heard::complete);
		SoundDataHub.getCurrent().addListener(listener);
		try {
			// select runs on the FX thread and yields a future that tells whether the sound was
			// published; it is awaited for up to 20 seconds.
			Boolean published = FxTestSupport.onFx(() -> library.select(kick.getPath()))
					.get(20, TimeUnit.SECONDS);
			assertTrue(published);
			assertEquals(kick.getPath(), heard.get(20, TimeUnit.SECONDS).getFile());
		} finally {
			// The hub is shared, so the listener is removed even when an assertion fails, and
			// later tests do not complete this future.
			SoundDataHub.getCurrent().removeListener(listener);
		}
	}

	@Test
	public void handOffCarriesTheDraggedFilesOwnSound() throws Exception {
		// Two sounds of one name and length from different folders share one hand-off slot.
		library.handOff(tone(folder.newFolder("a"), "render.wav", 60));
		File second = tone(folder.newFolder("b"), "render.wav", 200);
		// The second file must bring its own bytes into the shared slot rather than reuse the
		// first file's copy.
		File copy = library.handOff(second);
		assertArrayEquals(Files.readAllBytes(second.toPath()), Files.readAllBytes(copy.toPath()));
	}

	@Test
	public void cleanupDeletesOnlyUnusedGeneratedFiles() throws Exception {
		File root = folder.newFolder("samples");
		library.setRoot(root);
		File generated = library.getGeneratedOutput();
		File unused = tone(generated, "unused.wav", 300);
		File kept = tone(generated, "kept.wav", 400);
		// retain hands back a release action; until that action runs, cleanup leaves the kept file
		// in place.
		Runnable release = library.retain(kept);

		library.cleanup();
		assertFalse(unused.exists());
		assertTrue(kept.exists());

		release.run();
		// After the release, the same cleanup also deletes the file that was kept before.
		library.cleanup();
		assertFalse(kept.exists());
	}
}
