/*
 * Tests of the library destinations: a library saved the legacy way is migrated into the details
 * store once, and the migrated files can then be cleaned up; recorded audio written to a line
 * becomes samples of a recording group, split at silence and at the group's frame limit, and can
 * be listed and joined back into audio.
 */
package org.galbenia.studio.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.galbenia.audio.AudioLibrary;
import org.galbenia.audio.data.FolderTree;
import org.galbenia.audio.data.WaveData;
import org.galbenia.audio.data.WaveDetails;
import org.galbenia.collect.PackedCollection;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LibraryDestinationTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void migratesALegacyLibraryOnce() throws Exception {
		LibraryDestination legacy = new LibraryDestination(folder.newFolder("library"), "library", false);
		AudioLibrary old = new AudioLibrary(new FolderTree(folder.newFolder("samples")), 8000, null);
		for (String id : List.of("a", "b", "c")) {
			WaveDetails d = new WaveDetails(id, 8000);
			d.setFrameCount(100);
			old.include(d);
		}
		legacy.save(old);
		old.stop(5);
		assertTrue(LegacyLibraryMigrator.hasLegacyData(legacy));

		ProtobufWaveDetailsStore store = new ProtobufWaveDetailsStore(folder.newFolder("store"));
		store.put(new WaveDetails("a", 44100));
		LegacyLibraryMigrator.Result result =
				new LegacyLibraryMigrator(null, legacy, store, 2).migrateAsync().get(30, TimeUnit.SECONDS);

		// a was in the store already and keeps its own details.
		assertEquals(2, result.migratedCount());
		assertEquals(44100, store.get("a").getSampleRate());
		assertEquals(100, store.get("c").getFrameCount());
		assertFalse(LegacyLibraryMigrator.hasLegacyData(legacy));

		long bytes = result.totalBytes();
		assertTrue(result.isPresent());
		assertEquals(legacy.getLibraryFiles().stream().mapToLong(File::length).sum(), bytes);
		assertEquals(1, result.remove());
		assertTrue(legacy.getLibraryFiles().isEmpty());
		store.close();
	}

	/** A buffer of stereo frames all of the given value. */
	private static PackedCollection frames(int n, double value) {
		PackedCollection c = new PackedCollection(2, n);
		c.fill(value);
		return c;
	}

	@Test
	public void recordsSamplesInGroups() throws Exception {
		LibraryDestination recordings = new LibraryDestination(folder.newFolder("recordings"), "recordings", true);
		AudioLibraryDataWriter writer = new AudioLibraryDataWriter(recordings);
		List<String> groups = new ArrayList<>();
		writer.setGroupFrameLimit(300);
		writer.setGroupKeyProvider(() -> { String k = "group" + groups.size(); groups.add(k); return k; });

		boolean[] silent = { false };
		WaveDetailsOutputLine line = new WaveDetailsOutputLine(writer);
		line.setSilenceDetector(() -> silent[0]);

		line.write(frames(100, 0.5));
		line.setActive(true);
		// 200 frames, then silence ends the first sample; 150 more frames make a second sample,
		// which would pass the 300-frame limit of the first group and so starts another.
		line.write(frames(200, 0.5));
		silent[0] = true;
		line.write(frames(50, 0.0));
		silent[0] = false;
		line.write(frames(150, 0.25));
		line.setActive(false);

		assertEquals(List.of("group0", "group1"), groups);
		Map<String, List<String>> listed = AudioLibraryPersistence.listRecordingsGrouped(recordings, false);
		assertEquals(2, listed.size());
		assertEquals(1, listed.get("group0").size());

		WaveData first = AudioLibraryPersistence.toWaveData(
				AudioLibraryPersistence.loadRecording("group0", recordings, true));
		assertEquals(200, first.getFrameCount());
		assertEquals(0.5, first.getChannelData(1).toDouble(199), 0);

		String sample = listed.get("group1").get(0);
		WaveData second = AudioLibraryPersistence.toWaveData(
				AudioLibraryPersistence.loadRecording(sample, recordings, false));
		assertEquals(150, second.getFrameCount());
		assertEquals(0.25, second.getChannelData(0).toDouble(0), 0);
	}
}
