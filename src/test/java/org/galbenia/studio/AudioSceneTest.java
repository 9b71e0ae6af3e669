/*
 * Tests rendering a channel of a scene: a pattern places two notes of a sample the test writes,
 * and the rendered channel holds the sample at both positions, the second resampled to the key
 * its scale position selects in the chord. A settings file that cannot be read still gives the
 * scene the default library.
 */
package org.galbenia.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.galbenia.audio.AudioLibrary;
import org.galbenia.audio.data.WaveData;
import org.galbenia.audio.tone.WesternChromatic;
import org.galbenia.audio.tone.WesternScales;
import org.galbenia.collect.PackedCollection;
import org.galbenia.music.notes.FileNoteSource;
import org.galbenia.music.notes.NoteAudioChoice;
import org.galbenia.music.notes.PatternNote;
import org.galbenia.music.notes.PatternNoteAudioChoice;
import org.galbenia.music.pattern.PatternElement;
import org.galbenia.music.pattern.PatternLayerManager;
import org.junit.Test;

/**
 * Tests {@link AudioScene#renderChannel(int, int)} and {@link AudioScene#loadSettings}.
 */
public class AudioSceneTest {
	/** A ramp of 200 frames at 1000 Hz, recorded at C4. */
	public static File ramp() throws Exception {
		PackedCollection data = new PackedCollection(1, 200);
		for (int i = 0; i < 200; i++) data.setMem(i, i / 200.0);
		File file = File.createTempFile("ramp", ".wav");
		new WaveData(data, 1000).save(file);
		return file;
	}

	static PatternElement note(double position, double scalePosition) {
		PatternElement e = new PatternElement(new PatternNote(List.of(new PatternNoteAudioChoice(0.0))), null, position);
		e.setScalePosition(List.of(scalePosition));
		return e;
	}

	/** 120 BPM, 4 beats: a measure is 2 s, 2000 frames; one chord, C4 E4 G4. */
	static AudioScene<?> scene(File sample) {
		AudioScene<?> scene = new AudioScene<>(null, 120.0, 2, 0, 1000);
		scene.setTotalMeasures(2);
		scene.getChordProgression().setKey(WesternScales.major(WesternChromatic.C4, 1));
		scene.getChordProgression().setSize(1);
		scene.getChordProgression().setDuration(2.0);

		NoteAudioChoice choice = new NoteAudioChoice("ramp");
		choice.getChannels().add(1);
		choice.getSources().add(new FileNoteSource(sample.getPath(), WesternChromatic.C4));
		scene.getPatternManager().getChoices().add(choice);

		PatternLayerManager layer = scene.getPatternManager().addPattern(1, 2.0, true);
		layer.setExplicitElements(choice, List.of(note(0.0, 0.0), note(0.5, 0.7)));
		return scene;
	}

	@Test
	public void twoNotesAtTheirPositionsAndPitches() throws Exception {
		double[] out = scene(ramp()).renderChannel(1, 4000).toArray();
		double ratio = Math.pow(2, 7 / 12.0); // scale position 0.7 of C E G is G4

		// C4 at frame 0, as recorded: 200 frames of the ramp
		assertEquals(0.5, out[100], 1e-3);
		assertEquals(199 / 200.0, out[199], 1e-3);
		assertEquals(0.0, out[200], 0.0);
		assertEquals(0.0, out[999], 0.0);
		// G4 at frame 1000 (half a measure), read 1.498 times as fast: floor(199 / 1.498) + 1 = 133 frames
		assertEquals(100 * ratio / 200, out[1100], 1e-3);
		assertEquals(132 * ratio / 200, out[1132], 1e-3);
		assertEquals(0.0, out[1133], 0.0);
		// the right side is the same mono sample
		assertEquals(out[1100], out[4000 + 1100], 0.0);
		// the other channel is silent
		double[] other = scene(ramp()).renderChannel(0, 4000).toArray();
		assertEquals(0.0, java.util.Arrays.stream(other).map(Math::abs).sum(), 0.0);
	}

	@Test
	public void unreadableSettingsGiveTheDefaultLibrary() throws Exception {
		File empty = File.createTempFile("scene-settings", ".json");
		empty.deleteOnExit();
		AudioLibrary library = new AudioLibrary(null, 1000, null);
		List<String> roots = new ArrayList<>();
		AudioScene<?> scene = new AudioScene<>(null, 120.0, 2, 0, 1000);
		scene.loadSettings(empty, r -> { roots.add(r); return library; }, null);
		// As with no file: the library is set up at root null, the default one.
		assertEquals(Arrays.asList((String) null), roots);
		assertSame(library, scene.getLibrary());
	}
}
