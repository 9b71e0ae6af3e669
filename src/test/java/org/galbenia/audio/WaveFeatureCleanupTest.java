/*
 * Tests of cleaning up a library: features of a model other than the current one, and tags of a
 * tag version other than the current one, are counted, measured and removed, and the removal
 * reaches the store.
 */
package org.galbenia.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Map;
import java.util.Set;

import org.galbenia.audio.data.FolderTree;
import org.galbenia.audio.data.TagModelVersion;
import org.galbenia.audio.data.WaveDetails;
import org.galbenia.audio.data.WaveFeatures;
import org.galbenia.audio.data.WaveTags;
import org.galbenia.collect.PackedCollection;
import org.galbenia.studio.persistence.ProtobufWaveDetailsStore;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WaveFeatureCleanupTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static final TagModelVersion V1 = new TagModelVersion("tagger", "v1");
	private static final TagModelVersion V2 = new TagModelVersion("tagger", "v2");

	private static WaveFeatures features(String model) {
		// Four frames of two bins: eight values of eight bytes.
		return new WaveFeatures(model, 8.0, 1, 2, 4, new PackedCollection(4, 2));
	}

	@Test
	public void removesStaleFeaturesAndTags() throws Exception {
		File storeDir = folder.newFolder("store");
		ProtobufWaveDetailsStore store = new ProtobufWaveDetailsStore(storeDir);
		AudioLibrary library = new AudioLibrary(new FolderTree(folder.newFolder("samples")), 8000, store);

		try {
			WaveDetails stale = new WaveDetails("stale", 8000);
			stale.putFeatures(features("old"));
			stale.putFeatures(features("new"));
			stale.putTags(new WaveTags(V1, Map.of("kick", 0.5)));
			stale.putTags(new WaveTags(V2, Map.of("kick", 0.7)));

			WaveDetails current = new WaveDetails("current", 8000);
			current.putFeatures(features("new"));
			current.putTags(new WaveTags(V2, Map.of("snare", 0.4)));

			library.include(stale);
			library.include(current);

			WaveFeatureCleanup features = WaveFeatureCleanup.report(library, "new");
			assertEquals(1, features.itemCount());
			assertEquals(64, features.totalBytes());
			assertTrue(features.isPresent());
			assertEquals(1, features.remove());
			assertNull(stale.getFeatures("old"));
			assertNotNull(stale.getFeatures("new"));

			WaveFeatureCleanup tags = WaveFeatureCleanup.report(library, V2);
			assertEquals(1, tags.staleTagSetCount());
			assertEquals(0, tags.totalBytes());
			// A tag report is present for its tag sets although it frees no measured bytes.
			assertTrue(tags.isPresent());
			assertEquals(1, tags.remove());
			assertNull(stale.getTags(V1));

			assertFalse(WaveFeatureCleanup.report(library, "new").isPresent());
			assertFalse(WaveFeatureCleanup.report(library, V2).isPresent());
		} finally {
			library.stop(5);
			store.close();
		}

		// The removals were stored.
		ProtobufWaveDetailsStore reopened = new ProtobufWaveDetailsStore(storeDir);
		WaveDetails stored = reopened.get("stale");
		assertEquals(Set.of("new"), stored.getFeatures().keySet());
		assertEquals(Set.of(V2), stored.getAllTags().keySet());
		reopened.close();
	}
}
