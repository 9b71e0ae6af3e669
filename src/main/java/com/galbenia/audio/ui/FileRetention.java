/*
 * Reference-counts holds on files keyed by normalized absolute path, and defers deletion until the
 * count for a path reaches zero. retain increments the count and returns a one-shot release. A
 * deletion request either deletes the file at once or marks it pending, and the release that
 * removes the last hold performs the pending delete. Slots replaces a hold per key, taking the new
 * one before it lets the old one go. The map changes happen under the instance lock, and file
 * deletion happens outside it.
 */
package com.galbenia.audio.ui;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.galbenia.io.ConsoleFeatures;

/**
 * Counts holds on files and defers their deletion until the last hold is released.
 * A holder {@linkplain #retain retains} a file while it uses it; a request to
 * {@linkplain #deleteWhenReleased delete} a held file waits until every hold drops.
 */
public class FileRetention implements ConsoleFeatures {
	/**
	 * An entry exists only while its count is at least one, so containsKey means held.
	 */
	private final Map<File, Integer> holds = new HashMap<>();
	private final Set<File> pendingDeletion = new HashSet<>();

	/**
	 * Holds a file; a second hold on the same file is counted, so a file can be held by
	 * more than one holder at a time. {@code null} is held trivially and releasing it
	 * does nothing.
	 *
	 * @param file the file to hold, or {@code null} when no file backs the entry
	 * @return releases this hold; safe to run more than once
	 */
	public Runnable retain(File file) {
		if (file == null) return () -> { };

		// The key is computed once so that release matches the entry retain made.
		File key = key(file);
		synchronized (this) {
			holds.merge(key, 1, Integer::sum);
		}

		AtomicBoolean released = new AtomicBoolean();
		return () -> {
			// compareAndSet makes repeat calls no-ops, so one holder can never drop another's
			// hold.
			if (released.compareAndSet(false, true)) release(key);
		};
	}

	/** @return true while at least one hold is on the file. */
	public synchronized boolean isRetained(File file) {
		return file != null && holds.containsKey(key(file));
	}

	/** @return true when the file is marked for deletion once its holds are released. */
	public synchronized boolean isPendingDeletion(File file) {
		return file != null && pendingDeletion.contains(key(file));
	}

	/**
	 * Deletes the file, deferring the deletion until every hold on it has released.
	 *
	 * @param file the file to delete
	 */
	public void deleteWhenReleased(File file) {
		File key = key(file);
		synchronized (this) {
			// The check and the pending mark happen under the lock that release uses, so a release
			// cannot slip between them.
			if (holds.containsKey(key)) {
				pendingDeletion.add(key);
				return;
			}
		}

		// A file that is not held is deleted immediately, outside the lock.
		delete(key);
	}

	/** Deletes a released file. Failure is logged as a warning. */
	protected void delete(File file) {
		try {
			Files.deleteIfExists(file.toPath());
		} catch (IOException e) {
			// A deletion failure is only logged; the file stays on disk.
			warn("Could not delete " + file + "; it is removed at the next launch", e);
		}
	}

	/** Drops one hold; a pending deletion runs once the last hold on its file is gone. */
	private void release(File key) {
		synchronized (this) {
			// The mapping function returns null at a count of one, which removes the entry.
			// Example: a count of 2 becomes 1 and the method returns early; a count of 1 is
			// removed, and a pending mark then triggers the delete.
			Integer remaining = holds.computeIfPresent(key, (k, n) -> n > 1 ? n - 1 : null);
			if (remaining != null || !pendingDeletion.remove(key)) return;
		}

		delete(key);
	}

	/**
	 * The holds carried by successive loads into keyed slots, each released when the
	 * next takes its place.
	 *
	 * @param <K> the key identifying a slot
	 */
	public static class Slots<K> {
		private final Map<K, Runnable> holds = new HashMap<>();

		/**
		 * Puts the hold into the slot and then releases the hold it superseded, so the new
		 * hold is taken before the old one is released.
		 *
		 * @param slot which slot this load fills
		 * @param hold the new load's hold, or {@code null} to clear the slot
		 */
		public void put(K slot, Runnable hold) {
			Runnable previous;
			synchronized (this) {
				// put returns the displaced hold; a null hold empties the slot and returns what it
				// held.
				previous = hold == null ? holds.remove(slot) : holds.put(slot, hold);
			}

			// Released outside the lock and after the new hold is stored. Reloading the same file
			// into a slot therefore never drops that file's count to zero in between.
			if (previous != null) previous.run();
		}
	}

	/**
	 * The map's notion of a file's identity, so that differently spelled paths to the same
	 * file share one key.
	 */
	private static File key(File file) {
		// normalize only folds "." and ".." segments, so "a/./b" and "a/c/../b" share a key;
		// symbolic links are not resolved.
		return file.toPath().toAbsolutePath().normalize().toFile();
	}
}
