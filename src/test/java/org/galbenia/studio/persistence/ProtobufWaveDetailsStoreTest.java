/*
 * Tests of the protobuf details store: details with a frequency analysis, features, tags and a
 * rank are stored, the store is closed, and the reopened store gives them back; deletions last
 * across reopening; a record cut short at the end of the file is dropped on opening; and the
 * prototype index is kept beside the details.
 */
package org.galbenia.studio.persistence;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.galbenia.audio.data.TagModelVersion;
import org.galbenia.audio.data.WaveDetails;
import org.galbenia.audio.data.WaveFeatures;
import org.galbenia.audio.data.WaveTags;
import org.galbenia.audio.similarity.PrototypeIndexData;
import org.galbenia.collect.PackedCollection;
import org.galbenia.persist.index.ProtobufDiskStore;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProtobufWaveDetailsStoreTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static PackedCollection values(double... v) {
		PackedCollection c = new PackedCollection(v.length);
		c.setMem(0, v);
		return c;
	}

	private static WaveDetails details(String id) {
		WaveDetails d = new WaveDetails(id, 8000);
		d.setChannelCount(1);
		d.setFrameCount(800);
		d.setData(values(0.1, 0.2));
		d.setFreqSampleRate(20);
		d.setFreqChannelCount(1);
		d.setFreqFrameCount(2);
		d.setFreqBinCount(2);
		d.setFreqData(values(1, 2, 3, 4));
		d.putFeatures(new WaveFeatures("model", 8.0, 1, 2, 1, values(0.5, 0.25).reshape(1, 2)));
		d.putTags(new WaveTags(new TagModelVersion("tagger", "v1"), Map.of("kick", 0.9)));
		d.setRank(3.0);
		return d;
	}

	@Test
	public void storesAndReloadsDetails() {
		File dir = folder.getRoot();
		ProtobufWaveDetailsStore store = new ProtobufWaveDetailsStore(dir);
		store.put(details("a"));
		store.put(details("b"));
		store.close();

		store = new ProtobufWaveDetailsStore(dir);
		assertEquals(Set.of("a", "b"), store.allIdentifiers());
		WaveDetails a = store.get("a");
		assertEquals(8000, a.getSampleRate());
		assertEquals(800, a.getFrameCount());
		assertArrayEquals(new double[] { 3, 4 }, a.getFreqData(0).toArray(2, 2), 0);
		assertEquals(2, a.getFreqData(0).getShape().length(1));
		assertArrayEquals(new double[] { 0.5, 0.25 }, a.getFeatures("model").getFeatureData().toArray(), 0);
		assertEquals(Map.of("kick", 0.9), a.getTags(new TagModelVersion("tagger", "v1")).getTags());
		assertEquals(3.0, a.getRank(), 0);
		// The store keeps the analysis, not the audio.
		assertNull(a.getData());

		store.delete("b");
		store.close();
		store = new ProtobufWaveDetailsStore(dir);
		assertEquals(Set.of("a"), store.allIdentifiers());
		assertNull(store.get("b"));
		store.close();
	}

	@Test
	public void dropsARecordCutShort() throws Exception {
		File dir = folder.getRoot();
		ProtobufWaveDetailsStore store = new ProtobufWaveDetailsStore(dir);
		store.put(details("a"));
		store.flush();
		store.put(details("b"));
		store.close();

		// Cutting the last three bytes leaves the record of b incomplete.
		File data = new File(dir, ProtobufDiskStore.DATA_FILE);
		try (RandomAccessFile raf = new RandomAccessFile(data, "rw")) {
			raf.setLength(raf.length() - 3);
		}

		store = new ProtobufWaveDetailsStore(dir);
		assertEquals(Set.of("a"), store.allIdentifiers());
		assertEquals(800, store.get("a").getFrameCount());
		store.put(details("c"));
		store.close();

		assertFalse(new ProtobufWaveDetailsStore(dir).allIdentifiers().contains("b"));
	}

	@Test
	public void keepsThePrototypeIndex() {
		ProtobufWaveDetailsStore store = new ProtobufWaveDetailsStore(folder.getRoot());
		assertNull(store.getPrototypeIndex());

		PrototypeIndexData index = new PrototypeIndexData("model", 3, 1000L,
				List.of(new PrototypeIndexData.Community("a", 0.75, List.of("a", "b"))));
		store.setPrototypeIndex(index);
		assertEquals(index, store.getPrototypeIndex());
		store.close();
	}
}
