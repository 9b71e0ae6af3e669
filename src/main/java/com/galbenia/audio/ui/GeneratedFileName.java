/*
 * Builds a cleaned, length-capped name prefix and numbers it with a zero-filled counter. reserveIn
 * claims the first unused name in a folder by creating the file. isRandomKey tells UUID-like stems
 * apart from generated names.
 */
package com.galbenia.audio.ui;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.util.regex.Pattern;

/**
 * Hands out the next free {@code [Prefix][separator][NN].wav} name in a folder.
 */
public class GeneratedFileName {
	/** The extension every generated name receives. */
	public static final String EXTENSION = ".wav";

	/**
	 * Lowercase hex groups of 8-4-4-4-12 characters, as in a standard UUID string.
	 */
	private static final Pattern RANDOM_KEY = Pattern.compile(
			"[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");

	/**
	 * The most characters a prefix keeps. A longer prefix is cut at the last space
	 * within the limit, or at the limit when there is none.
	 */
	public static final int MAX_PREFIX_LENGTH = 48;

	private final String prefix;
	private final String separator;
	private final int digits;

	/**
	 * Names joined by a space and numbered with two digits, such as {@code Sound 01.wav}.
	 *
	 * @param prefix The base name.
	 */
	public GeneratedFileName(String prefix) {
		// A separator of one space and two zero-filled digits.
		this(prefix, " ", 2);
	}

	/**
	 * @param prefix The base name; {@code null} or blank names the file {@code Sound}.
	 * @param separator Joins the prefix to the number.
	 * @param digits The width the number is zero-filled to.
	 */
	public GeneratedFileName(String prefix, String separator, int digits) {
		// Runs of whitespace, line breaks included, become single spaces.
		String leaf = new SampleFileName(
				prefix == null ? null : prefix.replaceAll("\\s+", " ")).leaf();

		if (leaf != null && leaf.length() > MAX_PREFIX_LENGTH) {
			// lastIndexOf searches backward from index 48. Example: in a 60-character leaf whose
			// last space before that point is at 40, the prefix becomes the first 40 characters.
			int cut = leaf.lastIndexOf(' ', MAX_PREFIX_LENGTH);
			// A cut of 0 or -1 falls back to a hard cut at 48; trim removes any space left at the
			// end.
			leaf = leaf.substring(0, cut > 0 ? cut : MAX_PREFIX_LENGTH).trim();
		}

		// A prefix that ends up empty also becomes Sound.
		this.prefix = leaf != null && !leaf.isEmpty() ? leaf : "Sound";
		this.separator = separator;
		this.digits = digits;
	}

	public String getPrefix() { return prefix; }

	/** @return The stem of the {@code number}th sound. */
	public String stem(int number) {
		// The zero fill is a minimum width: with two digits, 7 gives "07" and 123 gives "123".
		return prefix + separator + String.format("%0" + digits + "d", number);
	}

	/**
	 * Marks the next free name in the folder, so that it cannot be picked twice.
	 *
	 * @param folder The folder which the file will be written into.
	 * @return The reserved file, created empty to be written over.
	 * @throws IOException if the folder cannot take the file.
	 */
	public File reserveIn(File folder) throws IOException {
		// Counts up from 1 with no upper bound until a name is claimed or an I/O error is thrown.
		for (int number = 1; ; number++) {
			File file = new File(folder, stem(number) + EXTENSION);
			// The exists check only skips taken names quickly; the atomic createFile below settles
			// any race.
			if (file.exists()) continue;

			try {
				// Any other IOException, such as a missing folder, propagates out of the loop.
				Files.createFile(file.toPath());
				return file;
			} catch (FileAlreadyExistsException beaten) {
				// The name was taken between the check and the creation; try the next one.
			}
		}
	}

	/**
	 * Whether a stem is a random key (a lowercase UUID) rather than a generated name.
	 *
	 * @param stem A stem, without the path or the extension.
	 * @return {@code true} if the stem is a random key.
	 */
	public static boolean isRandomKey(String stem) {
		// matches requires the whole stem to fit the pattern, so uppercase hex or any extra text
		// is rejected.
		return stem != null && RANDOM_KEY.matcher(stem).matches();
	}
}
