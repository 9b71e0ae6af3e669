package com.galbenia.audio.pattern;

import java.beans.XMLDecoder;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.galbenia.io.Console;
import org.galbenia.studio.persistence.MigrationClassLoader;

/**
 * File I/O for the generated pattern store, in the protobuf wire format
 * ({@link GeneratedPatternData}).
 * {@link #load()} additionally migrates the legacy XML-serialized store
 * into the new format when the new file is absent.
 */
public class GeneratedPatternStore {
	/** Suffix appended to a legacy XML store after it has been migrated (the file is kept, not deleted). */
	public static final String MIGRATED_SUFFIX = ".migrated";

	/** Suffix appended to an unreadable store file when it is moved aside, so a fresh one can be written. */
	public static final String UNREADABLE_SUFFIX = ".unreadable";

	private static final Console console = Console.root().child();

	private final Path file;
	private final Path legacyXml;

	/**
	 * @param file the protobuf file for the generated pattern store
	 * @param legacyXml the legacy XML store to migrate from when {@code file} does not exist, or null
	 */
	public GeneratedPatternStore(Path file, Path legacyXml) {
		this.file = file;
		this.legacyXml = legacyXml;
	}

	/**
	 * Writes the tree rooted at root to the store file, replacing the previous contents.
	 * The file is written to a sibling temporary file and moved into place, so that a failed write
	 * (e.g. disk full) cannot destroy or truncate the existing store.
	 */
	public void save(GeneratedPattern root) throws IOException {
		Path dir = file.toAbsolutePath().getParent();
		Files.createDirectories(dir);

		Path temp = Files.createTempFile(dir, file.getFileName().toString(), ".tmp");

		try {
			try (OutputStream out = Files.newOutputStream(temp)) {
				root.toData().writeTo(out);
			}

			try {
				Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
			} catch (AtomicMoveNotSupportedException e) {
				Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
			}
		} finally {
			Files.deleteIfExists(temp);
		}
	}

	/**
	 * Reads and returns the tree stored in the store file.
	 *
	 * @throws IOException if the file does not exist or cannot be parsed
	 */
	public GeneratedPattern read() throws IOException {
		try (InputStream in = Files.newInputStream(file)) {
			return new GeneratedPattern(GeneratedPatternData.parseFrom(in));
		}
	}

	/**
	 * Migrates the legacy store (if still needed) and loads the store file. A missing or
	 * unreadable store starts the session with an empty pattern store; an unreadable file
	 * is moved aside rather than overwritten.
	 */
	public GeneratedPattern load() {
		migrateLegacy();

		if (!Files.isRegularFile(file)) return new GeneratedPattern();

		try {
			return read();
		} catch (IOException | RuntimeException e) {
			Path aside = file.resolveSibling(file.getFileName() + UNREADABLE_SUFFIX + "-" + System.currentTimeMillis());
			console.warn("Unable to read generated patterns from " + file + "; moving it to " + aside +
					" and starting with no patterns", e);

			try {
				Files.move(file, aside);
			} catch (IOException moveError) {
				console.warn("Unable to move unreadable " + file + " aside", moveError);
			}

			return new GeneratedPattern();
		}
	}

	/**
	 * Migrates the legacy XML store into the protobuf file, when the legacy file exists and
	 * the protobuf file does not. The legacy file is renamed with {@link #MIGRATED_SUFFIX}
	 * (and kept), so that it is not migrated again. A legacy file that cannot be parsed
	 * is left in place.
	 *
	 * @return true when a migration was performed
	 */
	public boolean migrateLegacy() {
		if (legacyXml == null || Files.exists(file) || !Files.isRegularFile(legacyXml)) return false;

		GeneratedPattern root;

		try (InputStream in = Files.newInputStream(legacyXml);
				InputStream migrated = MigrationClassLoader.migrateStream(in);
				XMLDecoder dec = new XMLDecoder(migrated)) {
			root = (GeneratedPattern) dec.readObject();
		} catch (IOException | RuntimeException e) {
			console.warn("Unable to migrate generated patterns from " + legacyXml, e);
			return false;
		}

		try {
			save(root == null ? new GeneratedPattern() : root);
			Files.move(legacyXml, legacyXml.resolveSibling(legacyXml.getFileName() + MIGRATED_SUFFIX),
					StandardCopyOption.REPLACE_EXISTING);
			console.println("Migrated generated patterns from " + legacyXml + " to " + file);
			return true;
		} catch (IOException e) {
			console.warn("Unable to write migrated generated patterns to " + file, e);
			return false;
		}
	}
}
