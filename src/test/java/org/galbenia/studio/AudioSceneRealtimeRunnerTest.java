/*
 * Tests real-time playback of a scene: the runner renders blocks ahead, and what it writes to the
 * output matches the offline render of the same frames, also after a retarget and round a loop.
 */
package org.galbenia.studio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.galbenia.audio.WaveOutput;
import org.galbenia.audio.data.WaveData;
import org.galbenia.collect.PackedCollection;
import org.galbenia.studio.health.MultiChannelAudioOutput;
import org.junit.Test;

/**
 * Tests {@link AudioSceneRealtimeRunner}.
 */
public class AudioSceneRealtimeRunnerTest {
	@Test
	public void rendersAheadAndMatchesTheOfflineRender() throws Exception {
		AudioScene<?> scene = AudioSceneTest.scene(AudioSceneTest.ramp());
		double[] offline = scene.renderChannel(1, 4000).toArray();

		PackedCollection capture = new PackedCollection(2, 2000);
		MultiChannelAudioOutput out = new MultiChannelAudioOutput(new WaveOutput(null, 16, new WaveData(capture, 1000)));
		AudioSceneRealtimeRunner runner = scene.runnerRealTime(out, List.of(1), 250, new RealtimeRunnerOptions().renderAheadSlots(3));

		runner.setup().get().run();
		assertEquals(3, runner.buffersRendered());
		assertEquals(0, runner.buffersConsumed());
		assertTrue(runner.isRingFull());

		Runnable tick = runner.tick().get();
		for (int i = 0; i < 8; i++) tick.run();
		assertEquals(8, runner.buffersConsumed());
		assertEquals(11, runner.buffersRendered());
		assertArrayEquals(Arrays.copyOfRange(offline, 0, 2000), capture.toArray(0, 2000), 0.0);
		assertArrayEquals(Arrays.copyOfRange(offline, 4000, 6000), capture.toArray(2000, 2000), 0.0);
	}

	@Test
	public void retargetAndLoopFollowTheWindow() throws Exception {
		AudioScene<?> scene = AudioSceneTest.scene(AudioSceneTest.ramp());
		double[] offline = scene.renderChannel(1, 4000).toArray();

		PackedCollection capture = new PackedCollection(2, 1000);
		MultiChannelAudioOutput out = new MultiChannelAudioOutput(new WaveOutput(null, 16, new WaveData(capture, 1000)));
		// a loop of 1100 frames: the note at frame 1000 is heard for 100 frames, then frame 0 again
		AudioSceneRealtimeRunner runner = scene.runnerRealTime(out, List.of(1), 100,
				new RealtimeRunnerOptions().loopFrames(1100).renderAheadSlots(2));
		runner.setup().get().run();

		boolean[] done = new boolean[1];
		runner.retarget(950, () -> done[0] = true);
		assertTrue(done[0]);
		Runnable tick = runner.tick().get();
		for (int i = 0; i < 3; i++) tick.run();

		double[] expected = new double[300];
		System.arraycopy(offline, 950, expected, 0, 150);   // frames 950 .. 1099
		System.arraycopy(offline, 0, expected, 150, 150);   // wrapped to 0 .. 149
		assertArrayEquals(expected, capture.toArray(0, 300), 0.0);
		assertEquals(150, runner.getWindow().position(runner.buffersConsumed() * 100)); // 950 + 300 - 1100
	}
}
