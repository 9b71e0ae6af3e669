/*
 * Collects on-disk leftovers that can be deleted into sections: files left by a legacy library
 * migration, and features from a model that is no longer used. Each section has a user-facing
 * description, a byte total and a callback that deletes it. A summary is built with of, checked
 * with hasData, shown through message and, if the user agrees, emptied with delete.
 */
package com.galbenia.audio.pattern.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntSupplier;

import org.galbenia.audio.WaveFeatureCleanup;
import org.galbenia.io.ConsoleFeatures;
import org.galbenia.studio.persistence.LegacyLibraryMigrator;

final class LibraryCleanupSummary implements ConsoleFeatures {
	/**
	 * delete returns the number of items it removed, and delete() adds these counts up.
	 */
	record Section(String description, long totalBytes, IntSupplier delete) {
	}

	private final List<Section> sections;

	private LibraryCleanupSummary(List<Section> sections) {
		this.sections = sections;
	}

	static LibraryCleanupSummary of(LegacyLibraryMigrator.Result legacy, WaveFeatureCleanup otherModels) {
		List<Section> sections = new ArrayList<>();
		// A null source, or one with zero bytes, adds no section, so hasData is false when neither
		// source has anything to free.
		if (legacy != null && legacy.totalBytes() > 0L) {
			sections.add(new Section(legacy.migratedCount() + " records were migrated "
					+ "from your old library format; the original files are no longer "
					+ "needed by Rings.", legacy.totalBytes(), legacy::deleteLegacyFiles));
		}
		if (otherModels != null && otherModels.totalBytes() > 0L) {
			sections.add(new Section(otherModels.itemCount() + " items carry audio "
					+ "features from a model this version of Rings no longer uses; "
					+ "they are kept only so you can switch back to an older version "
					+ "of the app.", otherModels.totalBytes(), otherModels::remove));
		}
		return new LibraryCleanupSummary(sections);
	}

	boolean hasData() {
		return !sections.isEmpty();
	}

	long totalBytes() {
		return sections.stream().mapToLong(Section::totalBytes).sum();
	}

	List<Section> sections() {
		return sections;
	}

	int delete() {
		int removed = 0;
		for (Section section : sections) {
			// Sections run in the order they were added, so legacy files go first.
			int count = section.delete().getAsInt();
			removed += count;
			log("Cleanup removed " + count + " items: " + section.description());
		}
		return removed;
	}

	String message() {
		StringBuilder message = new StringBuilder();
		for (Section section : sections) {
			message.append(section.description()).append("\n\n");
		}

		// Whole megabytes come from integer division: 3,500,000 bytes gives 3 MB, and anything
		// under 1,048,576 bytes shows as 0 MB.
		long mb = totalBytes() / (1024L * 1024L);
		message.append("Together they use about ").append(mb).append(" MB.\n\n")
				.append("Would you like to delete them and free disk space? "
						+ "Keep them only if you plan to switch back to an older "
						+ "version of the app.");
		return message.toString();
	}
}
