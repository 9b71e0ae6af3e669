/*
 * Watches a folder by polling: every interval it lists the folder's files with their sizes and
 * modification times, and runs the change callback when that listing differs from the previous
 * one (the first look always counts as a change). Used by the texture panel of the Materials
 * window to refresh its tiles.
 */
package com.galbenia.util;

import java.io.File;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * Polls a directory and reports changes to its files.
 */
public class DirectoryMonitor {
	private volatile File directory;
	private final long interval;
	private final Runnable onChange;
	private Thread thread;
	private Map<String, String> lastListing;

	/**
	 * A monitor of the given folder.
	 *
	 * @param directory the folder to watch
	 * @param interval  milliseconds between two looks
	 * @param onChange  run (on the monitor's thread) when the folder's contents change
	 */
	public DirectoryMonitor(File directory, long interval, Runnable onChange) {
		this.directory = directory;
		this.interval = interval;
		this.onChange = onChange;
	}

	/** The folder being watched. */
	public File getDirectory() { return directory; }

	/**
	 * Watches another folder; the next look reports a change when its contents differ from the
	 * previous folder's.
	 */
	public void setDirectory(File directory) { this.directory = directory; }

	/**
	 * Starts watching on a daemon thread. The first look happens at once and counts as a change,
	 * so the callback fills the caller's view with the current contents; calling it again while
	 * running does nothing.
	 */
	public synchronized void start() {
		if (thread != null) return;

		lastListing = null;
		thread = new Thread(this::run, "DirectoryMonitor");
		thread.setDaemon(true);
		thread.start();
	}

	private void run() {
		while (!Thread.currentThread().isInterrupted()) {
			Map<String, String> current = listing();
			if (!Objects.equals(current, lastListing)) {
				lastListing = current;
				onChange.run();
			}

			try {
				Thread.sleep(interval);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private Map<String, String> listing() {
		Map<String, String> result = new TreeMap<>();
		File dir = directory;
		File[] files = dir == null ? null : dir.listFiles();
		if (files == null) return result;

		for (File f : files) {
			result.put(f.getName(), f.length() + ":" + f.lastModified());
		}

		return result;
	}
}
