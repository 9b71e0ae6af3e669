/*
 * The stored result of prototype discovery over a library: the feature model and library size it
 * was computed for, when, and each community of similar sounds with its representative (the
 * prototype), how central that representative is, and the identifiers of its members.
 */
package org.galbenia.audio.similarity;

import java.util.List;

/**
 * An index of the communities of similar sounds in a library.
 *
 * @param modelIdentifier the feature model the similarities came from
 * @param librarySize     the number of sounds in the library when it was computed
 * @param computedAt      when it was computed, in milliseconds since the epoch
 * @param communities     the communities found
 */
public record PrototypeIndexData(String modelIdentifier, int librarySize, long computedAt,
								 List<Community> communities) {
	/** The communities are copied and never null. */
	public PrototypeIndexData {
		communities = communities == null ? List.of() : List.copyOf(communities);
	}

	/** An index computed now. */
	public PrototypeIndexData(String modelIdentifier, int librarySize, List<Community> communities) {
		this(modelIdentifier, librarySize, System.currentTimeMillis(), communities);
	}

	/**
	 * A community of similar sounds.
	 *
	 * @param prototypeIdentifier the sound that best represents the community
	 * @param centrality          how central the prototype is within the community
	 * @param memberIdentifiers   every sound of the community
	 */
	public record Community(String prototypeIdentifier, double centrality, List<String> memberIdentifiers) {
		/** The members are copied and never null. */
		public Community {
			memberIdentifiers = memberIdentifiers == null ? List.of() : List.copyOf(memberIdentifiers);
		}
	}
}
