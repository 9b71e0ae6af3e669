/*
 * Captures a short chromatic scale from the RingsAUHost stand-in's sine instrument and reads the
 * staged session back: one WAV per note under au-captures/<session>/, and group.audiolayer as an
 * Audio.AudioLayerGroup whose layers carry the pitch each note was captured at.
 */
package com.galbenia.audio.auhost.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.galbenia.audio.auhost.AUCaptureStaging;
import com.galbenia.audio.auhost.AUHostManager;
import com.galbenia.audio.auhost.AUHostStandIns;
import com.galbenia.audio.auhost.AUPluginInfo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.galbenia.audio.api.Audio;
import org.galbenia.audio.data.WaveData;
import org.galbenia.studio.persistence.AudioLayerPitch;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AUScaleCaptureCoordinatorTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Clears both the helper launcher settings and the local destination after each test, since
	 * both are process-wide system properties.
	 */
	@After
	public void forgetSettings() {
		AUHostStandIns.clear();
		System.clearProperty("AR_LOCAL_DESTINATION");
	}

	@Test
	public void eachNoteOfTheScaleIsStagedWithItsPitch() throws IOException {
		File local = folder.newFolder("local");
		System.setProperty("AR_LOCAL_DESTINATION", local.getPath());
		AUHostStandIns.useStandIn(folder.newFolder("helper"));

		AUScaleCaptureCoordinator.CaptureCounts counts;
		try (AUHostManager manager = new AUHostManager()) {
			AUPluginInfo sine = manager.listPlugins().get(0);
			// From what is asserted below, notes 60 to 62 inclusive are captured at velocity 100
			// for 200 ms each.
			counts = new AUScaleCaptureCoordinator().runCapturePlan(manager, sine,
					new AUScaleCaptureCoordinator.ScaleConfig(60, 62, 100, 200));
		}
		// Three captures, one for each of notes 60, 61 and 62, with no failures and no
		// cancellation.
		assertEquals(3, counts.captured);
		assertEquals(0, counts.failures);
		assertFalse(counts.cancelled);

		Path session = counts.session.getDirectory();
		// The session directory sits directly inside the staging directory under the local
		// destination set above.
		assertEquals(local.toPath().resolve(AUCaptureStaging.STAGING_DIRNAME), session.getParent());
		Audio.AudioLayerGroup group = Audio.AudioLayerGroup.parseFrom(
				Files.readAllBytes(session.resolve(AUCaptureStaging.GROUP_FILENAME)));
		assertEquals(counts.session.getKey(), group.getKey());

		List<String> notes = List.of("C4", "C#4", "D4");
		// Rising zero crossings in the first 100 ms: 261.63, 277.18 and 293.66 Hz give 26, 27, 29.
		int[] crossings = {26, 27, 29};
		assertEquals(3, group.getLayersCount());
		for (int i = 0; i < 3; i++) {
			Audio.AudioLayer layer = group.getLayers(i);
			// Each layer id is the instrument name followed by the note name, and the same id with
			// ".wav" names that note's file in the session directory.
			assertEquals("Sine Tone " + notes.get(i), layer.getLayerId());
			assertEquals(notes.get(i), AudioLayerPitch.capturedNoteName(layer).orElseThrow());
			assertEquals("Sine Tone", layer.getAuState().getDisplayName());

			// 200 ms at 44100 Hz; the tone peaks at gain 0.8 times velocity 100 / 127.
			WaveData wave = WaveData.load(session.resolve(layer.getLayerId() + ".wav").toFile());
			// 0.2 s × 44100 Hz = 8820 frames.
			assertEquals(8820, wave.getFrameCount());
			double[] samples = wave.getChannelArray(0);
			double peak = 0;
			int rising = 0;
			// Starts at frame 1 so that each frame can be compared with the one before it.
			for (int f = 1; f < samples.length; f++) {
				peak = Math.max(peak, Math.abs(samples[f]));
				// Counts negative-to-nonnegative steps in the first 4410 frames (100 ms); for
				// example, 261.63 Hz × 0.1 s ≈ 26.2 cycles gives 26 crossings.
				if (f < 4410 && samples[f - 1] < 0 && samples[f] >= 0) rising++;
			}
			// 0.8 × 100 / 127 ≈ 0.630; the 0.002 tolerance covers a sampled peak that falls just
			// short of the sine's true crest.
			assertEquals(0.8 * 100 / 127, peak, 0.002);
			assertEquals(crossings[i], rising);
		}
	}
}
