/*
 * Tests live playback of a pattern edit through the player: beginning a live run hands channel 0
 * of the player to the owner as a row target, what is written into the row is what the player
 * plays, looped to the measures that cover the pattern; a pattern too long for any loop is refused.
 */
package com.galbenia.audio.pattern.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import com.galbenia.audio.PlayerSettingsManager;
import org.galbenia.studio.AudioScene;
import org.galbenia.studio.SampleMixer;
import org.galbenia.studio.ScheduledOutputAudioPlayer;
import org.junit.Test;

/**
 * Tests {@link PlayerLivePlaybackHandle} with {@link PlayerRowTarget}.
 */
public class PlayerLivePlaybackHandleTest {
	@Test
	public void aPatternEditWrittenIntoTheRowIsPlayed() {
		// 120 BPM: a measure is 2 s, 2000 frames at 1000 Hz; rows hold 4000 frames.
		AudioScene<?> scene = new AudioScene<>(null, 120.0, 2, 0, 1000);
		PlayerSettingsManager settings = new PlayerSettingsManager(scene, 2, true);
		ScheduledOutputAudioPlayer player = new ScheduledOutputAudioPlayer(new SampleMixer(2, 4000), 1000, 500, null);
		PlayerLivePlaybackHandle handle = new PlayerLivePlaybackHandle(settings, () -> settings.setAudioPlayer(player));
		AtomicInteger changes = new AtomicInteger();
		handle.setChannelChanged(changes::incrementAndGet);
		LiveChannelOwner owner = () -> { };

		// 1.5 s of pattern needs one measure, 2 s, which fits the 4 s row.
		LivePlaybackTarget target = handle.beginLive(owner, 1.5);
		assertNotNull(target);
		assertEquals(1, changes.get());
		assertEquals(4000, target.rowFrames());
		assertEquals(2.0, target.loopSeconds(), 0.0);
		assertEquals(500 + 256, target.guardFrames(256));

		double[] edit = new double[2000];
		Arrays.fill(edit, 0.5);
		target.write(edit, 0, 1000, 1200); // rows 1000 to 2199; the loop plays to 1999
		player.play();
		double[] first = player.getMixer().next(1500).toArray(0, 1500);
		assertEquals(0.0, first[999], 0.0);
		assertEquals(0.5, first[1000], 0.0);
		assertEquals(1500.0, target.readPosition(), 0.0);
		assertEquals(0.5, player.getMixer().next(500).toArray(0, 500)[499], 0.0);
		assertEquals(0.0, player.getMixer().next(1).toDouble(0), 0.0); // looped to frame 0
		double[] tail = target.read(2199, 2);
		assertEquals(0.5, tail[0], 0.0);  // written beyond the loop, kept in the row
		assertEquals(0.0, tail[1], 0.0);
		assertEquals(0.0, target.read(3999, 2)[1], 0.0); // past the row's end

		// An 80 s pattern fits no loop of 32 measures or fewer; the owner keeps the channel.
		assertFalse(handle.updateLive(owner, 80.0));
		assertTrue(handle.updateLive(owner, 3.0));
		assertEquals(4.0, target.loopSeconds(), 0.0);
		assertNull(handle.beginLive(() -> { }, 80.0));
		assertEquals(2, changes.get());

		handle.endLive(owner);
		assertFalse(settings.isLive());
		assertEquals(0.0, target.read(1500, 1)[0], 0.0); // the channel is unloaded
	}
}
