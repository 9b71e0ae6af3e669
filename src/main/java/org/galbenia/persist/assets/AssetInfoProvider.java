/*
 * A source of asset groups by name. A provider answers either with the description of a group
 * (which becomes a group whose files are fetched when used) or with the group itself.
 */
package org.galbenia.persist.assets;

import java.util.Optional;

/**
 * Finds asset groups by name.
 */
public interface AssetInfoProvider {
	/** The description of the named group, or null when this provider does not know it. */
	default AssetGroupInfo getAssetGroupInfo(String name) { return null; }

	/** The named group, or empty when this provider does not know it. */
	default Optional<AssetGroup> getAssetGroup(String name) {
		AssetGroupInfo info = getAssetGroupInfo(name);
		return info == null ? Optional.empty() : Optional.of(new AssetGroup(info));
	}
}
