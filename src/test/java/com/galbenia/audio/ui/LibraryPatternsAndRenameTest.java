/*
 * Tests of two library jobs as AudioLibraryUI joins them: a pattern saved into the library is
 * listed at the tree's root and opens with its notes where they were placed (a taken name gets the
 * next free number); renaming a sample (SampleRenameOperation, as LibraryController's rename runs
 * it) moves the file, and the tree lists it under its new name; a taken or path-bearing name is
 * refused.
 */
package com.galbenia.audio.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galbenia.ui.FxTestSupport;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.galbenia.music.pattern.PatternElement;
import org.galbenia.music.notes.PatternNote;
import org.galbenia.music.notes.PatternNoteAudioChoice;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LibraryPatternsAndRenameTest {
	@Rule public TemporaryFolder folder = new TemporaryFolder();

	@Rule public LibraryUiFixture fixture = new LibraryUiFixture(44100);

	private AudioLibraryUI library;

	@BeforeClass
	public static void startFx() { FxTestSupport.startFx(); }

	@Before
	public void setUp() {
		library = fixture.library();
	}

	private static PatternElement note(double position) {
		return new PatternElement(new PatternNote(List.of(new PatternNoteAudioChoice(0.0))), null, position);
	}

	/** What the tree shows at its root: pattern names, and file names at any depth. */
	private List<String> shown() {
		library.getRoot().reset();
		List<String> names = new ArrayList<>();
		collect(library.getRoot(), names);
		Collections.sort(names);
		return names;
	}

	private static void collect(LibraryTreeItem item, List<String> names) {
		for (Object child : item.getChildren()) {
			LibraryTreeItem c = (LibraryTreeItem) child;
			if (c.getValue() instanceof LibraryNode.PatternNode p) names.add("pattern:" + p.identifier());
			else if (c.isLeaf()) names.add(new File(c.getCanonicalPath()).getName());
			else collect(c, names);
		}
	}

	@Test
	public void savedPatternsAreListedAndOpen() throws Exception {
		File root = folder.newFolder("samples");
		AudioLibraryUITest.tone(root, "kick.wav", 60);
		library.setRoot(root);

		assertEquals("Groove", library.saveUnderAvailableName("Groove ", List.of(note(0.0), note(1.5))));
		assertEquals("Groove 2", library.saveUnderAvailableName("Groove", List.of(note(3.0))));
		assertEquals(List.of("kick.wav", "pattern:Groove", "pattern:Groove 2"), shown());

		List<PatternElement> opened = library.loadPattern("Groove");
		assertEquals(2, opened.size());
		assertEquals(0.0, opened.get(0).getPosition(), 0.0);
		assertEquals(1.5, opened.get(1).getPosition(), 0.0);
		assertEquals(null, library.loadPattern("Missing"));

		// A second library over the same root reads the saved patterns back.
		library.dispose();
		library = new AudioLibraryUI(44100);
		library.setFilter(path -> true);
		library.setRoot(root);
		assertEquals(3.0, library.loadPattern("Groove 2").get(0).getPosition(), 0.0);
	}

	@Test
	public void renameMovesTheSampleInTheTree() throws Exception {
		File root = folder.newFolder("samples");
		File kick = AudioLibraryUITest.tone(root, "kick.wav", 60);
		AudioLibraryUITest.tone(root, "snare.wav", 200);
		library.setRoot(root);

		SampleRenameOperation.Result result = new SampleRenameOperation(kick).rename(" Big Kick ");
		assertTrue(result.isSuccess());
		assertEquals(new File(root, "Big Kick.wav"), result.renamedFile());
		assertFalse(kick.exists());
		assertEquals(List.of("Big Kick.wav", "snare.wav"), shown());

		File renamed = result.renamedFile();
		assertEquals(SampleRenameOperation.Status.COLLISION,
				new SampleRenameOperation(renamed).rename("snare").status());
		assertEquals(SampleRenameOperation.Status.INVALID_NAME,
				new SampleRenameOperation(renamed).rename("../up").status());
		assertEquals(SampleRenameOperation.Status.UNCHANGED,
				new SampleRenameOperation(renamed).rename("Big Kick.wav").status());
		assertEquals(SampleRenameOperation.Status.EMPTY_NAME,
				new SampleRenameOperation(renamed).rename("  ").status());
		assertEquals(SampleRenameOperation.Status.SOURCE_NOT_FOUND,
				new SampleRenameOperation(kick).rename("again").status());
		assertTrue(renamed.exists());
	}
}
