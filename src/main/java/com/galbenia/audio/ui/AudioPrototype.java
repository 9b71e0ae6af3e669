/*
 * Holds one similarity community's representative audio together with the community's size, its
 * centrality and its member identifiers. find builds one from a library lookup, taking the path
 * from the resolved audio and the display name from that path.
 */
package com.galbenia.audio.ui;

import java.util.List;

import org.galbenia.audio.AudioLibrary;
import org.galbenia.audio.data.WaveDataProvider;

/**
 * An audio representative of a similarity community, paired with the identifiers of every
 * member of that community.
 *
 * @param displayName file-derived name of the prototype audio
 * @param filePath library path of the prototype audio
 * @param communitySize number of library audios in the prototype's similarity community
 * @param centrality centrality of the prototype within its community
 * @param identifier library identifier of the prototype audio
 * @param memberIdentifiers library identifiers of every member of the prototype's community
 */
public record AudioPrototype(String displayName, String filePath, int communitySize, double centrality,
							 String identifier, List<String> memberIdentifiers) {

	/**
	 * Resolves a prototype by identifier against the library, attaching the community it represents.
	 *
	 * @param library source library
	 * @param identifier library identifier of the prototype audio
	 * @param communitySize number of library audios in the prototype's community
	 * @param centrality centrality of the prototype within its community
	 * @param memberIdentifiers library identifiers of every member of the prototype's community
	 * @return the resolved prototype, or null when no audio is found for {@code identifier}
	 */
	public static AudioPrototype find(AudioLibrary library, String identifier, int communitySize,
									  double centrality, List<String> memberIdentifiers) {
		// A failed lookup and a provider with a null key both lead to null, so callers must check
		// the result.
		WaveDataProvider provider = library.find(identifier);
		String filePath = provider == null ? null : provider.getKey();
		if (filePath == null) return null;

		// The display name comes from AudioLibraryUI.shortName of the resolved path. The member
		// list is stored exactly as passed in.
		return new AudioPrototype(AudioLibraryUI.shortName(filePath), filePath,
				communitySize, centrality, identifier, memberIdentifiers);
	}
}
