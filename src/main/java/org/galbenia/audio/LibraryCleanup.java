package org.galbenia.audio;

/**
 * A cleanup offered for an {@link AudioLibrary}: data the library stores but
 * that this version of the application no longer uses.
 *
 * @see WaveFeatureCleanup
 */
public interface LibraryCleanup {

	/** @return true if there is cleanup for this library to do. */
	default boolean isPresent() { return totalBytes() > 0; }

	/** @return A plain-language explanation of what cleanup would remove and why it is present. */
	String description();

	/** @return The total size in bytes of the cleanup candidates. */
	long totalBytes();

	/**
	 * Applies the cleanup across the library.
	 *
	 * @return The number of records updated.
	 */
	int remove();
}
