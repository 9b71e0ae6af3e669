/*
 * Scans an audio library once, at report time, for items holding analysis or tags from a model
 * other than the one kept, and records how many there are and how much they hold. The two report
 * factories supply the test, the removal and the measures for either case. remove later tests each
 * item again, so its return value can differ from the counts recorded at report time.
 */
package org.galbenia.audio;

import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;
import java.util.function.ToLongFunction;

import org.galbenia.audio.data.TagModelVersion;
import org.galbenia.audio.data.WaveDetails;

/**
 * Cleanup that removes, from an {@link AudioLibrary}, the analysis or tags
 * attributed to a model other than the one kept.
 */
public final class WaveFeatureCleanup implements LibraryCleanup {
	private final AudioLibrary library;
	private final Predicate<WaveDetails> stale;
	private final Consumer<WaveDetails> remover;
	private final int itemCount;
	private final long totalBytes;
	private final int staleTagSetCount;

	private WaveFeatureCleanup(AudioLibrary library,
							   Predicate<WaveDetails> stale,
							   Consumer<WaveDetails> remover,
							   ToLongFunction<WaveDetails> bytes,
							   ToIntFunction<WaveDetails> tagSets) {
		this.library = library;
		this.stale = stale;
		this.remover = remover;

		int items = 0;
		long sum = 0;
		int sets = 0;
		// The library's details are copied to a list and iterated once; only stale items add to
		// the counts.
		for (WaveDetails details : (Iterable<WaveDetails>) library.allDetails().toList()::iterator) {
			if (!stale.test(details)) continue;
			items += 1;
			sum += bytes.applyAsLong(details);
			sets += tagSets.applyAsInt(details);
		}

		this.itemCount = items;
		this.totalBytes = sum;
		this.staleTagSetCount = sets;
	}

	/**
	 * Reports the audio analysis attributed to a model other than the one named.
	 *
	 * @param library The library to scan.
	 * @param keepModelIdentifier The model whose analysis should be retained;
	 *                            all others are candidates.
	 */
	public static WaveFeatureCleanup report(AudioLibrary library, String keepModelIdentifier) {
		// Analysis cleanup measures bytes and reports no tag sets.
		return new WaveFeatureCleanup(library,
				details -> details.hasOtherModelFeatures(keepModelIdentifier),
				details -> details.removeOtherModelFeatures(keepModelIdentifier),
				details -> details.otherModelByteLength(keepModelIdentifier),
				details -> 0);
	}

	/**
	 * Reports the descriptive tags produced by a model version other than the
	 * one kept.
	 */
	public static WaveFeatureCleanup report(AudioLibrary library, TagModelVersion keep) {
		// Tag cleanup measures tag sets and always reports zero bytes, which is why isPresent also
		// checks the tag-set count.
		return new WaveFeatureCleanup(library,
				details -> details.hasOtherModelTags(keep),
				details -> details.removeOtherModelTags(keep),
				details -> 0,
				details -> details.otherModelTagCount(keep));
	}

	public AudioLibrary library() { return library; }

	public int itemCount() { return itemCount; }

	@Override
	public long totalBytes() { return totalBytes; }

	public int staleTagSetCount() { return staleTagSetCount; }

	@Override
	public boolean isPresent() { return staleTagSetCount > 0 || totalBytes > 0; }

	@Override
	public String description() {
		// Any stale tag set switches the wording to tags; otherwise the text speaks of sound
		// analysis.
		String data = staleTagSetCount > 0
				? staleTagSetCount + " sets of descriptive tags"
				: "sound analysis";
		return itemCount + " items carry " + data
				+ " from an earlier version of the application that this version no longer uses;"
				+ " they are kept only so you can switch back to an older version of the app.";
	}

	@Override
	public int remove() {
		int removed = 0;
		// Each stale item is changed and persisted at once, one item at a time, so a failure
		// partway leaves earlier items already changed.
		for (WaveDetails details : library.allDetails().toList()) {
			if (!stale.test(details)) continue;
			remover.accept(details);
			library.persist(details);
			removed += 1;
		}
		return removed;
	}
}
