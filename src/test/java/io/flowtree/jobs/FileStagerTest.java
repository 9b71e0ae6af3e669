/*
 * What a job stages: build output, tool litter and paths under a .ftignore marker are held back
 * always, sensitive paths (CI and agent settings) only while sensitive-file protection is on.
 */
package io.flowtree.jobs;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;

public class FileStagerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void holdsBackExcludedIgnoredAndSensitivePaths() throws Exception {
		File root = tmp.getRoot();
		new File(root, "scratch").mkdirs();
		Files.writeString(new File(root, "scratch/.ftignore").toPath(), "");
		List<String> changed = List.of("src/A.java", "target/A.class", "scratch/notes.txt",
				".github/workflows/ci.yml", "tools/ci/check.sh", "app.log", "docs/tools/ci.md");

		FileStager.StagingResult protectedRun = new FileStager(root, true).evaluate(changed);
		assertEquals(List.of("src/A.java", "docs/tools/ci.md"), protectedRun.getStagedFiles());
		assertEquals(List.of("target/A.class", "scratch/notes.txt", ".github/workflows/ci.yml",
				"tools/ci/check.sh", "app.log"), protectedRun.getSkippedFiles());

		FileStager.StagingResult unprotected = new FileStager(root, false).evaluate(changed);
		assertEquals(List.of("src/A.java", ".github/workflows/ci.yml", "tools/ci/check.sh", "docs/tools/ci.md"),
				unprotected.getStagedFiles());
	}
}
