/*
 * Wraps an AudioLibrary as a read-only view addressed by path, for the MCP tools. The constructor
 * canonicalizes the library root once. Every public operation that needs the library first calls
 * getRoot, which turns a missing library into a readable PatternRequestException. Listing walks
 * the root's children, converts each file to a root-relative path with forward slashes, and
 * filters by a case-insensitive substring. It then either sorts by path or, for tag requests,
 * keeps only samples with a stored score and sorts by score. resolve maps client paths back to
 * files and rejects anything outside the canonical root.
 */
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
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import org.galbenia.audio.AudioLibrary;
import org.galbenia.audio.data.FileWaveDataProvider;
import org.galbenia.audio.data.TagModelVersion;
import org.galbenia.audio.data.WaveDetails;
import org.galbenia.audio.data.WaveTags;

/**
 * A read-only view of the loaded sample library, addressed by
 * library-relative paths.
 *
 * <p>A request can name a {@code samples} path, and the resolver here
 * guarantees that path names a real file inside the library and never
 * anything outside it.</p>
 */
public class SampleLibrary {
	private final AudioLibrary library;
	private final Path root;

	public SampleLibrary(AudioLibrary library) {
		// A library without a root counts as not loaded, so library and root are either both null
		// or both set.
		this.library = library == null || library.getRoot() == null ? null : library;
		// Resolve symlinks up front so traversal checks compare real locations.
		this.root = this.library == null ? null
				: canonical(Path.of(this.library.getRoot().getResourcePath()));
	}

	/** Whether a library is loaded at all. */
	public boolean isLoaded() { return library != null; }

	/** The library root, which anchors every relative path. */
	public File getRoot() {
		if (!isLoaded()) {
			throw new PatternRequestException("No sample library is loaded in Rings; "
					+ "choose a library folder in the app and try again");
		}
		return root.toFile();
	}

	/**
	 * Every audio file in the library, as a path relative to the root,
	 * optionally filtered to paths containing {@code query} (case-insensitive).
	 *
	 * @return the matching samples, sorted by path
	 */
	public List<LibrarySample> samples(String query) {
		List<LibrarySample> samples = new ArrayList<>();
		forEachSample(query, (path, provider) -> samples.add(new LibrarySample(path, provider)));
		samples.sort(Comparator.comparing(LibrarySample::getPath));
		return samples;
	}

	/**
	 * Samples carrying a given descriptive {@code tag}, optionally filtered to
	 * paths containing {@code query}, ordered by descending tag score. Only
	 * samples whose identifier the library knows are considered; tag scores
	 * are read from their stored details.
	 *
	 * @param version the tag model version whose scores are read; when
	 *        {@code null} the result is empty
	 * @param tag the descriptive tag (see {@code list_tags}) to rank by
	 * @param query paths must contain this text (case-insensitive), or
	 *        {@code null} for all
	 * @return the matching samples, highest tag score first (ties by path)
	 */
	public List<LibrarySample> samplesForTag(TagModelVersion version,
											 String tag, String query) {
		getRoot(); // Fails with a readable diagnostic when nothing is loaded
		List<LibrarySample> matches = new ArrayList<>();
		// Checked after getRoot, so a missing library is still reported as missing even when there
		// is no tag version.
		if (version == null) return matches;

		forEachSample(query, (path, provider) -> {
			Double score = scoreForTag(provider, version, tag);
			if (score != null) matches.add(new LibrarySample(path, provider, score));
		});

		// Ties are broken by path. For example, scores of 0.9 for b.wav, 0.4 for c.wav and 0.4 for
		// a.wav give the order b.wav, a.wav, c.wav.
		matches.sort(Comparator.comparingDouble(LibrarySample::getScore)
				.reversed()
				.thenComparing(LibrarySample::getPath));
		return matches;
	}

	/**
	 * This sample's score for {@code tag} under {@code version}, read from the
	 * library details keyed by its identifier, or {@code null} when the
	 * library does not record it under that version or it does not carry the tag.
	 */
	private Double scoreForTag(FileWaveDataProvider provider,
							   TagModelVersion version, String tag) {
		String identifier = provider.getIdentifier();
		// Samples without an identifier, or whose identifier is not in the library's identifier
		// set, get no score and are left out of tag results.
		if (identifier == null || !library.getAllIdentifiers().contains(identifier)) {
			return null;
		}

		WaveDetails details = library.getDetailsNow(identifier).orElse(null);
		// Missing details mean no score, so the sample is dropped rather than ranked at zero.
		if (details == null) return null;

		WaveTags tags = details.getTags(version);
		// A sample that has tags under this version but lacks this label is dropped as well.
		return tags == null ? null : tags.getTags().get(tag);
	}

	/** Visit every sample whose relative path contains {@code query}. */
	private void forEachSample(String query, BiConsumer<String, FileWaveDataProvider> visitor) {
		getRoot();
		// A null or blank query matches every sample. Trimming means a query of "  kick " matches
		// paths containing "kick".
		String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
		library.getRoot().children().forEach(node -> {
			// The cast throws if a child is not a Supplier of a FileWaveDataProvider. A child that
			// yields null is skipped.
			FileWaveDataProvider provider = (FileWaveDataProvider) ((Supplier<?>) node).get();
			if (provider == null) return;

			String path = relativePath(provider.getResourcePath());
			// Matching uses the relative path, so the name of the root folder itself never matches
			// a query.
			if (q.isEmpty() || path.toLowerCase(Locale.ROOT).contains(q)) {
				visitor.accept(path, provider);
			}
		});
	}

	/**
	 * Resolve a library-relative path (or an absolute path already inside the
	 * library) to an existing file.
	 *
	 * @throws PatternRequestException if the path does not name a file inside
	 *         the library, or if no library is loaded
	 */
	public File resolve(String path) {
		getRoot();
		Path resolved;
		try {
			Path p = Path.of(path);
			// Absolute paths are taken as given, and relative ones are resolved against the
			// canonical root. Canonicalizing after resolving collapses ".." and follows symlinks,
			// so "../x.wav", or a link leading outside the library, lands outside the root and
			// fails the check below.
			resolved = canonical(p.isAbsolute() ? p : root.resolve(p));
		} catch (InvalidPathException e) {
			// A string the platform cannot parse as a path is handled like any other path outside
			// the library.
			resolved = null;
		}

		// Path.startsWith compares whole name elements, so a sibling folder such as /lib2 does not
		// pass as being inside /lib.
		if (resolved == null || !resolved.startsWith(root)
				|| !Files.isRegularFile(resolved)) {
			throw new PatternRequestException("Sample '" + path + "' is not a file "
					+ "in the sample library at " + root
					+ "; call list_samples for the available paths");
		}

		return resolved.toFile();
	}

	/** The library-relative form of a sample path, or the path unchanged. */
	public String relativePath(String path) {
		if (!isLoaded()) return path;
		// Canonicalized the same way as the root, so symlinked locations compare correctly. For
		// example, root /lib and file /lib/drums/k.wav give "drums/k.wav".
		Path file = canonical(Path.of(path));
		return file.startsWith(root)
				? root.relativize(file).toString().replace(File.separatorChar, '/')
				: path;
	}

	private static Path canonical(Path path) {
		try {
			// toRealPath needs the file to exist. When it fails, the path is only made absolute
			// and normalized, without resolving symlinks.
			return path.toRealPath();
		} catch (IOException e) {
			return path.toAbsolutePath().normalize();
		}
	}
}
