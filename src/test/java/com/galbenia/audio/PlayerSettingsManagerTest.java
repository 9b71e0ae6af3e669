/*
 * Tests the player settings: a loop in measures sets how long a channel plays at the scene's
 * tempo, and playing only the selection mutes the published channels; a mix saved as WAV with its
 * stems, loaded into player 0, is played and offered for export with its stems.
 */
package com.galbenia.audio;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.List;

import org.galbenia.audio.data.WaveData;
import org.galbenia.collect.PackedCollection;
import org.galbenia.spatial.SoundData;
import org.galbenia.spatial.SoundDataListener;
import org.galbenia.studio.AudioScene;
import org.galbenia.studio.SampleMixer;
import org.galbenia.studio.ScheduledOutputAudioPlayer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Tests {@link PlayerSettingsManager}.
 */
public class PlayerSettingsManagerTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	static WaveData wave(int frames, java.util.function.IntToDoubleFunction value) {
		PackedCollection data = new PackedCollection(1, frames);
		for (int i = 0; i < frames; i++) data.setMem(i, value.applyAsDouble(i));
		return new WaveData(data, 1000);
	}

	@Test
	public void loopAndMuteChangeWhatIsPlayed() {
		// 120 BPM, 4 beats a measure: a measure is 2 s, 2000 frames at 1000 Hz.
		AudioScene<?> scene = new AudioScene<>(null, 120.0, 2, 0, 1000);
		ScheduledOutputAudioPlayer player = new ScheduledOutputAudioPlayer(new SampleMixer(3), 1000, 1000, null);
		PlayerSettingsManager settings = new PlayerSettingsManager(scene, 3, false);
		settings.setAudioPlayer(player);

		settings.setSettings(0, new SoundData("selected", wave(500, i -> 0.25)));
		settings.setSettings(1, new SoundData("ramp", wave(3000, i -> i / 3000.0)));
		assertEquals(3.0, player.getTotalDuration(), 0.0);

		// Half a measure is 1 s: channel 1 plays frames 0 to 999, then the mix loops.
		settings.setLoop(1, 0.5);
		assertEquals(1.0, player.getTotalDuration(), 0.0);
		double[] block = player.getMixer().next(1000).toArray(0, 1000);
		assertEquals(0.25 + 100 / 3000.0, block[100], 1e-12);
		assertEquals(999 / 3000.0, block[999], 1e-12);

		// Playing the selection only mutes the published channels, and channel 0 is heard.
		settings.setPlayMode(SoundDataListener.PlayMode.SELECTED);
		block = player.getMixer().next(1000).toArray(0, 1000);
		assertEquals(0.25, block[100], 0.0);
		assertEquals(0.0, block[999], 0.0);

		// Without the loop the ramp plays whole again.
		settings.clearLoop(1);
		assertEquals(3.0, player.getTotalDuration(), 0.0);
	}

	@Test
	public void aMixAndItsStemsArePlayedAndExported() throws Exception {
		// A mix of 4000 frames and its two stems, 0.25 and 0.5, as WAV files.
		AudioScene<?> scene = new AudioScene<>(null, 120.0, 2, 0, 1000);
		File mix = folder.newFile("mix.wav");
		File stem0 = folder.newFile("stem0.wav");
		File stem1 = folder.newFile("stem1.wav");
		wave(4000, i -> 0.25).save(stem0);
		wave(4000, i -> 0.5).save(stem1);
		wave(4000, i -> 0.75).save(mix);

		ScheduledOutputAudioPlayer player = new ScheduledOutputAudioPlayer(new SampleMixer(2), 1000, 1000, null);
		PlayerSettingsManager settings = new PlayerSettingsManager(scene, 2, true);
		settings.setAudioPlayer(player);
		settings.setSettings(0, new SoundData(mix.getPath(), List.of(stem0.getPath(), stem1.getPath())));

		// 4 s is two measures, the auto loop; the mix is what plays and what is exported.
		assertEquals(2.0, settings.getSettings(0).getLoopLength(), 0.0);
		assertEquals(4.0, player.getTotalDuration(), 0.0);
		assertEquals(0.75, player.getMixer().next(1000).toDouble(999), 1e-4);
		assertEquals(List.of(mix), player.getExportFiles());
		assertEquals(List.of(stem1), player.getExportFiles(1));
		assertEquals(4000, WaveData.load(player.getExportFiles(0).get(0)).getFrameCount());

		settings.clearSettings(0);
		assertEquals(0.0, player.getTotalDuration(), 0.0);
	}
}
