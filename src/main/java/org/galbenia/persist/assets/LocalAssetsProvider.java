/*
 * An asset provider over the local assets directory: a group is the visible files of the folder
 * of its name there (files earlier downloads or the user put there).
 */
package org.galbenia.persist.assets;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

/**
 * Asset groups from the folders of the local assets directory.
 */
public class LocalAssetsProvider implements AssetInfoProvider {
	@Override
	public Optional<AssetGroup> getAssetGroup(String name) {
		if (name == null) return Optional.empty();

		File[] files = Asset.getAssetsDirectory(name).toFile()
				.listFiles(f -> f.isFile() && !f.isHidden() && !f.getName().endsWith(".part"));
		if (files == null || files.length == 0) return Optional.empty();

		Arrays.sort(files, Comparator.comparing(File::getName));
		List<Asset> assets = Arrays.stream(files).map(Asset::new).toList();
		return Optional.of(new AssetGroup(name, assets));
	}
}
