/*
 * Tests the rules of rendering pattern elements: a fixed duration cuts a note, a sequence plays
 * one scale position per repetition in the element's direction, and a note's volume envelope
 * shapes its sound.
 */
package org.galbenia.music.pattern;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.galbenia.audio.tone.WesternChromatic;
import org.galbenia.audio.tone.WesternScales;
import org.galbenia.collect.PackedCollection;
import org.galbenia.music.arrange.AudioSceneContext;
import org.galbenia.music.data.ChannelInfo;
import org.galbenia.music.data.ParameterFunction;
import org.galbenia.music.filter.ParameterizedVolumeEnvelope;
import org.galbenia.music.notes.NoteAudioContext;
import org.galbenia.music.notes.PatternNote;
import org.galbenia.music.notes.PatternNoteAudio;
import org.galbenia.music.notes.PatternNoteAudioChoice;
import org.galbenia.music.notes.SimplePatternNote;
import org.galbenia.audio.notes.NoteAudioProvider;
import org.galbenia.audio.data.DynamicWaveDataProvider;
import org.galbenia.audio.data.WaveData;
import org.junit.Test;

/**
 * Tests {@link PatternFeatures#renderPerNote}.
 */
public class PatternFeaturesTest implements PatternFeatures {
	/** 100 frames per measure; one scale C4 D4 E4 F4 G4 A4 B4; a ramp of 50 frames at C4. */
	private double[] render(List<PatternElement> elements, PatternNote note, boolean melodic) {
		PackedCollection ramp = new PackedCollection(1, 50);
		for (int i = 0; i < 50; i++) ramp.setMem(i, (i + 1) / 50.0);
		PatternNoteAudio sound = new SimplePatternNote(new NoteAudioProvider(
				new DynamicWaveDataProvider("ramp", new WaveData(ramp, 100)), WesternChromatic.C4));
		elements.forEach(e -> e.setNote(ChannelInfo.Voicing.MAIN, note));

		AudioSceneContext context = new AudioSceneContext();
		context.setMeasures(4);
		context.setFrames(400);
		context.setFrameForPosition(p -> (int) Math.round(p * 100));
		context.setTimeForDuration(d -> d);
		context.setScaleForPosition(p -> WesternScales.major(WesternChromatic.C4, 1));
		context.setDestination(new PackedCollection(400));
		renderPerNote(context, new NoteAudioContext(ChannelInfo.Voicing.MAIN, ChannelInfo.StereoChannel.LEFT,
				List.of(sound), p -> 4.0), elements, melodic, 0.0, 0, 400, null);
		return context.getDestination().toArray();
	}

	private static PatternNote choice() {
		return new PatternNote(List.of(new PatternNoteAudioChoice(0.0)));
	}

	@Test
	public void fixedDurationCutsTheNote() {
		PatternElement e = new PatternElement();
		e.setDurationStrategy(NoteDurationStrategy.FIXED);
		e.setNoteDurationSelection(0.2); // 20 frames of the 50
		double[] out = render(List.of(e), choice(), false);
		assertEquals(20 / 50.0, out[19], 1e-12);
		assertEquals(0.0, out[20], 0.0);
	}

	@Test
	public void sequencePlaysOnePositionPerRepetitionInItsDirection() {
		PatternElement e = new PatternElement();
		e.setScaleTraversalStrategy(ScaleTraversalStrategy.SEQUENCE);
		e.setDirection(PatternDirection.DOWN);
		e.setScalePosition(List.of(0.0, 4 / 7.0)); // C4, then G4; reversed: G4 first
		e.setRepeatCount(2);
		e.setRepeatDuration(1.0);
		double[] out = render(List.of(e), choice(), true);
		double g = Math.pow(2, 7 / 12.0);
		assertEquals((1 + 10 * g) / 50.0, out[10], 1e-9); // G4 at frame 0: read 1.498 times as fast
		assertEquals(0.0, out[33], 0.0);                   // floor(49 / 1.498) + 1 = 33 frames
		assertEquals(11 / 50.0, out[110], 1e-9);           // C4 at frame 100, as recorded
	}

	@Test
	public void volumeEnvelopeShapesTheNote() {
		// attack 0.5 * 0.5 s = 25 frames at 100 Hz, no decay, sustain 0.5 of full volume
		ParameterFunction half = new ParameterFunction(0, 0, 0, 0.5);
		ParameterFunction none = new ParameterFunction(0, 0, 0, 0);
		PatternNote note = new PatternNote(new PatternNoteAudioChoice(0.0),
				new ParameterizedVolumeEnvelope(ParameterizedVolumeEnvelope.Mode.NOTE_LAYER, half, none, half, none)
						.createFilter(null, ChannelInfo.Voicing.MAIN));
		double[] out = render(List.of(new PatternElement()), note, false);
		assertEquals(10 / 50.0 * 9 / 25.0, out[9], 1e-12); // rising through the attack
		assertEquals(40 / 50.0 * 0.5, out[39], 1e-12);      // held at the sustain level
	}
}
