/*
 * Moves library details saved the old way (the numbered library files of a LibraryDestination)
 * into the protobuf details store, in batches, on a background thread. Details the store already
 * holds are kept as they are. When the move is done, a marker in the destination records it, so
 * the same files are not migrated again; the old files stay until the cleanup the result offers
 * removes them.
 */
package org.galbenia.studio.persistence;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.galbenia.audio.AudioLibrary;
import org.galbenia.audio.LibraryCleanup;
import org.galbenia.audio.api.Audio;
import org.galbenia.audio.data.WaveDetails;

/**
 * Migrates legacy library data into a {@link ProtobufWaveDetailsStore}.
 */
public class LegacyLibraryMigrator {
	/** The marker file written once a destination has been migrated. */
	public static final String MIGRATED_MARKER = "migrated";

	private final AudioLibrary library;
	private final LibraryDestination destination;
	private final ProtobufWaveDetailsStore store;
	private final int batchSize;

	/**
	 * @param library     the library the migrated details join (may be null)
	 * @param destination where the legacy files are
	 * @param store       the store the details move to
	 * @param batchSize   details written between flushes of the store
	 */
	public LegacyLibraryMigrator(AudioLibrary library, LibraryDestination destination,
								 ProtobufWaveDetailsStore store, int batchSize) {
		this.library = library;
		this.destination = destination;
		this.store = store;
		this.batchSize = Math.max(1, batchSize);
	}

	/** Whether the destination holds legacy library files not yet migrated. */
	public static boolean hasLegacyData(LibraryDestination destination) {
		return !new File(destination.getDirectory(), MIGRATED_MARKER).exists()
				&& !destination.getLibraryFiles().isEmpty();
	}

	/** Runs {@link #migrate()} on a background thread. */
	public CompletableFuture<Result> migrateAsync() {
		return CompletableFuture.supplyAsync(this::migrate);
	}

	/**
	 * Moves every legacy record the store lacks into the store (and the library), then marks
	 * the destination migrated.
	 *
	 * @throws UncheckedIOException when the legacy files cannot be read or the marker written
	 */
	public Result migrate() {
		List<File> files = destination.getLibraryFiles();
		int migrated = 0;
		int pending = 0;

		for (File f : files) {
			List<Audio.WaveDetailData> records;
			try {
				records = AudioLibraryPersistence.readDelimited(f);
			} catch (IOException e) {
				throw new UncheckedIOException("Unable to read " + f, e);
			}

			for (Audio.WaveDetailData d : records) {
				if (store.containsKey(d.getIdentifier())) continue;

				WaveDetails details = AudioLibraryPersistence.decode(d);
				if (library != null && library.get(details.getIdentifier()) == null) {
					library.include(details);
				} else {
					store.put(details);
				}

				migrated++;
				if (++pending >= batchSize) {
					store.flush();
					pending = 0;
				}
			}
		}

		store.flush();

		try {
			Files.writeString(new File(destination.getDirectory(), MIGRATED_MARKER).toPath(),
					migrated + " records migrated\n");
		} catch (IOException e) {
			throw new UncheckedIOException("Unable to mark " + destination.getDirectory() + " migrated", e);
		}

		return new Result(migrated, files);
	}

	/**
	 * The outcome of a migration: how many records moved, and the legacy files, which can now be
	 * removed.
	 *
	 * @param migratedCount the records moved into the store
	 * @param legacyFiles   the legacy files read
	 */
	public record Result(int migratedCount, List<File> legacyFiles) implements LibraryCleanup {
		public Result {
			legacyFiles = List.copyOf(legacyFiles);
		}

		@Override
		public String description() {
			return legacyFiles.size() + " files hold library data in the form used before "
					+ migratedCount + " records were moved to the current store;"
					+ " they are kept only so you can switch back to an older version of the app.";
		}

		@Override
		public long totalBytes() {
			return legacyFiles.stream().filter(File::exists).mapToLong(File::length).sum();
		}

		/** Deletes the legacy files, returning how many were deleted. */
		@Override
		public int remove() {
			int removed = 0;
			for (File f : legacyFiles) {
				if (f.delete()) removed++;
			}
			return removed;
		}
	}
}
