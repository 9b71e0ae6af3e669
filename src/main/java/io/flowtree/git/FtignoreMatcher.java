/*
 * Decides whether repository paths fall under a directory holding a .ftignore marker, either from
 * a precomputed set of marker directories or by checking the filesystem. Both forms walk the same
 * ancestor chain built by ancestorDirectories, root first, and stop at the first marked directory.
 * markerDirectories turns a tracked-file listing into the set that the set-based overloads take.
 * Paths are folded so that backslashes and leading ./ or / do not affect matching.
 */
package io.flowtree.git;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Matching for per-directory {@code .ftignore} marker files.
 *
 * <p>A {@code .ftignore} file hides everything beneath the directory
 * containing it. Matching works either against a known set of marker
 * directories or by probing the filesystem under a working directory.</p>
 *
 * <p>Path semantics: backslashes fold to {@code /}, leading {@code ./} and
 * {@code /} are stripped, and the marker directory is the marker file's parent
 * ({@code ""} for root-level files). A path matches when a directory of its
 * ancestor chain (including the root directory {@code ""}) is a marker
 * directory.</p>
 */
public final class FtignoreMatcher {

	/** Basename of the marker file. */
	public static final String MARKER_FILE_NAME = ".ftignore";

	/**
	 * Holds only static methods; no instances are made.
	 */
	private FtignoreMatcher() { }

	/**
	 * @param markerDirectories repo-relative directories containing a marker file;
	 *                          {@code ""} is the repository root
	 * @param repoRelativePath  the path being checked
	 * @return {@code true} when an ancestor directory of {@code repoRelativePath}
	 * 		is a marked directory
	 */
	public static boolean isIgnored(Set<String> markerDirectories, String repoRelativePath) {
		if (markerDirectories == null || markerDirectories.isEmpty()) return false;
		// Markers are renormalized on every call, so callers may pass forms with backslashes or
		// trailing slashes directly.
		Set<String> markers = normalizeMarkers(markerDirectories);
		String[] chain = ancestorDirectories(repoRelativePath);
		// A null path, or one that is empty after stripping, is never ignored.
		if (chain == null) return false;
		// Repository root first, then inward to the path's parent.
		for (String d : chain) {
			if (markers.contains(d)) return true;
		}
		return false;
	}

	/**
	 * Derive the marked directories ({@code ""} = repository root) from a repo
	 * tracked-file listing: each tracked {@code .ftignore} file marks its parent.
	 *
	 * @param trackedPaths repo-relative tracked-file paths (any path format)
	 * @return marked directories, using the canonical no-trailing-slash, no-leading
	 * 		slash form with {@code ""} for root-level markers
	 */
	public static Set<String> markerDirectories(Collection<String> trackedPaths) {
		Set<String> markers = new HashSet<>();
		if (trackedPaths == null) return markers;
		for (String raw : trackedPaths) {
			String p = canonicalPath(raw);
			// Paths that are not markers, or that canonicalize to null, are skipped. Example:
			// docs/.ftignore marks docs, and a bare .ftignore marks the root as the empty string.
			if (p == null || !isMarkerFile(p)) continue;
			int slash = p.lastIndexOf('/');
			markers.add(slash < 0 ? "" : p.substring(0, slash));
		}
		return markers;
	}

	/** @return {@code true} when {@code repoRelativePath} names a {@code .ftignore} file. */
	public static boolean isMarkerFile(String repoRelativePath) {
		String p = canonicalPath(repoRelativePath);
		if (p == null) return false;
		int slash = p.lastIndexOf('/');
		// Only the last segment is compared, exactly and case-sensitively, so .ftignore.bak or
		// .FTIGNORE do not count.
		String name = slash < 0 ? p : p.substring(slash + 1);
		return MARKER_FILE_NAME.equals(name);
	}

	/**
	 * @return {@code true} when {@code paths} is non-empty, no path in it is a
	 * 		marker file, and every path sits under a marked directory
	 */
	public static boolean allIgnored(Set<String> markerDirectories, Collection<String> paths) {
		if (paths == null || paths.isEmpty()) return false;
		for (String p : paths) {
			// A marker file counts as not ignored even under a marked directory, so any change set
			// that touches a .ftignore returns false.
			if (!isMarkerFile(p) && isIgnored(markerDirectories, p)) continue;
			return false;
		}
		return true;
	}

	private static Set<String> normalizeMarkers(Set<String> markers) {
		Set<String> n = new HashSet<>();
		for (String m : markers) {
			if (m == null) continue;
			// Only backslashes and trailing slashes are folded here; a leading ./ or / on a marker
			// is kept, unlike for checked paths.
			String d = m.replace('\\', '/');
			while (d.endsWith("/")) d = d.substring(0, d.length() - 1);
			n.add(d); // "" stays "" (root)
		}
		return n;
	}

	private static String canonicalPath(String raw) {
		if (raw == null) return null;
		// Trailing slashes are removed as well, and a path that ends up empty yields null, which
		// callers treat as no path.
		String p = raw.replace('\\', '/').trim();
		while (p.startsWith("./")) p = p.substring(2);
		while (p.startsWith("/")) p = p.substring(1);
		while (p.endsWith("/")) p = p.substring(0, p.length() - 1);
		return p.isEmpty() ? null : p;
	}

	/**
	 * Filesystem-probing overload: resolves marker files under {@code workingDirectory}
	 * directly. A path is ignored when ANY ancestor directory ('' = the root)
	 * contains a {@code .ftignore} file.
	 */
	public static boolean isIgnored(File workingDirectory, String repoRelativePath) {
		if (workingDirectory == null) return false;
		String[] chain = ancestorDirectories(repoRelativePath);
		if (chain == null) return false;
		for (String d : chain) {
			// The root entry uses the working directory itself, and deeper entries resolve
			// relative to it. isFile means a directory named .ftignore marks nothing.
			java.io.File marker = d.isEmpty()
					? new java.io.File(workingDirectory, MARKER_FILE_NAME)
					: new java.io.File(new java.io.File(workingDirectory, d), MARKER_FILE_NAME);
			if (marker.isFile()) return true;
		}
		return false;
	}

	/** @return {@code true} when {@code paths} is non-empty and EVERY path is ignored by the filesystem probe. */
	public static boolean allIgnored(File workingDirectory, Collection<String> paths) {
		if (paths == null || paths.isEmpty()) return false;
		for (String p : paths) {
			// Unlike the set-based overload, marker files are not excluded here: a .ftignore path
			// is ignored whenever its own directory or an ancestor holds a marker file.
			if (!isIgnored(workingDirectory, p)) return false;
		}
		return true;
	}

	/**
	 * The path's ancestor-directory chain, starting with {@code ""} (the
	 * repository root) and then each deeper directory down to the path's parent.
	 */
	private static String[] ancestorDirectories(String repoRelativePath) {
		if (repoRelativePath == null) return null;
		// Trailing slashes are not stripped here. split drops the trailing empty segment, so a/b/
		// gives the chain "", a, with b treated as the last segment.
		String p = repoRelativePath.replace('\\', '/').trim();
		while (p.startsWith("./")) p = p.substring(2);
		while (p.startsWith("/")) p = p.substring(1);
		if (p.isEmpty()) return null;
		String[] segments = p.split("/");
		// Index 0 is the root ''; segments[0..n-2] are the path's directories.
		String[] chain = new String[segments.length];
		chain[0] = "";
		StringBuilder current = new StringBuilder();
		for (int i = 0; i < segments.length - 1; i++) {
			if (current.length() > 0) current.append('/');
			current.append(segments[i]);
			chain[i + 1] = current.toString();
		}
		return chain;
	}
}
