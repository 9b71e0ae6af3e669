/*
 * The files of one model or resource, as Assets: from a list, or from the description of a named
 * group. Assets are looked up by name; asking for their files fetches any that are not yet on
 * disk.
 */
package org.galbenia.persist.assets;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * A group of assets.
 */
public class AssetGroup {
	private final String name;
	private final List<Asset> assets;

	/** A group of the given assets. */
	public AssetGroup(List<Asset> assets) {
		this(null, assets);
	}

	/** A named group of the given assets. */
	public AssetGroup(String name, List<Asset> assets) {
		this.name = name;
		this.assets = List.copyOf(assets);
	}

	/** The group a description lists, with its files in the group's folder. */
	public AssetGroup(AssetGroupInfo info) {
		this.name = info.getName();
		List<Asset> list = new ArrayList<>();
		info.getAssets().forEach((key, asset) -> {
			if (asset.getName() == null) asset.setName(key);
			list.add(new Asset(info.getName(), asset));
		});
		this.assets = List.copyOf(list);
	}

	/** The name of the group, or null. */
	public String getName() { return name; }

	/** Every asset of the group. */
	public List<Asset> getAllAssets() { return assets; }

	/** Every asset of the group, as a stream. */
	public Stream<Asset> assets() { return assets.stream(); }

	/** The files of the assets, fetched when needed. */
	public Stream<File> files() { return assets.stream().map(Asset::getFile); }

	/**
	 * The path of the file of the asset with the given name, fetched when needed, or null when
	 * the group has no such asset.
	 */
	public String getAssetPath(String assetName) {
		return assets.stream()
				.filter(a -> a.getName().equals(assetName))
				.findFirst()
				.map(a -> a.getFile().getPath())
				.orElse(null);
	}

	/** The total size of the assets in bytes. */
	public long getTotalSize() {
		return assets.stream().mapToLong(Asset::getSize).sum();
	}

	/** Whether every asset is on disk. */
	public boolean isLoaded() {
		return assets.stream().allMatch(Asset::isLoaded);
	}
}
