/*
 * Tests of FileWaveDataProviderFilter over a folder of WAV files the test writes: selecting files
 * by name and by folder with each kind of test, the readable names of the choices, and renaming or
 * moving a path so that it passes.
 */
package org.galbenia.audio.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import org.galbenia.audio.data.FileWaveDataProviderFilter.FilterOn;
import org.galbenia.audio.data.FileWaveDataProviderFilter.FilterType;
import org.galbenia.collect.PackedCollection;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileWaveDataProviderFilterTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private FolderTree tree;

	@Before
	public void files() throws Exception {
		File root = folder.newFolder("library");
		for (String path : List.of("drums/Kick_01.wav", "drums/snare_01.wav", "drums/loops/kick_02.wav", "keys/piano.wav")) {
			File f = new File(root, path);
			f.getParentFile().mkdirs();
			new WaveData(new PackedCollection(1, 10), 8000).save(f);
		}
		tree = new FolderTree(root);
	}

	private List<String> names(FilterOn on, FilterType type, String text) {
		return new FileWaveDataProviderFilter(on, type, text).apply(tree)
				.map(p -> tree.getRelativePath(p.getResourcePath()))
				.toList();
	}

	@Test
	public void selectsByNameAndByFolder() {
		assertEquals(List.of("drums/loops/kick_02.wav"), names(FilterOn.NAME, FilterType.STARTS_WITH, "kick"));
		assertEquals(List.of("drums/Kick_01.wav", "drums/loops/kick_02.wav"),
				names(FilterOn.NAME, FilterType.CONTAINS_IGNORE_CASE, "KICK"));
		assertEquals(List.of("drums/Kick_01.wav", "drums/snare_01.wav"), names(FilterOn.NAME, FilterType.ENDS_WITH, "_01.wav"));
		assertEquals(List.of("keys/piano.wav"), names(FilterOn.NAME, FilterType.EQUALS_IGNORE_CASE, "PIANO.WAV"));

		// A folder filter reads the folder's path relative to the root.
		assertEquals(List.of("drums/Kick_01.wav", "drums/snare_01.wav"), names(FilterOn.PATH, FilterType.EQUALS, "drums"));
		// Depth first in name order: the loops folder comes between the two files.
		assertEquals(List.of("drums/Kick_01.wav", "drums/loops/kick_02.wav", "drums/snare_01.wav"),
				names(FilterOn.PATH, FilterType.STARTS_WITH, "drums"));
		assertEquals(List.of("drums/loops/kick_02.wav"), names(FilterOn.PATH, FilterType.ENDS_WITH, "loops"));
		assertEquals(List.of(), names(FilterOn.PATH, FilterType.CONTAINS, "Drums"));
	}

	@Test
	public void readableNamesRoundTrip() {
		for (FilterType t : FilterType.values()) assertEquals(t, FilterType.fromReadableName(t.readableName()));
		for (FilterOn o : FilterOn.values()) assertEquals(o, FilterOn.fromReadableName(o.readableName()));
		assertNull(FilterType.fromReadableName("Sounds like"));
	}

	@Test
	public void coercesAPathToPass() {
		Path kick = Path.of("imports", "kick.wav");
		assertEquals(Path.of("imports", "snare.wav"),
				new FileWaveDataProviderFilter(FilterOn.NAME, FilterType.EQUALS, "snare.wav").coerceToMatch(kick));
		assertEquals(Path.of("imports", "808 kick.wav"),
				new FileWaveDataProviderFilter(FilterOn.NAME, FilterType.STARTS_WITH, "808 ").coerceToMatch(kick));
		assertEquals(Path.of("imports", "kick_01.wav"),
				new FileWaveDataProviderFilter(FilterOn.NAME, FilterType.ENDS_WITH, "_01.wav").coerceToMatch(kick));
		assertEquals(Path.of("drums", "kick.wav"),
				new FileWaveDataProviderFilter(FilterOn.PATH, FilterType.EQUALS, "drums").coerceToMatch(kick));
		assertEquals(Path.of("imports", "loops", "kick.wav"),
				new FileWaveDataProviderFilter(FilterOn.PATH, FilterType.ENDS_WITH, "loops").coerceToMatch(kick));
		// A path that passes already is left alone.
		assertEquals(kick, new FileWaveDataProviderFilter(FilterOn.NAME, FilterType.CONTAINS, "ick").coerceToMatch(kick));
	}
}
