/*
 * Tests of AudioLayerGroupLibrary.groupSources over a library folder the test writes: a stored
 * group of two layers captured at C3 and C5 becomes one note source whose note plays the layer
 * captured nearest each key; SceneGroupSources adds it to a choice once, only when enabled.
 */
package org.galbenia.studio.persistence;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.galbenia.audio.pattern.SceneGroupSources;

import java.io.File;
import java.util.List;

import org.galbenia.audio.AudioLibrary;
import org.galbenia.audio.api.Audio;
import org.galbenia.audio.data.FileWaveDataProvider;
import org.galbenia.audio.data.FolderTree;
import org.galbenia.audio.tone.WesternChromatic;
import org.galbenia.collect.PackedCollection;
import org.galbenia.music.notes.NoteAudioChoice;
import org.galbenia.music.notes.NoteAudioSource;
import org.galbenia.music.notes.PatternNoteAudio;
import org.galbenia.music.notes.TreeNoteSourceTest;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AudioLayerGroupLibraryTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private AudioLibrary library;
	private ProtobufWaveDetailsStore details;
	private ProtobufLayerGroupStore groups;

	@After
	public void close() throws Exception {
		SceneGroupSources.enableRenderSelection = false;
		if (library != null) library.stop(5);
		if (details != null) details.close();
		if (groups != null) groups.close();
	}

	private static Audio.AudioLayer layer(File f, WesternChromatic pitch) {
		return Audio.AudioLayer.newBuilder()
				.setAudioRef(new FileWaveDataProvider(f).getIdentifier())
				.setCapturedPitch(AudioLayerPitch.toKeyPositionData(pitch))
				.build();
	}

	@Test
	public void groupSourcesPlayTheNearestLayer() throws Exception {
		File root = folder.newFolder("samples");
		File low = TreeNoteSourceTest.wav(root, "low.wav", 2000);
		File high = TreeNoteSourceTest.wav(root, "high.wav", 4000);

		details = new ProtobufWaveDetailsStore(folder.newFolder("details"));
		library = new AudioLibrary(new FolderTree(root), 8000, details);
		groups = new ProtobufLayerGroupStore(folder.newFolder("groups"));
		groups.put(Audio.AudioLayerGroup.newBuilder().setKey("piano")
				.addLayers(layer(low, WesternChromatic.C3))
				.addLayers(layer(high, WesternChromatic.C5)).build());
		AudioLayerGroupLibrary groupLibrary = new AudioLayerGroupLibrary(library, groups, root);

		List<NoteAudioSource> sources = groupLibrary.groupSources();
		assertEquals(1, sources.size());
		assertEquals("piano", sources.get(0).getOrigin());
		PatternNoteAudio note = sources.get(0).getPatternNotes().get(0);

		// C3 plays the low layer as captured (2000 frames), C5 the high one (4000 frames).
		assertEquals(0.25, note.getDuration(WesternChromatic.C3, null), 1e-9);
		assertEquals(0.5, note.getDuration(WesternChromatic.C5, null), 1e-9);
		// C6 is nearest the high layer, an octave up: 2000 frames.
		assertEquals(0.25, note.getDuration(WesternChromatic.C6, null), 1e-9);
		PackedCollection audio = note.getAudio(WesternChromatic.C3, 0, null).get().evaluate();
		assertEquals(2000, audio.getShape().getTotalSize());
		assertArrayEquals(new double[] { 0.25, 0.25 }, new double[] { audio.toDouble(0), audio.toDouble(1999) }, 1e-3);

		// Added to a choice only when enabled, and only once.
		NoteAudioChoice choice = new NoteAudioChoice("Keys");
		assertEquals(0, SceneGroupSources.addGroupSources(choice, groupLibrary, null));
		SceneGroupSources.enableRenderSelection = true;
		assertEquals(1, SceneGroupSources.addGroupSources(choice, groupLibrary, null));
		assertEquals(0, SceneGroupSources.addGroupSources(choice, groupLibrary, null));
		assertEquals(1, SceneGroupSources.groupSourceCount(choice));
		assertEquals(1, choice.getValidPatternNotes().size());
	}
}
