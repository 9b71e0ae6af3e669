/*
 * The description of one downloadable asset, as remote configuration lists it: its name, the URL
 * it is fetched from, its size in bytes and the MD5 digest of its bytes. A plain bean, read and
 * written as JSON.
 */
package org.galbenia.persist.assets;

/**
 * Where an asset comes from and what it must be.
 */
public class AssetInfo {
	private String name;
	private String url;
	private long size;
	private String md5;

	public AssetInfo() { }

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }

	/** The address the asset is downloaded from. */
	public String getUrl() { return url; }
	public void setUrl(String url) { this.url = url; }

	/** The size of the asset in bytes, or 0 when not known. */
	public long getSize() { return size; }
	public void setSize(long size) { this.size = size; }

	/** The hexadecimal MD5 digest of the asset, or null when not known. */
	public String getMd5() { return md5; }
	public void setMd5(String md5) { this.md5 = md5; }
}
