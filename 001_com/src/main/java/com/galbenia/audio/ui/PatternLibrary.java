package com.galbenia.audio.ui;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;

import org.galbenia.audio.api.Audio;
import org.galbenia.music.pattern.PatternElement;
import org.galbenia.persist.index.ProtobufDiskStore;
import org.galbenia.studio.persistence.PatternElementPersistence;

/**
 * Persistent store of named {@link PatternElement} collections, backed by a
 * {@link ProtobufDiskStore}. The stored patterns are shown as leaves under
 * one library directory.
 *
 * @see ProtobufDiskStore
 * @see PatternElementPersistence
 */
public class PatternLibrary implements LibraryPatterns, Closeable {
	private final ProtobufDiskStore<Audio.PatternData> store;
	private final File libraryRoot;
	private final AtomicLong generation = new AtomicLong();

	/**
	 * Open or create a pattern library attached to one filesystem root.
	 *
	 * @param storeDirectory directory holding the store files
	 * @param libraryRoot    the directory this store's patterns are surfaced under in the library
	 */
	public PatternLibrary(File storeDirectory, File libraryRoot) {
		// The store directory is created, with parents, before the store opens on it.
		if (!storeDirectory.exists()) {
			storeDirectory.mkdirs();
		}

		this.store = new ProtobufDiskStore<>(storeDirectory, Audio.PatternData.parser());
		this.libraryRoot = libraryRoot;
	}

	/**
	 * Save a pattern under the given name, overwriting any existing pattern
	 * with the same identifier. Returns the identifier, which is the same as
	 * {@code name}.
	 */
	public String save(String name, List<PatternElement> elements) {
		Audio.PatternData data = PatternElementPersistence.toPatternData(elements);
		store.put(name, data);
		// Each save is flushed right away, so a saved pattern survives without a later close.
		store.flush();
		// The generation is bumped after the write, so the tree rebuilds on its next expansion and
		// lists the new pattern.
		generation.incrementAndGet();
		return name;
	}

	/**
	 * Load a pattern by name.
	 *
	 * @param identifier pattern name to look up
	 * @return list of PatternElement, or null if not found
	 */
	public List<PatternElement> load(String identifier) {
		// A missing identifier gives null, not an empty list.
		Audio.PatternData data = store.get(identifier);
		return data == null ? null : PatternElementPersistence.fromPatternData(data);
	}

	/** Check if a pattern exists in the store. */
	public boolean contains(String identifier) {
		return store.containsKey(identifier);
	}

	/**
	 * The store backs exactly one directory in the tree, so the store's
	 * patterns appear under that node and nowhere else.
	 */
	@Override
	public List<LibraryNode.PatternNode> patternsIn(File directory) {
		// Patterns are listed only under the one library root; every other directory gets an empty
		// list.
		if (!sameFile(directory, libraryRoot)) return List.of();

		List<LibraryNode.PatternNode> nodes = new ArrayList<>();
		// The TreeSet sorts identifiers, so pattern leaves appear in alphabetical order; the
		// identifier also serves as the display name.
		new TreeSet<>(store.allIds())
				.forEach(id -> nodes.add(new LibraryNode.PatternNode(id, id)));
		return nodes;
	}

	@Override
	public long generation() {
		return generation.get();
	}

	/** All pattern identifiers currently held by this store. */
	public Set<String> allIdentifiers() {
		return store.allIds();
	}

	@Override
	public void close() {
		store.close();
	}

	private static boolean sameFile(File a, File b) {
		// Two nulls count as the same file, while one null never matches.
		if (a == null || b == null) return a == b;

		try {
			// Canonical comparison lets two differently written paths to one directory match;
			// absolute paths are the fallback when that resolution fails.
			return a.getCanonicalFile().equals(b.getCanonicalFile());
		} catch (IOException e) {
			return a.getAbsoluteFile().equals(b.getAbsoluteFile());
		}
	}
}
