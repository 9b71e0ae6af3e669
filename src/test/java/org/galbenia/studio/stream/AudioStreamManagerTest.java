/*
 * Tests the local audio server: it starts on a free loopback port, a stream plays a sample through
 * its mixer (a muted slot is not heard), and the server hands out what the stream played.
 */
package org.galbenia.studio.stream;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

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
			stream.getPlayer().play();
			stream.pump();
			stream.pump();
			assertEquals(2048, manager.getLine("live").getFramesWritten());
			assertEquals(0.0, stream.getPlayer().getCurrentTime(), 0.0); // two blocks of 1024: the whole sample, looped to the start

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
			assertEquals(2048, served.getFrameCount());
			assertEquals(0.25, served.getChannelArray(0)[10], 1e-3);
			assertEquals(-0.25, served.getChannelArray(1)[2047], 1e-3);

			HttpURLConnection missing = (HttpURLConnection) new URL(base, "/stream/other").openConnection();
			assertEquals(404, missing.getResponseCode());
		} finally {
			manager.stop();
		}
	}
}
