/*
 * Combines several LibraryCleanup instances into one report. of keeps only the instances that have
 * something present, and totalBytes sums their sizes. message builds the confirmation text from
 * each description plus the total, and delete removes each section in turn and logs its count.
 */
package com.galbenia.audio.pattern.ui;

import java.util.ArrayList;
import java.util.List;

import org.galbenia.audio.LibraryCleanup;
import org.galbenia.io.ConsoleFeatures;

/**
 * A merged view over several library cleanups, so that they can be reported and
 * removed with a single confirmation.
 */
final class LibraryCleanupSummary implements ConsoleFeatures {
	private final List<LibraryCleanup> sections;

	private LibraryCleanupSummary(List<LibraryCleanup> sections) {
		this.sections = sections;
	}

	/**
	 * Merges the supplied cleanup sections, skipping any that have nothing to remove.
	 */
	static LibraryCleanupSummary of(LibraryCleanup... cleanups) {
		List<LibraryCleanup> sections = new ArrayList<>();
		for (LibraryCleanup cleanup : cleanups) {
			// Null cleanups and cleanups with nothing present are dropped, so hasData is false
			// when all of them were.
			if (cleanup != null && cleanup.isPresent()) sections.add(cleanup);
		}
		return new LibraryCleanupSummary(sections);
	}

	boolean hasData() {
		return !sections.isEmpty();
	}

	long totalBytes() {
		return sections.stream().mapToLong(LibraryCleanup::totalBytes).sum();
	}

	List<LibraryCleanup> sections() {
		return sections;
	}

	/**
	 * Removes everything in every section.
	 *
	 * @return The total number of entries removed.
	 */
	int delete() {
		int removed = 0;
		for (LibraryCleanup section : sections) {
			int count = section.remove();
			removed += count;
			log("Cleanup removed " + count + " items: " + section.description());
		}
		return removed;
	}

	/**
	 * The combined wording shown in the deletion confirmation dialog.
	 */
	String message() {
		StringBuilder message = new StringBuilder();
		for (LibraryCleanup section : sections) {
			message.append(section.description()).append("\n\n");
		}
		long bytes = totalBytes();
		// With no measured size, both the size sentence and the disk-space wording are left out.
		if (bytes > 0) {
			// Integer division truncates: 3,500,000 bytes reports about 3 MB, while anything under
			// 1,048,576 bytes reports less than 1 MB.
			long mb = bytes / (1024 * 1024);
			message.append("Together they use ")
					.append(mb > 0 ? "about " + mb + " MB" : "less than 1 MB")
					.append(".\n\n");
		}
		message.append("Would you like to delete them")
				.append(bytes > 0 ? " and free disk space" : "")
				.append("? Keep them only if you plan to switch back to an older version of the app.");
		return message.toString();
	}
}
