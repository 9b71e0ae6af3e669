/*
 * Stores patterns as protobuf records keyed by name, converting element lists to and from
 * Audio.PatternData on save and load. Every save bumps a generation counter, which the library
 * tree compares to decide when to rebuild. patternsIn lists every stored name, sorted, and only
 * under the library root.
 */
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
 * Pattern storage backed by a {@link ProtobufDiskStore}, presenting the stored patterns
 * at the root of the sample library.
 */
public class PatternLibrary implements LibraryPatterns, Closeable {
	private final ProtobufDiskStore<Audio.PatternData> store;
	private final File libraryRoot;
	/**
	 * Incremented once per save and never reset, so any save makes a previously read generation
	 * stale.
	 */
	private final AtomicLong generation = new AtomicLong();

	/**
	 * @param storeDirectory the directory the protobuf files live in, created when absent.
	 *     Each pattern is stored as an {@link Audio.PatternData}.
	 * @param libraryRoot the root of the sample library, which every pattern is placed at.
	 */
	public PatternLibrary(File storeDirectory, File libraryRoot) {
		// Missing parent directories are created as well.
		if (!storeDirectory.exists()) storeDirectory.mkdirs();

		store = new ProtobufDiskStore<>(storeDirectory, Audio.PatternData.parser());
		this.libraryRoot = libraryRoot;
	}

	/**
	 * Stores a pattern under the given identifier, which is also the name it is listed by,
	 * overwriting any pattern already stored under it.
	 */
	public synchronized String save(String name, List<PatternElement> elements) {
		Audio.PatternData data = PatternElementPersistence.toPatternData(elements);
		store.put(name, data);
		// The store is flushed before the generation changes.
		store.flush();
		generation.incrementAndGet();
		return name;
	}

	/**
	 * Saves under {@code requested}, or under the next free {@code requested N} when that
	 * name is taken, and returns the identifier actually used.
	 */
	public synchronized String saveUnderAvailableName(String requested, List<PatternElement> elements) {
		// Synchronized together with availableName, so two concurrent saves on this library cannot
		// pick the same free name.
		return save(availableName(requested), elements);
	}

	/** The identifier a save under {@code requested} would use. */
	public synchronized String availableName(String requested) {
		// Surrounding whitespace is dropped, so "Groove " and "Groove" compete for the same names.
		String base = requested.trim();
		if (!contains(base)) return base;

		// For example, with "Groove" and "Groove 2" stored, this tries 2, then 3, and returns
		// "Groove 3"; numbering starts at 2 because the bare name counts as the first.
		int n = 2;
		while (contains(base + " " + n)) n++;
		return base + " " + n;
	}

	/** Loads the pattern stored under the identifier, or {@code null} when it is not stored. */
	public List<PatternElement> load(String identifier) {
		Audio.PatternData data = store.get(identifier);
		return data == null ? null : PatternElementPersistence.fromPatternData(data);
	}

	/** Whether a pattern is stored under the identifier. */
	public boolean contains(String identifier) {
		return store.containsKey(identifier);
	}

	@Override
	public List<LibraryNode.PatternNode> patternsIn(File directory) {
		/* Every pattern belongs at the library root; a pattern is never filed beneath a folder. */
		if (!sameFile(directory, libraryRoot)) return List.of();

		List<LibraryNode.PatternNode> nodes = new ArrayList<>();
		// TreeSet sorts names in natural string order, which is case-sensitive, so "B" is listed
		// before "a".
		for (String id : new TreeSet<>(store.allIds())) {
			// The identifier doubles as the displayed name.
			nodes.add(new LibraryNode.PatternNode(id, id));
		}
		return nodes;
	}

	@Override
	public long generation() {
		return generation.get();
	}

	/** The identifier of every stored pattern. */
	public Set<String> allIdentifiers() {
		return store.allIds();
	}

	@Override
	public void close() {
		store.close();
	}

	private static boolean sameFile(File a, File b) {
		// Two nulls match each other; a single null never matches a file.
		if (a == null || b == null) return a == b;

		try {
			return a.getCanonicalFile().equals(b.getCanonicalFile());
		} catch (IOException e) {
			// Falls back to absolute paths when either file cannot be resolved canonically.
			return a.getAbsoluteFile().equals(b.getAbsoluteFile());
		}
	}
}
