/*
 * Tests of TreeNoteSource over a folder of WAV files the test writes: the notes are the samples
 * that pass every filter, played from the source's root, or from the pitch the pitch source gives;
 * with a tempo, samples are cut into pieces of beats, and reverse playback adds them backwards.
 */
package org.galbenia.music.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.galbenia.audio.data.FileWaveDataProviderFilter;
import org.galbenia.audio.data.FileWaveDataProviderFilter.FilterOn;
import org.galbenia.audio.data.FileWaveDataProviderFilter.FilterType;
import org.galbenia.audio.data.FolderTree;
import org.galbenia.audio.data.WaveData;
import org.galbenia.audio.tone.WesternChromatic;
import org.galbenia.collect.PackedCollection;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TreeNoteSourceTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Writes a constant mono WAV of the given frames at 8 kHz. */
	public static File wav(File dir, String name, int frames) {
		PackedCollection data = new PackedCollection(1, frames);
		data.fill(0.25);
		File f = new File(dir, name);
		assertTrue(new WaveData(data, 8000).save(f));
		return f;
	}

	private static double duration(PatternNoteAudio note, WesternChromatic key) {
		return note.getDuration(key, null);
	}

	@Test
	public void notesAreTheFilteredSamplesPlayedFromTheRoot() throws Exception {
		File root = folder.newFolder("samples");
		wav(root, "kick_a.wav", 2000);
		wav(root, "kick_b.wav", 4000);
		wav(root, "snare.wav", 3000);

		TreeNoteSource source = new TreeNoteSource(new FolderTree(root));
		source.setRoot(WesternChromatic.C4);
		source.getFilters().add(new FileWaveDataProviderFilter(FilterOn.NAME, FilterType.STARTS_WITH, "kick"));

		List<PatternNoteAudio> notes = source.getPatternNotes();
		assertEquals(2, notes.size());
		double a = duration(notes.get(0), WesternChromatic.C4);
		double b = duration(notes.get(1), WesternChromatic.C4);
		// At the root the samples keep their length: 2000 and 4000 frames at 8 kHz.
		assertEquals(0.75, a + b, 1e-9);
		assertEquals(0.25, Math.min(a, b), 1e-9);
		// An octave up plays twice as fast: 2000 frames become 1000.
		assertEquals(0.125, Math.min(duration(notes.get(0), WesternChromatic.C5),
				duration(notes.get(1), WesternChromatic.C5)), 1e-9);

		// A second filter must also pass: only kick_b remains.
		source.getFilters().add(new FileWaveDataProviderFilter(FilterOn.NAME, FilterType.ENDS_WITH, "b.wav"));
		assertEquals(1, source.getPatternNotes().size());
		assertEquals(0.5, duration(source.getPatternNotes().get(0), WesternChromatic.C4), 1e-9);

		// A pitch source overrides the root: kick_b recorded at C3 plays an octave up at C4.
		source.setPitchSource(p -> WesternChromatic.C3);
		assertEquals(0.25, duration(source.getPatternNotes().get(0), WesternChromatic.C4), 1e-9);
	}

	@Test
	public void splitsByBeatsAndPlaysBackwards() throws Exception {
		File root = folder.newFolder("loops");
		PackedCollection data = new PackedCollection(1, 4000);
		double[] ramp = new double[4000];
		for (int i = 0; i < ramp.length; i++) ramp[i] = 0.5 * i / 4000.0;
		data.setMem(0, ramp);
		assertTrue(new WaveData(data, 8000).save(new File(root, "loop.wav")));

		TreeNoteSource source = new TreeNoteSource(new FolderTree(root));
		source.setSplitDurationBeats(0.25);
		// Without the tempo the sample stays whole.
		assertEquals(1, source.getPatternNotes().size());

		// A quarter beat at 120 BPM is 0.125 s, 1000 frames: four pieces, each forwards then backwards.
		source.setBpm(120.0);
		source.setReversePlayback(true);
		List<PatternNoteAudio> notes = source.getPatternNotes();
		assertEquals(8, notes.size());
		assertEquals(0.125, duration(notes.get(7), null), 1e-9);
		double[] forward = notes.get(2).getAudio(null, 0, null).get().evaluate().toArray();
		double[] backward = notes.get(3).getAudio(null, 0, null).get().evaluate().toArray();
		// The second piece runs from frame 1000 to 1999; backwards it starts at 1999.
		assertEquals(0.125, forward[0], 1e-3);
		assertEquals(0.5 * 1999 / 4000.0, backward[0], 1e-3);
		assertEquals(forward[999], backward[0], 0);
	}

	@Test(expected = IllegalArgumentException.class)
	public void nonPositiveSplitIsRefused() {
		new TreeNoteSource().setSplitDurationBeats(0.0);
	}

	@Test
	public void withoutATreeThereAreNoNotes() {
		assertTrue(new TreeNoteSource().getPatternNotes().isEmpty());
	}
}
