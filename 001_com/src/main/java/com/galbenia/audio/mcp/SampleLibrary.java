package com.galbenia.audio.mcp;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import org.galbenia.audio.AudioLibrary;
import org.galbenia.audio.data.FileWaveDataProvider;

/**
 * Sample-library access for the sample tools.
 *
 * <p>Samples are enumerated from the {@link AudioLibrary}'s provider tree and named by
 * their path relative to the library root, so a returned name resolves back to the
 * same file through {@link #resolve(String)}.
 */
public class SampleLibrary {
	private final AudioLibrary library;
	private final Path root;

	/**
	 * @param library The application's sample library. {@code null} allowed, producing
	 *                an empty library; the tools then fail with a clear message.
	 */
	public SampleLibrary(AudioLibrary library) {
		// A library with no root counts as not loaded, so library and root are either both set or
		// both null.
		this.library = library == null || library.getRoot() == null ? null : library;
		// The root is canonicalized once so that every later startsWith check compares canonical
		// paths; a symlinked root would otherwise never contain its own files.
		this.root = this.library == null ? null : canonical(Path.of(this.library.getRoot().getResourcePath()));
	}

	/** Whether a sample library is loaded at all. */
	public boolean isLoaded() { return library != null; }

	/** The library root directory. @throws PatternRequestException if no library is loaded. */
	public File getRoot() {
		if (!isLoaded()) {
			throw new PatternRequestException(
					"No sample library is loaded in Rings; choose a library folder in the app "
							+ "and try again");
		}

		return root.toFile();
	}

	/**
	 * The samples whose {@linkplain #relativePath(String) relative paths} contain
	 * {@code query} (case-insensitively), sorted by path; a {@code null} or blank query
	 * matches everything. Samples are enumerated from the provider tree, not the disk.
	 */
	public List<LibrarySample> samples(String query) {
		// Called only for its check: it throws when no library is loaded.
		getRoot();
		String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
		List<LibrarySample> samples = new ArrayList<>();
		library.getRoot().children().forEach(node -> {
			// Each child node must supply a FileWaveDataProvider, or the cast throws
			// ClassCastException; nodes yielding null are skipped.
			FileWaveDataProvider provider = (FileWaveDataProvider) ((Supplier) node).get();
			if (provider == null) return;
			String path = relativePath(provider.getResourcePath());
			if (q.isEmpty() || path.toLowerCase(Locale.ROOT).contains(q)) {
				samples.add(new LibrarySample(path, provider));
			}
		});
		samples.sort(Comparator.comparing(LibrarySample::getPath));
		return samples;
	}

	/**
	 * Resolves a requested sample (relative to the root, or absolute) to a file, requiring
	 * it to be a regular file under the library root.
	 *
	 * @throws PatternRequestException if no library is loaded or the path is not a file
	 *                                 in the library
	 */
	public File resolve(String path) {
		getRoot();
		Path resolved = null;
		try {
			Path p = Path.of(path);
			// Canonicalizing before the containment check resolves "..", so "../other.wav" lands
			// outside the root and is rejected below.
			resolved = canonical(p.isAbsolute() ? p : root.resolve(p));
		} catch (InvalidPathException e) {
			// fall through to the structured error below
		}

		// Path.startsWith compares whole name elements, so a root "/lib" does not contain
		// "/lib2/a.wav".
		if (resolved == null || !resolved.startsWith(root) || !Files.isRegularFile(resolved)) {
			throw new PatternRequestException(
					"Sample '" + path + "' is not a file in the sample library at " + root
							+ "; call list_samples for the available paths");
		}

		return resolved.toFile();
	}

	/**
	 * The sample's reported name: the path relative to the library root with forward
	 * slashes, or the path unchanged if it does not lie under the root (or no library
	 * is loaded).
	 */
	public String relativePath(String path) {
		if (!isLoaded()) return path;

		// Paths that do not exist still canonicalize through the lexical fallback, so they can
		// still be relativized.
		Path file = canonical(Path.of(path));
		return file.startsWith(root)
				? root.relativize(file).toString().replace(File.separatorChar, '/')
				: path;
	}

	/**
	 * The path's canonical form (symlinks resolved, absolute, normalized), so that
	 * paths from different sources compare like-for-like. Paths that do not exist
	 * fall back to the lexically normalized absolute form.
	 */
	private static Path canonical(Path path) {
		try {
			// toRealPath needs the file to exist and resolves symlinks; otherwise the IOException
			// branch normalizes only lexically.
			return path.toRealPath();
		} catch (IOException e) {
			return path.toAbsolutePath().normalize();
		}
	}
}
