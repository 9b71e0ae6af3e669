/*
 * Tests the realtime scene tester's main: started in a JVM of its own (JavaFX launches one
 * application per JVM) on a sample the test writes, it opens its window, plays the scene through
 * the default line (the paced stand-in here) for the seconds asked, closes and reports the blocks
 * it played.
 */
package com.galbenia.audio.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.galbenia.audio.data.WaveData;
import org.galbenia.collect.PackedCollection;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Tests {@link RealtimeSceneTester}.
 */
public class RealtimeSceneTesterTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void mainOpensItsWindowAndPlaysAScene() throws Exception {
		PackedCollection data = new PackedCollection(1, 4410);
		for (int i = 0; i < 4410; i++) data.setMem(i, Math.sin(i * 0.1) * 0.5);
		File sample = folder.newFile("tone.wav");
		new WaveData(data, 44100).save(sample);

		String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
		Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
				RealtimeSceneTester.class.getName(), "--seconds=0.5", sample.getPath())
				.redirectErrorStream(true).start();
		assertTrue("the tester did not close", p.waitFor(60, TimeUnit.SECONDS));
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(out, 0, p.exitValue());

		// 0.5 s at 44100 Hz in blocks of 1024 frames: the 22nd block passes 0.5 s.
		Matcher played = Pattern.compile("Played (\\d+) blocks").matcher(out);
		assertTrue(out, played.find());
		assertEquals(22, Integer.parseInt(played.group(1)));
	}
}
