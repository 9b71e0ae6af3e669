/*
 * Tests the text form of patterns: a pattern with layered, filtered and plain notes is formatted
 * and parsed back to equal elements, and malformed text is refused with the line and column of the
 * offending token.
 */
package org.galbenia.music.pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;

import org.galbenia.music.data.ChannelInfo;
import org.galbenia.music.data.MultipleParameterFunction;
import org.galbenia.music.data.ParameterFunction;
import org.galbenia.music.data.ParameterSet;
import org.galbenia.music.filter.ParameterizedEnvelopeLayers;
import org.galbenia.music.filter.ParameterizedVolumeEnvelope;
import org.galbenia.music.notes.PatternNote;
import org.galbenia.music.notes.PatternNoteAudio;
import org.galbenia.music.notes.PatternNoteAudioChoice;
import org.galbenia.music.notes.PatternNoteLayer;
import org.junit.Test;

/**
 * Tests {@link PatternText}.
 */
public class PatternTextTest {
	/** A pattern of two elements: one with filtered layers, one with a plain choice. */
	public static List<PatternElement> pattern() {
		// The same function object fills several slots below: both envelope arguments, three of
		// the volume envelope's arguments and the first volume function. After parsing, each of
		// those slots must hold an equal function.
		ParameterFunction f = new ParameterFunction(0.1, 0.2, 0.3, 0.4);
		MultipleParameterFunction volumes = new MultipleParameterFunction();
		volumes.setFunctions(List.of(f, new ParameterFunction(0.5, 0.0, 0.0, 0.25)));
		// The third function is null, so the round trip must also carry an absent function.
		ParameterizedEnvelopeLayers layers = new ParameterizedEnvelopeLayers(f, f, null, volumes, volumes, volumes, volumes);

		// The two layers have choices 0.25 and 0.75. The first is filtered by envelope 1 of the
		// layers, built for parameters (1, 2, 3) and the MAIN voicing. The second uses a
		// note-layer volume envelope whose filter is made with null parameters and voicing.
		PatternNote layered = new PatternNote(List.<PatternNoteAudio>of(
				PatternNoteLayer.create(new PatternNoteAudioChoice(0.25),
						layers.getEnvelope(1).createFilter(new ParameterSet(1, 2, 3), ChannelInfo.Voicing.MAIN)),
				PatternNoteLayer.create(new PatternNoteAudioChoice(0.75),
						new ParameterizedVolumeEnvelope(ParameterizedVolumeEnvelope.Mode.NOTE_LAYER, f, null, f, f)
								.createFilter(null, null))));
		// The aggregation choice is set after construction, so the text must carry it separately
		// from the notes.
		layered.setAggregationChoice(0.5);

		// The scale strategy and positions set below are what the format test looks for as "scale
		// SEQUENCE [0.1, 0.6]".
		PatternElement first = new PatternElement(layered, new PatternNote(List.of(new PatternNoteAudioChoice(0.1))), 0.5);
		first.setDurationStrategy(NoteDurationStrategy.NO_OVERLAP);
		first.setNoteDurationSelection(0.25);
		first.setScaleTraversalStrategy(ScaleTraversalStrategy.SEQUENCE);
		first.setScalePosition(List.of(0.1, 0.6));
		first.setDirection(PatternDirection.DOWN);
		first.setRepeatCount(3);
		first.setRepeatDuration(0.5);

		// The second element starts from the no-argument constructor and gets only a position and
		// one note under the MAIN voicing.
		PatternElement second = new PatternElement();
		second.setPosition(2.0);
		second.setNote(ChannelInfo.Voicing.MAIN, new PatternNote(new PatternNoteAudioChoice(0.9), null));
		return List.of(first, second);
	}

	@Test
	public void formatThenParseGivesEqualElements() {
		List<PatternElement> pattern = pattern();
		String text = PatternText.format(pattern);
		// Passing the text as the message shows the whole formatted pattern when the check fails.
		assertTrue(text, text.contains("scale SEQUENCE [0.1, 0.6]"));
		// This relies on the equality of PatternElement and the notes inside it.
		assertEquals(pattern, PatternText.parse(text));
	}

	@Test
	public void malformedTextGivesTheParserError() {
		try {
			PatternText.parse("pattern {\n  element {\n    position x\n  }\n}\n");
			fail("expected a parse error");
		} catch (PatternText.ParseException e) {
			assertEquals(3, e.getLine());
			assertEquals(14, e.getColumn());
		}

		try {
			// The word is a well-formed token but no constant of the enum, and the message names
			// both the word and the enum type.
			PatternText.parse("pattern {\n  element {\n    direction SIDEWAYS\n  }\n}\n");
			fail("expected a parse error");
		} catch (PatternText.ParseException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("'SIDEWAYS' is not a value of PatternDirection"));
		}
	}
}
