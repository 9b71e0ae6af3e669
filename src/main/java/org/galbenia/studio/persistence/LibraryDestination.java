/*
 * A folder in the local destination where library data is kept under a name ("library",
 * "models", "recordings"). The library itself can be saved there as a length-delimited series of
 * WaveDetailData in numbered files ("<name>_<n>.bin", the form used before the protobuf store) and
 * loaded back; recordings keep their groups there; temporary files go in its "tmp" folder, which
 * cleanup empties; delete removes everything. An appending destination never removes earlier
 * library files when saving.
 */
package org.galbenia.studio.persistence;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.galbenia.audio.AudioLibrary;
import org.galbenia.audio.api.Audio;
import org.galbenia.audio.data.WaveDetails;
import org.galbenia.io.SystemUtils;

/**
 * Where a kind of library data is kept.
 */
public class LibraryDestination {
	/** The folder of the default sample library, under the shared destination. */
	public static final String DEFAULT_LIBRARY = "Samples";

	/** Details written per library file. */
	public static int recordsPerFile = 2048;

	private final String prefix;
	private final boolean append;
	private final File directory;

	/** A destination of the given name in the local destination. */
	public LibraryDestination(String prefix) {
		this(prefix, false);
	}

	/**
	 * @param prefix the name of the destination
	 * @param append true when saving must keep the files written before
	 */
	public LibraryDestination(String prefix, boolean append) {
		this(new File(SystemUtils.getLocalDestination(prefix)), prefix, append);
	}

	/** A destination in the given folder. */
	public LibraryDestination(File directory, String prefix, boolean append) {
		this.directory = directory;
		this.prefix = prefix;
		this.append = append;
	}

	/** The folder of the default sample library, created when missing. */
	public static Path getDefaultLibraryRoot() {
		return SystemUtils.ensureDirectoryExists(Path.of(SystemUtils.getSharedDestination(DEFAULT_LIBRARY)));
	}

	/** The name of the destination. */
	public String getPrefix() { return prefix; }

	/** Whether saving keeps earlier files. */
	public boolean isAppend() { return append; }

	/** The folder of the destination, created when missing. */
	public File getDirectory() {
		SystemUtils.ensureDirectoryExists(directory.toPath());
		return directory;
	}

	/** A new file in the destination's temporary folder, named after the given key. */
	public File getTemporaryFile(String key, String extension) {
		File tmp = new File(getDirectory(), "tmp");
		SystemUtils.ensureDirectoryExists(tmp.toPath());
		return new File(tmp, key + extension);
	}

	/** The library files of the destination, in the order they were written. */
	public List<File> getLibraryFiles() {
		File[] files = getDirectory().listFiles(f -> f.isFile()
				&& f.getName().startsWith(prefix + "_")
				&& f.getName().endsWith(AudioLibraryPersistence.EXTENSION));
		if (files == null) return List.of();

		Arrays.sort(files, Comparator.comparingInt(LibraryDestination::sequence).thenComparing(File::getName));
		return Arrays.asList(files);
	}

	private static int sequence(File f) {
		String name = f.getName();
		String n = name.substring(name.lastIndexOf('_') + 1, name.length() - AudioLibraryPersistence.EXTENSION.length());
		try {
			return Integer.parseInt(n);
		} catch (NumberFormatException e) {
			return Integer.MAX_VALUE;
		}
	}

	/**
	 * Reads the stored details of the library files into the library.
	 *
	 * @throws UncheckedIOException when a file cannot be read
	 */
	public void load(AudioLibrary library) {
		for (Audio.WaveDetailData d : readAll()) {
			library.include(AudioLibraryPersistence.decode(d));
		}
	}

	/** Every stored details record of the library files. */
	public List<Audio.WaveDetailData> readAll() {
		List<Audio.WaveDetailData> all = new ArrayList<>();
		for (File f : getLibraryFiles()) {
			try {
				all.addAll(AudioLibraryPersistence.readDelimited(f));
			} catch (IOException e) {
				throw new UncheckedIOException("Unable to read " + f, e);
			}
		}
		return all;
	}

	/**
	 * Writes the persistent details of the library (without audio) to library files. Unless
	 * appending, the earlier library files are replaced.
	 *
	 * @throws UncheckedIOException when a file cannot be written
	 */
	public void save(AudioLibrary library) {
		List<File> earlier = getLibraryFiles();
		int next = append ? earlier.stream().mapToInt(LibraryDestination::sequence)
				.filter(i -> i != Integer.MAX_VALUE).max().orElse(-1) + 1 : 0;

		List<Audio.WaveDetailData> batch = new ArrayList<>();
		List<File> written = new ArrayList<>();
		try {
			for (WaveDetails details : (Iterable<WaveDetails>) library.allDetails()::iterator) {
				if (!details.isPersistent()) continue;
				batch.add(AudioLibraryPersistence.encode(details, false));
				if (batch.size() >= recordsPerFile) {
					written.add(writeBatch(next++, batch));
					batch.clear();
				}
			}

			if (!batch.isEmpty()) written.add(writeBatch(next, batch));
		} catch (IOException e) {
			throw new UncheckedIOException("Unable to save the library to " + directory, e);
		}

		if (!append) {
			for (File f : earlier) {
				if (!written.contains(f)) f.delete();
			}
		}
	}

	private File writeBatch(int sequence, List<Audio.WaveDetailData> batch) throws IOException {
		File f = new File(getDirectory(), prefix + "_" + sequence + AudioLibraryPersistence.EXTENSION);
		File tmp = new File(getDirectory(), f.getName() + ".tmp");
		AudioLibraryPersistence.writeDelimited(tmp, batch);
		Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return f;
	}

	/** Empties the temporary folder. */
	public void cleanup() {
		deleteTree(new File(directory, "tmp"));
	}

	/** Removes everything in the destination. */
	public void delete() {
		deleteTree(directory);
	}

	private static void deleteTree(File root) {
		if (!root.exists()) return;

		try (Stream<Path> paths = Files.walk(root.toPath())) {
			paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		} catch (IOException e) {
			throw new UncheckedIOException("Unable to delete " + root, e);
		}
	}
}
