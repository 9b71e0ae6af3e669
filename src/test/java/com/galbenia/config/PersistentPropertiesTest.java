/*
 * Checks that the sample rate and hardware driver chosen in the Settings window reach the next
 * start: PersistentProperties writes app.properties when the process ends, and the next start
 * (as Rings.main does) applies them as system properties. Each start is a child JVM; without a
 * saved choice the defaults 44100 and "*" apply.
 */
package com.galbenia.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class PersistentPropertiesTest {
	@Test
	public void choicesSavedAtExitApplyAtNextStart() throws Exception {
		File local = Files.createTempDirectory("rings-properties").toFile();
		assertEquals("44100 *", start(local, "48000", "native"));
		assertTrue(new File(local, "app.properties").exists());
		assertEquals("48000 native", start(local));
	}

	/**
	 * A start in a child JVM: applies the saved properties as Rings.main does, prints the sample
	 * rate and driver in effect, then stores the given choices as the Settings window does.
	 */
	public static void main(String[] args) {
		PersistentProperties.applyHardwareProperties();
		PersistentProperties.applyAudioProperties();
		System.out.println(System.getProperty(AudioProperties.AR_AUDIO_SAMPLE_RATE.name()) + " "
				+ System.getProperty(HardwareProperties.AR_HARDWARE_DRIVER.name()));
		if (args.length == 2) {
			PersistentProperties.setProperty(AudioProperties.AR_AUDIO_SAMPLE_RATE, args[0]);
			PersistentProperties.setProperty(HardwareProperties.AR_HARDWARE_DRIVER, args[1]);
		}
	}

	private static String start(File local, String... choices) throws Exception {
		List<String> command = new ArrayList<>(List.of(
				new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"),
				"-DAR_LOCAL_DESTINATION=" + local, "-DAR_SHARED_DESTINATION=" + local,
				PersistentPropertiesTest.class.getName()));
		command.addAll(List.of(choices));
		Process process = new ProcessBuilder(command).start();
		String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(process.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, process.exitValue());
		return out.lines().filter(l -> l.matches("\\S+ \\S+")).reduce((a, b) -> b).orElse(out);
	}
}
