/*
 * Tests saving patterns: a pattern goes into Audio.PatternData, through its bytes and back to equal
 * elements, and a layer group is stored in a ProtobufLayerGroupStore and read back after reopening.
 */
package org.galbenia.studio.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;

import org.galbenia.audio.api.Audio;
import org.galbenia.music.pattern.PatternElement;
import org.galbenia.music.pattern.PatternTextTest;
import org.junit.Test;

/**
 * Tests {@link PatternElementPersistence} and {@link ProtobufLayerGroupStore}.
 */
public class PatternElementPersistenceTest {
	@Test
	public void patternSurvivesPatternData() throws Exception {
		List<PatternElement> pattern = PatternTextTest.pattern();
		Audio.PatternData data = PatternElementPersistence.toPatternData(pattern);
		assertEquals(2, data.getElementsCount());
		assertEquals(Audio.PatternElementData.ScaleTraversalStrategy.SEQUENCE,
				data.getElements(0).getScaleTraversalStrategy());

		// Serialising to bytes and parsing again makes the check cover the wire form, not only the
		// in-memory message.
		Audio.PatternData read = Audio.PatternData.parseFrom(data.toByteArray());
		// Equality rests on PatternElement's equals, so every field it compares must survive both
		// conversions.
		assertEquals(pattern, PatternElementPersistence.fromPatternData(read));
	}

	@Test
	public void layerGroupSurvivesTheStore() throws Exception {
		File dir = Files.createTempDirectory("layer-groups").toFile();
		Audio.AudioLayerGroup group = Audio.AudioLayerGroup.newBuilder().setKey("capture-1")
				.addLayers(Audio.AudioLayer.newBuilder().setLayerId("a").setAudioRef("sample-a"))
				.addLayers(Audio.AudioLayer.newBuilder().setLayerId("b").setAudioRef("sample-b"))
				.build();

		// The try-with-resources closes this store before a second one opens the same folder, so
		// the reads below see only what was written into the folder.
		try (ProtobufLayerGroupStore store = new ProtobufLayerGroupStore(dir)) {
			store.put(group);
		}

		try (ProtobufLayerGroupStore store = new ProtobufLayerGroupStore(dir)) {
			// The key set holds just the one group put earlier, with no duplicates from reopening.
			assertEquals(Set.of("capture-1"), store.allKeys());
			assertEquals(group, store.get("capture-1"));
			// After delete, get gives null rather than the old group.
			store.delete("capture-1");
			assertNull(store.get("capture-1"));
		}
	}
}
