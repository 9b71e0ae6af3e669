/*
 * Tests of PatternNoteNode: the children of a layered note are the sound files it plays, with a
 * choice value resolved against the given sounds; audio not read from a file gives no node.
 */
package org.galbenia.music.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.util.List;

import org.galbenia.audio.data.DynamicWaveDataProvider;
import org.galbenia.audio.data.WaveData;
import org.galbenia.collect.PackedCollection;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PatternNoteNodeTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void childrenAreTheFilesTheNotePlays() throws Exception {
		File a = TreeNoteSourceTest.wav(folder.getRoot(), "a.wav", 100);
		File b = TreeNoteSourceTest.wav(folder.getRoot(), "b.wav", 100);
		PatternNoteAudio first = new FileNoteSource(a.getPath(), null).getPatternNotes().get(0);
		List<PatternNoteAudio> sounds = List.of(new FileNoteSource(b.getPath(), null).getPatternNotes().get(0));

		// A layer of file a, and a choice value 0.5 that selects from [b].
		PatternNote note = new PatternNote(List.of(first, new PatternNoteAudioChoice(0.5)));
		PatternNoteNode node = new PatternNoteNode("n", note, v -> sounds.get((int) (v * sounds.size())));

		assertEquals(List.of(a.getPath(), b.getPath()),
				node.getChildren().stream().map(NoteAudioNode::getName).toList());
	}

	@Test
	public void audioWithoutAFileHasNoNode() {
		assertNull(AudioProviderNode.create(new DynamicWaveDataProvider("k", new WaveData(new PackedCollection(1, 10), 8000))));
	}
}
