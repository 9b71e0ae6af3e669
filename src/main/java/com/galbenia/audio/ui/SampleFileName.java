/*
 * Turns a user-entered sample name into file-name forms: it checks for a bare leaf, folds
 * separators, forces a .wav extension and extracts the stem.
 */
package com.galbenia.audio.ui;

import java.io.File;

/**
 * The name a user has requested for a single leaf sample file.
 *
 * @param requested  the name as requested, or {@code null} when none was supplied
 */
public record SampleFileName(String requested) {
	/**
	 * The requested name with a {@code .wav} extension, or {@code null} when the request
	 * is blank. The extension is appended to any name given without one.
	 */
	public String normalized() {
		if (requested == null) return null;

		String name = requested.trim();
		if (name.isEmpty()) return null;

		// The extension check ignores case, so " Kick.WAV " becomes "Kick.WAV" unchanged, while
		// "kick" becomes "kick.wav".
		return name.toLowerCase().endsWith(".wav") ? name : name + ".wav";
	}

	/**
	 * Whether the request is a single leaf name: non-blank and free of path syntax.
	 */
	public boolean isLeaf() {
		return requested != null && !requested.isBlank()
				&& requested.indexOf('/') < 0 && requested.indexOf('\\') < 0
				&& !requested.equals(".") && !requested.equals("..");
	}

	/**
	 * The name with path separators folded to {@code _}, trimmed, or null when nothing
	 * usable remains.
	 */
	public String leaf() {
		if (requested == null) return null;

		// Separators are replaced before trimming, so " a/b " gives "a_b". A name made only of
		// separators, such as "/", gives "_" rather than null.
		String name = requested.replace('/', '_').replace('\\', '_').trim();
		if (name.isEmpty() || name.equals(".") || name.equals("..")) return null;
		return name;
	}

	/** {@link #leaf()} with a {@code .wav} extension. */
	public String fileName() {
		// A null leaf passes through normalized and stays null.
		return new SampleFileName(leaf()).normalized();
	}

	/**
	 * The last path element of the request with any {@code .wav} extension removed
	 * (case-insensitively): {@code "pads/warm.wav"} and {@code "pads/warm"} both give
	 * {@code "warm"}.
	 */
	public String stem() {
		if (requested == null) return null;

		String name = new File(requested).getName();
		return name.toLowerCase().endsWith(".wav")
				? name.substring(0, name.length() - 4)
				: name;
	}
}
