/*
 * One file an asset group needs: either a file already on disk, or one described by an AssetInfo
 * and fetched from its URL into the group's folder of the local assets directory the first time
 * getFile is called. A download goes to a temporary file, is checked against the expected size
 * and MD5 digest when they are known, and only then takes the asset's name; a failed check leaves
 * nothing behind.
 */
package org.galbenia.persist.assets;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.galbenia.io.SystemUtils;

/**
 * A file of an asset group, downloaded on first use when it is not yet on disk.
 */
public class Asset {
	/** The folder, in the local destination, of downloaded assets. */
	public static final String ASSETS_DIRECTORY = "assets";

	private final String name;
	private final File file;
	private final AssetInfo info;

	/** An asset that is the given file. */
	public Asset(File file) {
		this.name = file.getName();
		this.file = file;
		this.info = null;
	}

	/** An asset of the named group, described by {@code info}, kept in that group's folder. */
	public Asset(String group, AssetInfo info) {
		this(getAssetsDirectory(group).resolve(info.getName()).toFile(), info);
	}

	/** An asset described by {@code info}, kept as the given file. */
	public Asset(File file, AssetInfo info) {
		this.name = info.getName();
		this.file = file;
		this.info = info;
	}

	/** The folder of a group's downloaded assets (not created). */
	public static Path getAssetsDirectory(String group) {
		return Path.of(SystemUtils.getLocalDestination(ASSETS_DIRECTORY), group);
	}

	/** The name of the asset. */
	public String getName() { return name; }

	/** The description of the asset, or null for a file given directly. */
	public AssetInfo getInfo() { return info; }

	/** The size of the asset in bytes: the expected size when known, otherwise the file's. */
	public long getSize() {
		return info != null && info.getSize() > 0 ? info.getSize() : file.length();
	}

	/**
	 * Whether the asset is on disk: the file exists and, when a size is expected, has that size.
	 */
	public boolean isLoaded() {
		if (!file.isFile()) return false;
		return info == null || info.getSize() <= 0 || file.length() == info.getSize();
	}

	/**
	 * The file of the asset, downloading it first when it is not on disk.
	 *
	 * @throws UncheckedIOException when the download fails or its bytes are not those expected
	 */
	public File getFile() {
		if (isLoaded()) return file;

		if (info == null || info.getUrl() == null) {
			throw new UncheckedIOException(new IOException("Asset " + name + " is missing and has no URL"));
		}

		try {
			download();
		} catch (IOException e) {
			throw new UncheckedIOException("Unable to download " + name + " from " + info.getUrl(), e);
		}

		return file;
	}

	private synchronized void download() throws IOException {
		if (isLoaded()) return;

		File dir = file.getAbsoluteFile().getParentFile();
		Files.createDirectories(dir.toPath());
		File temp = File.createTempFile("asset-", ".part", dir);

		try {
			MessageDigest md5;
			try {
				md5 = MessageDigest.getInstance("MD5");
			} catch (NoSuchAlgorithmException e) {
				throw new IllegalStateException(e);
			}

			long size = 0;
			try (InputStream in = new DigestInputStream(new URL(info.getUrl()).openStream(), md5);
				 OutputStream out = Files.newOutputStream(temp.toPath())) {
				byte[] buffer = new byte[65536];
				int n;
				while ((n = in.read(buffer)) > 0) {
					out.write(buffer, 0, n);
					size += n;
				}
			}

			if (info.getSize() > 0 && size != info.getSize()) {
				throw new IOException("Expected " + info.getSize() + " bytes but received " + size);
			}

			StringBuilder hex = new StringBuilder();
			for (byte b : md5.digest()) hex.append(String.format("%02x", b));
			if (info.getMd5() != null && !info.getMd5().isEmpty() && !info.getMd5().equalsIgnoreCase(hex.toString())) {
				throw new IOException("Digest " + hex + " does not match the expected " + info.getMd5());
			}

			Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} finally {
			Files.deleteIfExists(temp.toPath());
		}
	}

	@Override
	public String toString() { return name; }
}
