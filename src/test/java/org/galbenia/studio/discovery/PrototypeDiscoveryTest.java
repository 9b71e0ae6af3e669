/*
 * Tests of prototype discovery over a library the test fills with five sines (three near 450 Hz,
 * two near 3000 Hz, at 8000 Hz, compared by their mean spectrum in 125 Hz bands): two communities,
 * the larger first, each with its prototype among its members; the count limit keeps the largest;
 * an empty library is an error.
 */
package org.galbenia.studio.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.galbenia.audio.AudioLibrary;
import org.galbenia.audio.data.FolderTree;
import org.galbenia.audio.data.WaveData;
import org.galbenia.audio.similarity.PrototypeIndexData;
import org.galbenia.collect.PackedCollection;
import org.galbenia.studio.discovery.PrototypeDiscovery.PrototypeResult;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Tests of {@link PrototypeDiscovery}.
 */
public class PrototypeDiscoveryTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static void add(AudioLibrary library, String id, double hz) {
		double[] x = new double[4000];
		for (int i = 0; i < x.length; i++) x[i] = 0.5 * Math.sin(2 * Math.PI * hz * i / 8000.0);
		PackedCollection data = new PackedCollection(1, x.length);
		data.setMem(0, x);
		library.include(library.getWaveDetailsFactory().forAudio(id, new WaveData(data, 8000), null));
	}

	@Test
	public void groupsSimilarSounds() throws Exception {
		AudioLibrary library = new AudioLibrary(new FolderTree(folder.newFolder("samples")), 8000, null);
		try {
			add(library, "low1", 440);
			add(library, "low2", 450);
			add(library, "low3", 460);
			add(library, "high1", 3020);
			add(library, "high2", 3050);

			List<PrototypeResult> results = PrototypeDiscovery.discoverPrototypes(library, 12, null);
			assertEquals(2, results.size());
			assertEquals(Set.of("low1", "low2", "low3"), new HashSet<>(results.get(0).memberIdentifiers()));
			assertEquals(Set.of("high1", "high2"), new HashSet<>(results.get(1).memberIdentifiers()));
			for (PrototypeResult r : results) {
				assertEquals(r.identifier(), r.memberIdentifiers().get(0));
				assertEquals(r.memberIdentifiers().size(), r.communitySize());
				assertTrue(r.centrality() > 0.9);
			}

			PrototypeIndexData index = PrototypeDiscovery.buildIndex(results, "m", 5);
			assertEquals(results.get(1).identifier(), index.communities().get(1).prototypeIdentifier());
			assertEquals(5, index.librarySize());

			// With room for one, only the larger community is kept.
			assertEquals(List.of(results.get(0)), PrototypeDiscovery.discoverPrototypes(library, 1, null));
		} finally {
			library.stop(5);
		}
	}

	@Test
	public void anEmptyLibraryIsAnError() throws Exception {
		AudioLibrary library = new AudioLibrary(new FolderTree(folder.newFolder("empty")), 8000, null);
		try {
			PrototypeDiscovery.discoverPrototypes(library, 12, null);
			fail("Discovery over no sounds succeeded");
		} catch (PrototypeDiscovery.PrototypeDiscoveryException expected) {
		} finally {
			library.stop(5);
		}
	}
}
