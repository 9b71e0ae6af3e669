/*
 * Checks the letters of the command line as Rings.main reads them, in a child JVM since l and h
 * end the process: l prints the licence and exits, h prints the usage and exits, and any other
 * letter prints "Unknown option" and the start goes on to the next letter.
 */
package com.galbenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class RingsOptionsTest {
	@Test
	public void licenceAndUsageExitUnknownLettersGoOn() throws Exception {
		String licence = run("l");
		assertTrue(licence, licence.startsWith("Copyright 2026 Alex Example\n"));
		assertTrue(licence, licence.contains("Licensed under the Apache License, Version 2.0"));
		assertFalse("no banner after the licence", licence.contains(Rings.vers));

		assertEquals(Rings.help + "\n", run("h"));

		// x and q are reported and the start goes on to h, which ends it.
		assertEquals("Unknown option: x\nUnknown option: q\n" + Rings.help + "\n", run("xqh"));
	}

	/** Runs Rings.main with the argument in a child JVM and returns what it printed; it must exit with 0. */
	private static String run(String argument) throws Exception {
		File local = Files.createTempDirectory("rings-options").toFile();
		Process process = new ProcessBuilder(List.of(
				new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"),
				"-DAR_LOCAL_DESTINATION=" + local, "-DAR_SHARED_DESTINATION=" + local,
				Rings.class.getName(), argument)).redirectErrorStream(true).start();
		String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(process.waitFor(60, TimeUnit.SECONDS));
		assertEquals(out, 0, process.exitValue());
		return out;
	}
}
