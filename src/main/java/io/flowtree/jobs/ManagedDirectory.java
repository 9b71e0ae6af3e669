/*
 * A directory a job owns for a while and removes afterwards (such as a per-job Maven install
 * space): its path, and a delete that removes the whole tree.
 */
package io.flowtree.jobs;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/**
 * A directory removed with everything under it.
 */
public class ManagedDirectory {
	private final Path path;

	/**
	 * @param path the directory
	 */
	public ManagedDirectory(Path path) {
		this.path = path;
	}

	/** @return the directory */
	public Path getPath() { return path; }

	/**
	 * Deletes the directory and everything under it; a missing directory is not an error.
	 *
	 * @throws IOException when something cannot be deleted
	 */
	public void delete() throws IOException {
		if (!Files.exists(path)) return;
		List<Path> all;
		try (Stream<Path> walk = Files.walk(path)) {
			all = walk.sorted(Comparator.reverseOrder()).toList();
		}
		for (Path p : all) Files.deleteIfExists(p);
	}
}
