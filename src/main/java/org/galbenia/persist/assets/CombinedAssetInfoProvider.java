/*
 * Asks several asset providers in turn, in the order they were added, and answers with the first
 * that knows the group. A provider that fails is passed over.
 */
package org.galbenia.persist.assets;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import org.galbenia.io.ConsoleFeatures;

/**
 * Asset groups from the first of several providers that has them.
 */
public class CombinedAssetInfoProvider implements AssetInfoProvider, ConsoleFeatures {
	private final List<AssetInfoProvider> providers = new CopyOnWriteArrayList<>();

	/** Adds a provider, asked after those added before it. */
	public void addProvider(AssetInfoProvider provider) {
		if (provider != null) providers.add(provider);
	}

	@Override
	public AssetGroupInfo getAssetGroupInfo(String name) {
		for (AssetInfoProvider p : providers) {
			try {
				AssetGroupInfo info = p.getAssetGroupInfo(name);
				if (info != null) return info;
			} catch (RuntimeException e) {
				warn("Asset provider failed for " + name, e);
			}
		}
		return null;
	}

	@Override
	public Optional<AssetGroup> getAssetGroup(String name) {
		for (AssetInfoProvider p : providers) {
			try {
				Optional<AssetGroup> group = p.getAssetGroup(name);
				if (group.isPresent()) return group;
			} catch (RuntimeException e) {
				warn("Asset provider failed for " + name, e);
			}
		}
		return Optional.empty();
	}
}
