package com.galbenia.audio.ui;

/**
 * Value object for a normalised sample export file name.
 *
 * <p>The normalisation rules are:</p>
 *
 * <ol>
 *   <li>A missing or blank input normalises to {@code null} (the caller should
 *       reject the operation with an inline error, not silently substitute a
 *       default name).</li>
 *   <li>A {@code .wav} extension is appended if the input does not already
 *       carry one (case-insensitive comparison so {@code .WAV} stays as-is).</li>
 *   <li>The on-disk leaf must not contain a forward or backslash, must not be
 *       one of the reserved names {@code .} or {@code ..}, and must not be
 *       blank. The {@link #leaf()} helper folds disallowed characters away for
 *       the save flow; the rename flow validates strictly and reports an
 *       inline error instead</li>
 * </ol>
 *
 * <p>The normaliser does not touch the file system.</p>
 *
 * @param requested the name as supplied by the caller; may be {@code null}
 */
public record SampleFileName(String requested) {

	/**
	 * @return the trimmed requested name with a {@code .wav} extension appended when
	 * absent, or {@code null} if the request is blank
	 */
	public String normalized() {
		if (requested == null) return null;
		String trimmed = requested.trim();
		if (trimmed.isEmpty()) return null;
		// toLowerCase uses the default locale; the check only matters for the ASCII suffix, so
		// "Take.WAV" stays as is and "Take" becomes "Take.wav".
		if (!trimmed.toLowerCase().endsWith(".wav")) {
			trimmed = trimmed + ".wav";
		}
		return trimmed;
	}

	/**
	 * @return true if the requested name is a usable leaf filename without any
	 * path separators or reserved special names. Blank input is rejected too.
	 */
	public boolean isLeaf() {
		// Checks the raw requested text without trimming, so " .. " passes as a leaf while ".."
		// does not.
		if (requested == null || requested.isBlank()) return false;
		int slash = requested.indexOf('/');
		int backslash = requested.indexOf('\\');
		if (slash >= 0 || backslash >= 0) return false;
		if (requested.equals(".") || requested.equals("..")) return false;
		return true;
	}

	/**
	 * Convert the requested name into a leaf-only filename suitable for the
	 * automated save flow. Any forward slash or backslash is rewritten as an
	 * underscore. Returns {@code null} for blank input or reserved leaves
	 * ({@code .} / {@code ..}).
	 *
	 * <p>This is intentionally <em>not</em> used by the rename flow, which
	 * rejects path-bearing names with an inline UI error.</p>
	 *
	 * @return the leaf filename, or {@code null} if no leaf can be derived
	 */
	public String leaf() {
		if (requested == null) return null;
		// Folding happens before trimming, so "a/b " becomes "a_b" and "/" becomes "_" rather than
		// null.
		String folded = requested.replace('/', '_').replace('\\', '_').trim();
		if (folded.isEmpty()) return null;
		// Only exact dot names are rejected; "..." or "._" remain valid leaves.
		if (folded.equals(".") || folded.equals("..")) return null;
		return folded;
	}

	/**
	 * @return the full normalised file name used by the save flow, combining
	 * {@link #leaf()} and {@code .wav} normalisation in one call, or
	 * {@code null} if no usable leaf can be derived. Equivalent to
	 * {@code new SampleFileName(leaf()).normalized()}.
	 */
	public String fileName() {
		// leaf() may return null, which normalized() maps back to null, so a blank or reserved
		// input yields null here too.
		return new SampleFileName(leaf()).normalized();
	}
}
