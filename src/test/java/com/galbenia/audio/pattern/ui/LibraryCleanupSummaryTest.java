/*
 * Tests of the cleanup summary LibraryController shows before freeing disk space: retired engine
 * files found under an assets folder the test makes are merged into one report, the bytes freed
 * are given in whole megabytes, and deleting removes them; an empty scan adds nothing.
 */
package com.galbenia.audio.pattern.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Tests {@link LibraryCleanupSummary} over {@link RetiredAssetCleanup}.
 */
public class LibraryCleanupSummaryTest {
	@Rule public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void retiredFilesAreReportedInMegabytesAndDeleted() throws Exception {
		Path assets = folder.newFolder("assets").toPath();
		Path dit = Files.createDirectories(assets.resolve("stable-audio-dit/weights"));
		Files.write(dit.resolve("a.bin"), new byte[3_000_000]);
		Files.write(assets.resolve("stable-audio-dit/b.bin"), new byte[500_000]);
		Files.createDirectories(assets.resolve("kept"));

		RetiredAssetCleanup retired = RetiredAssetCleanup.scan(assets, List.of("stable-audio-dit", "gone"));
		RetiredAssetCleanup none = RetiredAssetCleanup.scan(assets, List.of("gone"));
		LibraryCleanupSummary summary = LibraryCleanupSummary.of(retired, none, null);

		assertTrue(summary.hasData());
		assertEquals(1, summary.sections().size());
		assertEquals(3_500_000L, summary.totalBytes());
		// 3,500,000 / 1,048,576 = 3.34, reported as about 3 MB.
		String message = summary.message();
		assertTrue(message, message.startsWith("1 set of sound engine files"));
		assertTrue(message, message.contains("Together they use about 3 MB."));
		assertTrue(message, message.contains("delete them and free disk space?"));

		assertEquals(1, summary.delete());
		assertFalse(Files.exists(assets.resolve("stable-audio-dit")));
		assertTrue(Files.exists(assets.resolve("kept")));
	}

	@Test
	public void smallOrEmptyCleanups() throws Exception {
		Path assets = folder.newFolder("assets").toPath();
		Files.write(Files.createDirectories(assets.resolve("stable-audio-dit")).resolve("x"), new byte[1000]);
		LibraryCleanupSummary small = LibraryCleanupSummary.of(
				RetiredAssetCleanup.scan(assets, List.of("stable-audio-dit")));
		assertTrue(small.message(), small.message().contains("less than 1 MB"));

		// An empty group directory holds no bytes, so nothing is offered.
		Files.createDirectories(assets.resolve("empty"));
		LibraryCleanupSummary empty = LibraryCleanupSummary.of(RetiredAssetCleanup.scan(assets, List.of("empty")));
		assertFalse(empty.hasData());
		assertEquals(0L, empty.totalBytes());
		assertFalse(empty.message().contains("free disk space"));
		assertTrue(new File(assets.toFile(), "empty").exists());
	}
}
