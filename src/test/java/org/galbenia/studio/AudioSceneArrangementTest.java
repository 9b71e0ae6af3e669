/*
 * Tests the scene members the arrangement and start-up use: breaks are kept once each in
 * ascending order, and the note choices saved by the project settings (pattern-factory.json)
 * load back into the scene.
 */
package org.galbenia.studio;

import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.util.List;

import org.galbenia.music.notes.NoteAudioChoice;
import org.junit.Test;

public class AudioSceneArrangementTest {
	@Test
	public void breaksAreKeptOnceInOrder() {
		AudioScene<?> scene = new AudioScene<>(null, 120.0, 1, 0, 1000);
		scene.addBreak(16);
		scene.addBreak(4);
		scene.addBreak(16);
		assertEquals(List.of(4, 16), scene.getTimeManager().getResets());
	}

	@Test
	public void savedChoicesLoadBack() throws Exception {
		AudioScene<?> saved = new AudioScene<>(null, 120.0, 1, 0, 1000);
		saved.getPatternManager().getChoices().add(new NoteAudioChoice("Kicks"));
		saved.getPatternManager().getChoices().add(new NoteAudioChoice("Pads"));
		File file = File.createTempFile("pattern-factory", ".json");
		new ObjectMapper().writeValue(file, saved.getPatternManager().getChoices());

		AudioScene<?> scene = new AudioScene<>(null, 120.0, 1, 0, 1000);
		scene.getPatternManager().getChoices().add(new NoteAudioChoice("Old"));
		scene.loadPatterns(file.getPath());

		assertEquals(List.of("Kicks", "Pads"),
				scene.getPatternManager().getChoices().stream().map(NoteAudioChoice::getName).toList());
	}
}
