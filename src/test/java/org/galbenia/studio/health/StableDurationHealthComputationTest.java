/*
 * Tests the audio health score of a rendered scene: two channels that each play a ramp from 0
 * to 0.995 at the same moment sum past full scale halfway up the ramp, so the mix is healthy only
 * until then; and the rules the rating rests on (clipping, silence, NaN).
 */
package org.galbenia.studio.health;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.galbenia.audio.data.WaveData;
import org.galbenia.audio.tone.WesternChromatic;
import org.galbenia.collect.PackedCollection;
import org.galbenia.heredity.ProjectedGenome;
import org.galbenia.music.notes.FileNoteSource;
import org.galbenia.music.notes.NoteAudioChoice;
import org.galbenia.spatial.ArrangementGenerationProcess;
import org.galbenia.spatial.GenomicNetwork;
import org.galbenia.studio.AudioScene;
import org.galbenia.studio.AudioSceneTest;
import org.junit.Test;

/**
 * Tests {@link StableDurationHealthComputation} on a scene rendered by
 * {@link ArrangementGenerationProcess}.
 */
public class StableDurationHealthComputationTest {
	/**
	 * 1 measure at 120 BPM and 1000 frames per second: 2000 frames; each channel's playing layer (one
	 * slot of the scene's one-measure pattern) plays the ramp at frame 0.
	 */
	public static AudioScene<?> rampScene(int channels) throws Exception {
		AudioScene<?> scene = new AudioScene<>(null, 120.0, channels, 0, 1000);
		scene.setTotalMeasures(1);
		NoteAudioChoice choice = new NoteAudioChoice("ramp");
		choice.getSources().add(new FileNoteSource(AudioSceneTest.ramp().getPath(), WesternChromatic.C4));
		scene.getPatternManager().getChoices().add(choice);
		scene.setPatternActivityBias(1.0);
		return scene;
	}

	@Test
	public void ratesARenderedSceneByItsUnclippedLength() throws Exception {
		File dir = Files.createTempDirectory("health").toFile();
		ArrangementGenerationProcess process =
				new ArrangementGenerationProcess(new File(dir, "networks.xml").getPath());
		process.setNetworks(List.of(new GenomicNetwork(0, new ProjectedGenome(8))));

		process.iterate(rampScene(2), 1);

		// Each channel plays i / 200 at frame i; their sum reaches 1.0 at frame 100.
		AudioHealthScore score = process.getNetworks().get(0).getHealthScore();
		assertEquals(100 / 2000.0, score.getScore(), 1e-9);
		assertEquals(0.1, score.getDuration(), 1e-9);
		assertEquals(2, score.getStems().size());
		assertEquals(2000, WaveData.load(new File(score.getOutput())).getFrameCount());
	}

	@Test
	public void clippingSilenceAndNaNEndTheHealthyPart() {
		StableDurationHealthComputation health = new StableDurationHealthComputation(10);

		// Clipped at frame 4 on the second channel only: healthy for 4 of 10 frames.
		AudioHealthScore clipped = health.computeHealth(wave(1000,
				new double[] {0.1, 0.1, 0.1, 0.1, 0.1, 0.1, 0.1, 0.1, 0.1, 0.1},
				new double[] {0.2, 0.2, 0.2, 0.2, -1.0, 0.2, 0.2, 0.2, 0.2, 0.2}), null, null, null, 0);
		assertEquals(0.4, clipped.getScore(), 1e-9);
		assertEquals(0.004, clipped.getDuration(), 1e-9);

		// Silent: nothing is healthy.
		assertEquals(0.0, health.computeHealth(wave(1000, new double[10]), null, null, null, 0).getScore(), 0.0);

		// A NaN at frame 2 ends the healthy part; 5 frames of 10 asked for at most.
		AudioHealthScore nan = health.computeHealth(wave(1000, new double[] {0.5, 0.5, Double.NaN, 0.5, 0.5}),
				null, null, null, 0);
		assertEquals(0.2, nan.getScore(), 1e-9);
	}

	private static WaveData wave(int rate, double[]... channels) {
		PackedCollection data = new PackedCollection(channels.length, channels[0].length);
		for (int c = 0; c < channels.length; c++) data.setMem(c * channels[0].length, channels[c]);
		return new WaveData(data, rate);
	}
}
