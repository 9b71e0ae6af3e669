/*
 * Tests of how a sound becomes something playable: audio held in memory is written to the
 * library's temporary folder and referred to by file, a file sound gives a file provider, a
 * memory sound a provider under its key, and a sound with neither gives none.
 */
package org.galbenia.spatial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.galbenia.audio.data.DynamicWaveDataProvider;
import org.galbenia.audio.data.FileWaveDataProvider;
import org.galbenia.audio.data.WaveData;
import org.galbenia.audio.data.WaveDataProvider;
import org.galbenia.collect.PackedCollection;
import org.galbenia.studio.persistence.LibraryDestination;
import org.junit.Test;

public class SoundDataTest {

	@Test
	public void memoryAudioIsWrittenAndProvidersFollowTheSource() throws Exception {
		File dir = Files.createTempDirectory("sounddata").toFile();
		LibraryDestination destination = new LibraryDestination(dir, "library", false);
		WaveData wave = new WaveData(new PackedCollection(1, 100), 1000);

		SoundData written = SoundData.create(destination, "group/slice:10", wave);
		File file = new File(written.getFile());
		assertTrue(file.isFile());
		assertEquals(new File(dir, "tmp"), file.getParentFile());
		assertTrue(written.toProvider() instanceof FileWaveDataProvider);
		assertEquals(100, written.toProvider().getCount());

		WaveDataProvider memory = new SoundData("k1", wave).toProvider();
		assertTrue(memory instanceof DynamicWaveDataProvider);
		assertEquals("k1", memory.getKey());
		assertNull(new SoundData((String) null).toProvider());
	}
}
