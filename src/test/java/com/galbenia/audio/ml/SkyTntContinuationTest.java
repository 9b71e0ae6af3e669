/*
 * Tests of MIDI accompaniment through the SkyTNT stand-in, as the program joins it: the
 * accompaniment generator over SkyTntMidiContinuationAdapter continues a C major prompt on the
 * Lead track, after the prompt, the same each time; AccompanimentEvaluation's main writes the
 * merged and per-track MIDI files.
 */
package com.galbenia.audio.ml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.galbenia.music.midi.MidiNoteEvent;
import org.galbenia.studio.midi.SkyTntMidi;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SkyTntContinuationTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void continuesThePromptOnTheLeadTrack() throws Exception {
		ChannelTrackMapping mapping = ChannelTrackMapping.defaultMapping();
		SkyTntAccompanimentGenerator generator = new SkyTntAccompanimentGenerator(
				new SkyTntMidiContinuationAdapter(new SkyTntMidi(folder.getRoot().getPath())), mapping);
		List<MidiNoteEvent> prompt = AccompanimentEvaluation.buildAlgorithmicPrompt(mapping);

		List<MidiNoteEvent> lead = generator.generateAccompaniment(prompt, ChannelTrackMapping.ROLE_LEAD,
				1920, 4, 1.0, 0.98, 20, 480);

		// The pad C E G (60..67) sets C major; the figure starts an octave above the middle
		// (63 + 12 = 75, down to C 72): C E G E, an eighth note (240 ticks) each, from the
		// prompt's end, on the Lead track (4) and the Lead binding's channel (4).
		assertEquals(4, lead.size());
		int[] pitches = { 72, 76, 79, 76 };
		for (int i = 0; i < 4; i++) {
			MidiNoteEvent e = lead.get(i);
			assertEquals(i * 240L, e.getTick());
			assertEquals(pitches[i], e.getPitch());
			assertEquals(mapping.trackId(ChannelTrackMapping.ROLE_LEAD), e.getTrack());
			assertEquals(4, e.getChannel());
		}
		assertEquals(lead, generator.generateAccompaniment(prompt, ChannelTrackMapping.ROLE_LEAD,
				1920, 4, 1.0, 0.98, 20, 480));
	}

	@Test
	public void keyFollowsThePrompt() throws Exception {
		// G B D F# C: only G major holds all five (C major lacks F#, D major lacks C). The middle
		// (54 + 62) / 2 + 12 = 70 goes down to G 67: G B D, after the prompt's end (tick 960).
		List<MidiNoteEvent> prompt = List.of(MidiNoteEvent.note(0, 1, 0, 55, 80, 480),
				MidiNoteEvent.note(0, 1, 0, 59, 80, 480), MidiNoteEvent.note(0, 1, 0, 62, 80, 480),
				MidiNoteEvent.note(480, 1, 0, 54, 80, 480), MidiNoteEvent.note(480, 1, 0, 60, 80, 480));
		List<MidiNoteEvent> out = new SkyTntMidi(folder.getRoot().getPath())
				.generateFromEvents(prompt, 3, 1, 1, 1, 480, new int[] { 2 }, true);
		assertEquals(List.of(67, 71, 74), out.stream().map(MidiNoteEvent::getPitch).toList());
		assertEquals(960L, out.get(0).getTick());
		assertEquals(2, out.get(0).getTrack());
	}

	@Test(expected = java.io.IOException.class)
	public void missingWeightsDirectoryFails() throws Exception {
		new SkyTntMidi(new File(folder.getRoot(), "absent").getPath());
	}

	@Test
	public void evaluationWritesMidiFiles() throws Exception {
		File out = new File(folder.getRoot(), "out/eval.mid");
		System.setProperty(AccompanimentEvaluation.WEIGHTS_PROPERTY, folder.getRoot().getPath());
		System.setProperty(AccompanimentEvaluation.OUTPUT_PROPERTY, out.getPath());
		try {
			AccompanimentEvaluation.main(new String[0]);
		} finally {
			System.clearProperty(AccompanimentEvaluation.WEIGHTS_PROPERTY);
			System.clearProperty(AccompanimentEvaluation.OUTPUT_PROPERTY);
		}
		assertTrue(out.isFile());
		assertTrue(new File(out.getParentFile(), "skytnt-accompaniment-evaluation-ch04-lead.mid").isFile());
		assertTrue(new File(out.getParentFile(), "skytnt-accompaniment-evaluation-ch00-kick.mid").isFile());
	}
}
