/*
 * Test support for the job tests: git in a directory, a bare origin repository with one commit on
 * master, small scripts that start a stand-in (the coding-agent command, the container engine)
 * on this JVM's classpath, and a container stand-in image whose /app/lib holds that classpath.
 */
package io.flowtree.jobs;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Builds the repositories and stand-in commands the job tests use.
 */
public final class JobsTestSupport {
	private JobsTestSupport() { }

	/**
	 * Runs git and returns its trimmed output.
	 *
	 * @param dir the directory git runs in
	 * @param args the git arguments
	 * @return the trimmed standard output
	 */
	public static String git(File dir, String... args) throws IOException, InterruptedException {
		List<String> command = new ArrayList<>(List.of("git", "-c", "user.name=Test", "-c", "user.email=test@example.com"));
		command.addAll(List.of(args));
		Process p = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (p.waitFor() != 0) throw new IOException("git " + String.join(" ", args) + ": " + out);
		return out.trim();
	}

	/**
	 * Makes a bare repository whose master holds README.md ("start").
	 *
	 * @param root a scratch directory
	 * @return the bare repository
	 */
	public static File originWithCommit(File root) throws IOException, InterruptedException {
		File origin = new File(root, "origin.git");
		File seed = new File(root, "seed");
		origin.mkdirs();
		seed.mkdirs();
		git(origin, "init", "--quiet", "--bare", "--initial-branch=master");
		git(seed, "init", "--quiet", "--initial-branch=master");
		Files.writeString(new File(seed, "README.md").toPath(), "start\n");
		git(seed, "add", "README.md");
		git(seed, "commit", "--quiet", "-m", "start");
		git(seed, "remote", "add", "origin", origin.getAbsolutePath());
		git(seed, "push", "--quiet", "origin", "master");
		return origin;
	}

	/**
	 * Clones a repository and sets a committer.
	 *
	 * @param origin the repository
	 * @param dir where the clone goes
	 * @return the clone
	 */
	public static File clone(File origin, File dir) throws IOException, InterruptedException {
		git(dir.getParentFile(), "clone", "--quiet", origin.getAbsolutePath(), dir.getAbsolutePath());
		git(dir, "config", "user.name", "Test");
		git(dir, "config", "user.email", "test@example.com");
		return dir;
	}

	/**
	 * Writes a script that runs a stand-in's main class on this JVM's classpath.
	 *
	 * @param dir where the script goes
	 * @param name the script's name
	 * @param mainClass the stand-in's main class
	 * @param env variables the script exports first
	 * @return the script
	 */
	public static Path standInScript(File dir, String name, String mainClass, Map<String, String> env)
			throws IOException {
		StringBuilder s = new StringBuilder("#!/bin/sh\n");
		env.forEach((k, v) -> s.append("export ").append(k).append("='").append(v).append("'\n"));
		s.append("exec '").append(Path.of(System.getProperty("java.home"), "bin", "java")).append("' -cp '")
				.append(absoluteClassPath()).append("' ").append(mainClass).append(" \"$@\"\n");
		Path script = dir.toPath().resolve(name);
		Files.writeString(script, s.toString());
		script.toFile().setExecutable(true);
		return script;
	}

	/**
	 * Makes an image folder for the container stand-in whose {@code app/lib} links every entry of
	 * this JVM's classpath, in order, so the worker runs in it.
	 *
	 * @param image the image folder
	 */
	public static void workerImage(File image) throws IOException {
		File lib = new File(image, "app/lib");
		lib.mkdirs();
		int n = 0;
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			Path target = Path.of(entry).toAbsolutePath();
			Files.createSymbolicLink(lib.toPath().resolve(String.format("%03d-%s", n++, target.getFileName())), target);
		}
	}

	/** @return this JVM's classpath with every entry made absolute */
	static String absoluteClassPath() {
		List<String> entries = new ArrayList<>();
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			entries.add(Path.of(entry).toAbsolutePath().toString());
		}
		return String.join(File.pathSeparator, entries);
	}

	/**
	 * Writes the coding-agent stand-in script and points the "claude" runner at it.
	 *
	 * @param dir where the script goes
	 * @return the script
	 */
	public static Path useClaudeStandIn(File dir) throws IOException {
		Path script = standInScript(dir, "claude", "io.flowtree.jobs.standin.ClaudeStandIn", Map.of());
		System.setProperty("flowtree.claude.command", script.toString());
		return script;
	}
}
