/*
 * Tests rendering a population: each genome seeds the scene's generated pattern layer and is
 * rendered to a WAV file that holds the sample at the generated element's position.
 */
package org.galbenia.studio.optimize;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.galbenia.audio.data.WaveData;
import org.galbenia.audio.tone.WesternChromatic;
import org.galbenia.collect.PackedCollection;
import org.galbenia.heredity.Genome;
import org.galbenia.heredity.ProjectedGenome;
import org.galbenia.music.notes.FileNoteSource;
import org.galbenia.music.notes.NoteAudioChoice;
import org.galbenia.studio.AudioScene;
import org.galbenia.studio.AudioSceneTest;
import org.junit.Test;

/**
 * Tests {@link AudioScenePopulation}.
 */
public class AudioScenePopulationTest {
	@Test
	public void rendersEachGenomeToAWavFile() throws Exception {
		AudioScene<?> scene = new AudioScene<>(null, 120.0, 1, 0, 1000);
		scene.setTotalMeasures(1);
		NoteAudioChoice choice = new NoteAudioChoice("ramp");
		choice.getSources().add(new FileNoteSource(AudioSceneTest.ramp().getPath(), WesternChromatic.C4));
		scene.getPatternManager().getChoices().add(choice);
		// The channel's playing layer has one slot (an element at position 0), and every slot
		// holds an element.
		scene.setPatternActivityBias(1.0);

		List<Genome<PackedCollection>> genomes = List.of(new ProjectedGenome(8), new ProjectedGenome(8));
		File dir = Files.createTempDirectory("population").toFile();
		AtomicInteger next = new AtomicInteger();
		List<AudioScenePopulation.GenerationResult> results = new ArrayList<>();

		new AudioScenePopulation(scene, genomes)
				.generate(0, 2000, () -> new File(dir, next.getAndIncrement() + ".wav").getPath(), results::add)
				.run();

		assertEquals(2, results.size());
		for (int i = 0; i < 2; i++) {
			assertEquals(genomes.get(i), results.get(i).getGenome());
			WaveData wave = WaveData.load(new File(results.get(i).getOutputPath()));
			assertEquals(2000, wave.getFrameCount());
			double[] left = wave.getChannelArray(0);
			assertEquals(0.5, left[100], 1e-3);
			assertEquals(0.0, left[200], 1e-3);
		}
	}
}
