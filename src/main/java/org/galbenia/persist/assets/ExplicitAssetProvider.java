/*
 * An asset provider that knows one group, made of the assets it was given (files already on
 * disk, such as those bundled with the program).
 */
package org.galbenia.persist.assets;

import java.util.List;
import java.util.Optional;

/**
 * One named group of given assets.
 */
public class ExplicitAssetProvider implements AssetInfoProvider {
	private final String group;
	private final List<Asset> assets;

	/**
	 * @param group  the name of the group
	 * @param assets its assets
	 */
	public ExplicitAssetProvider(String group, List<Asset> assets) {
		this.group = group;
		this.assets = List.copyOf(assets);
	}

	@Override
	public Optional<AssetGroup> getAssetGroup(String name) {
		return group.equals(name) ? Optional.of(new AssetGroup(group, assets)) : Optional.empty();
	}
}
