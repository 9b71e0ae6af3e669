/*
 * The description of a named, versioned group of assets (the files of one model), as remote
 * configuration lists it: each asset's description by name. A plain bean, read and written as
 * JSON.
 */
package org.galbenia.persist.assets;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The assets of a group.
 */
public class AssetGroupInfo {
	private String name;
	private String version;
	private Map<String, AssetInfo> assets = new LinkedHashMap<>();

	public AssetGroupInfo() { }

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }

	public String getVersion() { return version; }
	public void setVersion(String version) { this.version = version; }

	/** The description of each asset, by name. */
	public Map<String, AssetInfo> getAssets() { return assets; }
	public void setAssets(Map<String, AssetInfo> assets) { this.assets = assets == null ? new LinkedHashMap<>() : assets; }
}
