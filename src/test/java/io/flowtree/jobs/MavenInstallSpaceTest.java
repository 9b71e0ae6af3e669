/*
 * The Maven install space: each job gets its own split local-repository prefix passed to Maven
 * through MAVEN_ARGS, spaces older than the maximum age are swept, and a job's space is removed on
 * release.
 */
package io.flowtree.jobs;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Each test checks the per-job install space in a temporary folder that stands in for the local
 * Maven repository.
 */
public class MavenInstallSpaceTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void eachJobGetsItsOwnSpace() {
		Path repo = tmp.getRoot().toPath();
		// The job id "task 7/a" becomes the folder name task_7_a under flowtree-jobs, with both
		// the space and the slash replaced.
		MavenInstallSpace space = new MavenInstallSpace(repo, "task 7/a");
		// A mutable map with MAVEN_ARGS already set, because applyTo writes into it.
		Map<String, String> env = new HashMap<>(Map.of(MavenInstallSpace.MAVEN_ARGS, "-B"));
		space.applyTo(env);

		assertEquals(repo.resolve("flowtree-jobs/task_7_a"), space.getPath());
		// The existing "-B" is kept, and the split and local-prefix properties are appended after
		// it, separated by spaces.
		assertEquals("-B -Daether.enhancedLocalRepository.split=true"
				+ " -Daether.enhancedLocalRepository.localPrefix=flowtree-jobs/task_7_a", env.get("MAVEN_ARGS"));
		// The repository root itself, not the job's folder, is exported under
		// LOCAL_REPOSITORY_ENV.
		assertEquals(repo.toString(), env.get(MavenInstallSpace.LOCAL_REPOSITORY_ENV));
	}

	@Test
	public void sweepsSpacesOlderThanTheMaxAgeAndReleasesItsOwn() throws Exception {
		Path repo = tmp.getRoot().toPath();
		// A fixed now, so every age below is exact.
		Instant now = Instant.parse("2026-01-10T12:00:00Z");
		Path old = Files.createDirectories(repo.resolve("flowtree-jobs/old/org/x"));
		Files.writeString(old.resolve("x.jar"), "x");
		// The time is set after the folder's contents exist, so old is 49 hours old when the sweep
		// runs.
		Files.setLastModifiedTime(repo.resolve("flowtree-jobs/old"), FileTime.from(now.minus(Duration.ofHours(49))));
		Path recent = Files.createDirectories(repo.resolve("flowtree-jobs/recent"));
		// At 47 hours, recent is under the 48-hour maximum and must stay.
		Files.setLastModifiedTime(recent, FileTime.from(now.minus(Duration.ofHours(47))));
		MavenInstallSpace own = new MavenInstallSpace(repo, "own");
		Files.createDirectories(own.getPath());
		// Nine days old, yet the space's own folder must survive the sweep.
		Files.setLastModifiedTime(own.getPath(), FileTime.from(now.minus(Duration.ofDays(9))));

		// The count of swept spaces is 1: only old is removed.
		assertEquals(1, own.sweepExpired(now, Duration.ofHours(48)));

		// The old space is deleted along with the files nested inside it.
		assertFalse(new File(repo.toFile(), "flowtree-jobs/old").exists());
		assertTrue(Files.isDirectory(recent));
		assertTrue(Files.isDirectory(own.getPath()));
		// Release removes this job's own space, which the sweep spared.
		own.release();
		assertFalse(Files.exists(own.getPath()));
	}
}
