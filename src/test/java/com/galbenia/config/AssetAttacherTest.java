/*
 * Checks AssetAttacher's command line: it adds a group with each file's name, URL, size and MD5 to
 * an existing config file, keeps what the file already held, and refuses a wrong argument count, a
 * missing config file or a missing folder with the messages and exit code it defines.
 */
package com.galbenia.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The success paths call AssetAttacher directly in this JVM, while the paths that end in
 * System.exit run in a child JVM so the exit cannot stop the test runner.
 */
public class AssetAttacherTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/** Runs AssetAttacher's main in its own JVM, since its errors end with System.exit. */
	private static Process run(String... args) throws IOException {
		// Four fixed slots (the java executable, -cp, the class path and the main class) come
		// before the arguments; for example, three arguments make a command of seven elements.
		String[] cmd = new String[args.length + 4];
		cmd[0] = Path.of(System.getProperty("java.home"), "bin", "java").toString();
		cmd[1] = "-cp";
		cmd[2] = System.getProperty("java.class.path");
		cmd[3] = AssetAttacher.class.getName();
		System.arraycopy(args, 0, cmd, 4, args.length);
		// Standard output is discarded, so only the error stream is read and a full output pipe
		// cannot stall the child.
		return new ProcessBuilder(cmd).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
	}

	/**
	 * The error stream is read to its end before waitFor; reading it first keeps the child from
	 * blocking on a full error pipe.
	 */
	private static String stderr(Process p) throws Exception {
		String err = new String(p.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
		p.waitFor();
		return err;
	}

	@Test
	public void mainAddsGroupWithSizeAndMd5() throws Exception {
		File config = tmp.newFile("config.json");
		// The config already holds a field, so the test can check that the field survives the
		// rewrite.
		Files.writeString(config.toPath(), "{\"eventUrl\":\"http://127.0.0.1:9/events\"}");
		File assets = tmp.newFolder("assets");
		Files.writeString(assets.toPath().resolve("hello.txt"), "hello");
		// This zero-byte file checks that size 0 and its digest are recorded rather than the file
		// being skipped.
		Files.write(assets.toPath().resolve("empty.bin"), new byte[0]);
		Files.createDirectory(assets.toPath().resolve("nested"));

		// main is called in-process here; the test continues afterwards, which shows that valid
		// arguments return without exiting.
		AssetAttacher.main(new String[] { config.getPath(), assets.getPath(), "https://cdn.example/models", "voices" });

		JsonNode root = new ObjectMapper().readTree(config);
		assertEquals("http://127.0.0.1:9/events", root.get("eventUrl").asText());
		assertEquals(1, root.get("assetGroups").size());

		JsonNode group = root.get("assetGroups").get(0);
		assertEquals("voices", group.get("name").asText());
		// The version is not one of the arguments, so 1.0.0 is the value the attacher fills in
		// itself.
		assertEquals("1.0.0", group.get("version").asText());
		// Only the two regular files: the sub-folder is not walked.
		assertEquals(2, group.get("assets").size());

		JsonNode hello = group.get("assets").get("hello.txt");
		assertEquals("https://cdn.example/models/hello.txt", hello.get("url").asText());
		assertEquals(5, hello.get("size").asLong());
		// This is the expected hex digest of the five bytes written to hello.txt.
		assertEquals("5d41402abc4b2a76b9719d911017c592", hello.get("md5").asText());

		JsonNode empty = group.get("assets").get("empty.bin");
		assertEquals(0, empty.get("size").asLong());
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", empty.get("md5").asText());
	}

	@Test
	public void secondRunAppendsAnotherGroup() throws Exception {
		File config = tmp.newFile("config.json");
		Files.writeString(config.toPath(), "{}");
		File assets = tmp.newFolder("assets");
		Files.writeString(assets.toPath().resolve("a"), "a");

		AssetAttacher attacher = new AssetAttacher();
		// Two runs with the same group name and prefix.
		attacher.attachAssets(config.getPath(), assets.getPath(), "https://cdn.example/", "g");
		attacher.attachAssets(config.getPath(), assets.getPath(), "https://cdn.example/", "g");

		JsonNode groups = new ObjectMapper().readTree(config).get("assetGroups");
		// The second run appends a group with the same name instead of replacing the first one.
		assertEquals(2, groups.size());
		// A prefix already ending in a slash gets no second one.
		assertEquals("https://cdn.example/a", groups.get(1).get("assets").get("a").get("url").asText());
	}

	@Test
	public void missingArgumentGivesUsage() throws Exception {
		// Only three of the four required arguments are given.
		Process p = run("config.json", "assets", "https://cdn.example/");
		String err = stderr(p);
		assertEquals(1, p.exitValue());
		assertTrue(err, err.startsWith("Usage: java AssetAttacher <config-file> <assets-directory> <url-prefix> <asset-group-name>"));
	}

	@Test
	public void missingConfigOrFolderFailsAndLeavesFile() throws Exception {
		File assets = tmp.newFolder("assets");
		// The config path names a file that was never created, so main reports the missing config
		// and exits with code 1.
		Process p = run(new File(tmp.getRoot(), "absent.json").getPath(), assets.getPath(), "u", "g");
		String err = stderr(p);
		assertEquals(1, p.exitValue());
		assertTrue(err, err.startsWith("Error: Config file not found: "));

		File config = tmp.newFile("config.json");
		Files.writeString(config.toPath(), "{}");
		// The missing folder is tried through attachAssets, which throws an IOException instead of
		// exiting.
		IOException e = assertThrows(IOException.class, () -> new AssetAttacher()
				.attachAssets(config.getPath(), new File(tmp.getRoot(), "none").getPath(), "u", "g"));
		assertTrue(e.getMessage().startsWith("Directory not found or not a directory: "));
		// The config is still exactly "{}", so nothing is written when the folder check fails.
		assertEquals("{}", Files.readString(config.toPath()));
	}

	@Test
	public void unknownFieldInConfigIsRefused() throws Exception {
		File config = tmp.newFile("config.json");
		Files.writeString(config.toPath(), "{\"colour\":\"red\"}");
		File assets = tmp.newFolder("assets");

		assertThrows(IOException.class, () -> new AssetAttacher()
				.attachAssets(config.getPath(), assets.getPath(), "u", "g"));
		// Parsing rejects the unknown field, and the file is left without any asset group written
		// into it.
		assertFalse(Files.readString(config.toPath()).contains("assetGroups"));
	}
}
