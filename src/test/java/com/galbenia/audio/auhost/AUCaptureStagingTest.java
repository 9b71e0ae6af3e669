/*
 * Stages captured layers the test makes, then lists the sessions with their instrument and pitch
 * summaries, finds each layer's WAV, and clears the staging area.
 */
package com.galbenia.audio.auhost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.galbenia.audio.api.Audio;
import org.galbenia.audio.data.WaveData;
import org.galbenia.collect.PackedCollection;
import org.galbenia.studio.persistence.AudioLayerPitch;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AUCaptureStagingTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Runs after each test and clears the local destination setting, so a later test does not
	 * stage into this test's temporary folder once it is deleted.
	 */
	@After
	public void forgetDestination() {
		System.clearProperty("AR_LOCAL_DESTINATION");
	}

	@Test
	public void sessionsAreListedSummarisedAndCleared() throws IOException {
		// Set before any session begins, so the sessions, the stray folder and the staging root
		// all sit under the temporary folder.
		System.setProperty("AR_LOCAL_DESTINATION", folder.getRoot().getPath());
		// Four frames of 0.5 at 44100 Hz; the WAV read back for the C4 layer must still hold those
		// 4 frames.
		PackedCollection audio = new PackedCollection(1, 4);
		audio.fill(0.5);
		WaveData wave = new WaveData(audio, 44100);

		AUCaptureStaging.StagingSession tone = AUCaptureStaging.beginSession("Sine Tone");
		// E4 is added before C4, so layer index 1 is C4, yet the summary still reads from the
		// lowest note to the highest, "C4 – E4".
		tone.addLayer("Sine Tone E4", wave, layer(64, "Sine Tone"));
		tone.addLayer("Sine Tone C4", wave, layer(60, "Sine Tone"));
		tone.finalizeSession();
		// An empty instrument name and a default layer with no pitch: the listed name falls back
		// to the session key, and the summary gives only the layer count.
		AUCaptureStaging.StagingSession unnamed = AUCaptureStaging.beginSession("");
		unnamed.addLayer("take", wave, Audio.AudioLayer.getDefaultInstance());
		unnamed.finalizeSession();
		// A folder without a group file is no session.
		Files.createDirectory(AUCaptureStaging.getStagingRoot().resolve("stray"));

		List<AUCaptureStaging.StagedGroup> groups = AUCaptureStaging.listGroups();
		assertEquals(2, groups.size());
		AUCaptureStaging.StagedGroup first = find(groups, tone.getKey());
		assertEquals("Sine Tone", first.getInstrumentName());
		assertEquals("2 layers · C4 – E4", first.getLayerSummary());
		File wav = first.resolveWavForLayer(first.getGroup().getLayers(1));
		assertEquals(new File(tone.getDirectory().toFile(), "Sine Tone C4.wav"), wav);
		assertEquals(4, WaveData.load(wav).getFrameCount());

		AUCaptureStaging.StagedGroup second = find(groups, unnamed.getKey());
		assertEquals(unnamed.getKey(), second.getInstrumentName());
		assertEquals("1 layer", second.getLayerSummary());

		// Expects 3 although only two groups are listed, so the count includes the stray folder;
		// afterwards nothing is listed and the staging root is still a directory.
		assertEquals(3, AUCaptureStaging.deleteAllSessions());
		assertTrue(AUCaptureStaging.listGroups().isEmpty());
		assertTrue(Files.isDirectory(AUCaptureStaging.getStagingRoot()));
	}

	/**
	 * Turns a MIDI note into a captured pitch, where 60 is C4 and 64 is E4, matching the layer
	 * names, and gives each layer an identifier built from its note.
	 */
	private static Audio.AudioLayer layer(int note, String instrument) {
		return Audio.AudioLayer.newBuilder()
				.setAudio(Audio.WaveDetailData.newBuilder().setIdentifier("id-" + note))
				.setCapturedPitch(AudioLayerPitch.toKeyPositionData(AudioLayerPitch.midiToKeyPosition(note)))
				.setAuState(Audio.AudioUnitParameterState.newBuilder().setDisplayName(instrument))
				.build();
	}

	/**
	 * Looks a group up by its session key rather than by its place in the list; orElseThrow fails
	 * the test if no group has that key.
	 */
	private static AUCaptureStaging.StagedGroup find(List<AUCaptureStaging.StagedGroup> groups, String key) {
		return groups.stream().filter(g -> g.getKey().equals(key)).findFirst().orElseThrow();
	}
}
