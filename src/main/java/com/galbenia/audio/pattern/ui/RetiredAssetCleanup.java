/*
 * Finds the directories of retired asset groups directly under the local assets root, measures
 * them once, and deletes them on request. scanInstalled and scan build an instance that holds only
 * the directories existing at scan time. The constructor adds up their sizes right away, so
 * totalBytes and description report that snapshot, and remove works through the same fixed list.
 */
package com.galbenia.audio.pattern.ui;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.galbenia.audio.LibraryCleanup;
import org.galbenia.io.ConsoleFeatures;
import org.galbenia.io.SystemUtils;

/**
 * A {@link LibraryCleanup} that reclaims the on-disk footprint of asset
 * groups that are no longer used.
 *
 * <p>Older versions of the app may leave the files of such groups
 * extracted under the local asset root. This implementation scans the
 * asset root for directories matching the {@link #RETIRED_GROUPS retired set}
 * and offers to delete them.</p>
 *
 * <p>No live asset group is touched. Older versions that still use a
 * removed group will need to download it again.</p>
 *
 * <p>The layout assumption is one directory per fetched group, named after
 * the group identifier.</p>
 */
public final class RetiredAssetCleanup implements LibraryCleanup, ConsoleFeatures {

	/** The retired dit group identifier. */
	static final String RETIRED_DIT_GROUP = "stable-audio-dit";

	/**
	 * The asset groups this implementation will treat as retired. Kept
	 * explicit (rather than parameterized) so this primitive can never
	 * drift into deleting a live group by config.
	 */
	static final List<String> RETIRED_GROUPS = List.of(RETIRED_DIT_GROUP);

	/**
	 * Unmodifiable view of the directories found by scan; remove walks exactly these, even if more
	 * appear on disk later.
	 */
	private final List<Path> directories;

	/**
	 * Computed once in the constructor and not updated after remove.
	 */
	private final long totalBytes;

	private RetiredAssetCleanup(List<Path> directories) {
		this.directories = Collections.unmodifiableList(directories);
		// Sizes are measured eagerly, so building an instance walks every directory that was
		// found.
		this.totalBytes = this.directories.stream().mapToLong(this::sizeOf).sum();
	}

	/**
	 * Scans the on-disk asset root and returns a cleanup reflecting any
	 * retired groups already present. The returned cleanup has zero work
	 * (and {@link #groupCount()} returns 0) when no retired directories exist.
	 */
	public static RetiredAssetCleanup scanInstalled() {
		// The root comes from SystemUtils.getLocalDestination with the name assets, and each group
		// is expected as a direct child named after its identifier.
		Path assetsRoot = Path.of(SystemUtils.getLocalDestination("assets"));
		return scan(assetsRoot, RETIRED_GROUPS);
	}

	/**
	 * Scans {@code assetsRoot} for any of the given {@code retiredGroups}
	 * directories that actually exist.
	 */
	static RetiredAssetCleanup scan(Path assetsRoot, List<String> retiredGroups) {
		List<Path> found = new ArrayList<>();
		for (String group : retiredGroups) {
			Path dir = assetsRoot.resolve(group);
			// Only existing directories count. A missing entry, or a plain file with a group's
			// name, is skipped, so finding none gives zero groups and zero bytes.
			if (Files.isDirectory(dir)) {
				found.add(dir);
			}
		}
		return new RetiredAssetCleanup(found);
	}

	private long sizeOf(Path dir) {
		// A one-element array lets the anonymous visitor add to the total.
		long[] total = {0};
		try {
			Files.walkFileTree(dir, new SimpleFileVisitor<>() {
				@Override
				public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
					// Only regular files add their size; directories and other entries count as
					// zero.
					if (attrs.isRegularFile()) {
						total[0] += attrs.size();
					}
					return FileVisitResult.CONTINUE;
				}

				@Override
				public FileVisitResult visitFileFailed(Path file, IOException exc) {
					// Log, don't fail — the scan total is advisory.
					warn("could not measure " + file + "; excluding it from the reclaimable total", exc);
					// Continuing the walk means one unreadable entry lowers the total instead of
					// stopping the measurement.
					return FileVisitResult.CONTINUE;
				}
			});
		} catch (IOException e) {
			// Outer I/O error (e.g. the directory vanished mid-scan).
			// Surface the condition rather than silently reporting a
			// smaller reclaimable size.
			warn("could not read " + dir + "; the reclaimable total may be understated", e);
		}
		// Whatever was added up before an outer failure is still returned.
		return total[0];
	}

	int groupCount() { return directories.size(); }

	@Override
	public long totalBytes() { return totalBytes; }

	@Override
	public String description() {
		// The singular is used only for exactly one group: 1 gives "1 set", while 0 or 2 give
		// "sets".
		return groupCount() + (groupCount() == 1 ? " set" : " sets")
				+ " of sound engine files downloaded by an older version of the app are no longer used. "
				+ "If you reinstall that older version, it will need to download them again.";
	}

	@Override
	public int remove() {
		// Counts only the directories whose walk and deletions all finished, so the result can be
		// lower than groupCount.
		int removed = 0;
		for (Path dir : directories) {
			try (Stream<Path> paths = Files.walk(dir)) {
				// Delete children-before-parents so directories empty
				// themselves before deleteIfExists.
				for (Path path : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
					// Entries that are already gone are tolerated. Any other failure throws and
					// abandons the rest of this directory only.
					Files.deleteIfExists(path);
				}
				removed++;
			} catch (IOException | UncheckedIOException e) {
				// One bad directory must not strand the other set
				// unreclaimed. Leave this one for a later retry.
				warn("Could not delete retired assets at " + dir + "; leaving it for a later retry: " + e.getMessage());
			}
		}
		return removed;
	}
}
