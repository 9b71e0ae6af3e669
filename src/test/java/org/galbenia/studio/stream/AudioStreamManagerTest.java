/*
 * Tests the local audio server: it starts on a free loopback port, pumps a stream that plays a
 * sample through its mixer (a muted slot is not heard), and hands out what the stream played; a stream
 * made for device groups plays on each group's line only its own channels, in step with the whole
 * mix that the recording and the shared line receive.
 */
package org.galbenia.studio.stream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;

import org.galbenia.audio.data.WaveData;
import org.galbenia.collect.PackedCollection;
import org.galbenia.studio.StreamingAudioPlayer;
import org.junit.Test;

/**
 * Tests {@link AudioStreamManager}.
 */
public class AudioStreamManagerTest {
	private static WaveData constant(double value, int frames) {
		PackedCollection data = new PackedCollection(1, frames);
		for (int i = 0; i < frames; i++) data.setMem(i, value * (i % 2 == 0 ? 1 : -1));
		return new WaveData(data, 1000);
	}

	@Test
	public void aStreamPlaysIntoItsMixerAndIsServedOnLoopback() throws Exception {
		AudioStreamManager manager = new AudioStreamManager(0, 1000);
		try {
			manager.start();
			StreamingAudioPlayer stream = manager.createStream("live", 2, null, StreamingAudioPlayer.OutputMode.SHARED);
			stream.getPlayer().load(0, constant(0.25, 2048));
			stream.getPlayer().load(1, constant(0.5, 2048));
			stream.getPlayer().setMuted(1, true);
			// The running server pumps the stream: a block of 1024 frames each 1.024 s at this rate.
			stream.getPlayer().play();
			for (int i = 0; i < 200 && manager.getLine("live").getFramesWritten() < 2048; i++) Thread.sleep(50);

			URL base = new URL("http://127.0.0.1:" + manager.getPort());
			HttpURLConnection list = (HttpURLConnection) new URL(base, "/streams").openConnection();
			try (InputStream in = list.getInputStream()) {
				assertEquals("[\"live\"]", new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}

			File wav = File.createTempFile("served", ".wav");
			try (InputStream in = new URL(base, "/stream/live").openStream()) {
				Files.copy(in, wav.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			WaveData served = WaveData.load(wav);
			int frames = served.getFrameCount();
			assertTrue(frames >= 2048);
			assertEquals(0.25, served.getChannelArray(0)[10], 1e-3);
			assertEquals(-0.25, served.getChannelArray(1)[frames - 1], 1e-3);

			HttpURLConnection missing = (HttpURLConnection) new URL(base, "/stream/other").openConnection();
			assertEquals(404, missing.getResponseCode());
		} finally {
			manager.stop();
		}
	}

	@Test
	public void eachDeviceGroupPlaysOnlyItsChannels() {
		AudioStreamManager manager = new AudioStreamManager(0, 1000);
		StreamOutputLine first = new StreamOutputLine(1000, 2048);
		StreamOutputLine second = new StreamOutputLine(1000, 2048);
		StreamOutputLine recording = new StreamOutputLine(1000, 2048);
		Map<String, AudioStreamManager.DeviceGroup> groups = new LinkedHashMap<>();
		groups.put(":1", new AudioStreamManager.DeviceGroup(first, 0));
		groups.put("Device:2", new AudioStreamManager.DeviceGroup(second, 1));
		try {
			// As AudioView.initPlayer does: the stream for the groups, then direct mode
			StreamingAudioPlayer stream = manager.createMultiDeviceStream("live", 2, recording,
					StreamingAudioPlayer.OutputMode.DIRECT, groups);
			stream.setDirectMode();

			// Channel 0 a ramp of 1500 frames (the loop), channel 1 a level of 1000 frames
			PackedCollection ramp = new PackedCollection(1500);
			for (int i = 0; i < 1500; i++) ramp.setMem(i, i / 10000.0);
			stream.getPlayer().load(0, new WaveData(ramp, 1000));
			stream.getPlayer().load(1, constant(0.5, 1000));
			stream.getPlayer().play();
			stream.pump();
			stream.pump();

			double[] zero = new double[2048], one = new double[2048], both = new double[2048];
			for (int f = 0; f < 2048; f++) {
				int p = f % 1500;
				zero[f] = p / 10000.0;
				one[f] = p < 1000 ? 0.5 * (p % 2 == 0 ? 1 : -1) : 0;
				both[f] = zero[f] + one[f];
			}
			assertArrayEquals(zero, first.snapshot().getChannelArray(1), 1e-6);
			assertArrayEquals(one, second.snapshot().getChannelArray(0), 1e-6);
			assertArrayEquals(both, recording.snapshot().getChannelArray(0), 1e-6);

			// In DAW mode the whole mix goes to the shared line and none to the devices
			stream.setDawMode();
			stream.pump();
			assertEquals(1024, manager.getLine("live").getFramesWritten());
			assertEquals(2048, first.getFramesWritten());
			assertEquals(2048, second.getFramesWritten());
		} finally {
			manager.stop();
		}
	}
}
