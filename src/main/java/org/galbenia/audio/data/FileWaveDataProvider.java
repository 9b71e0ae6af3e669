/*
 * A WaveDataProvider over a WAV file. The identifier is the MD5 digest of the file's bytes, so
 * copies of a file share it; digests are cached by path, size and modification time. The header
 * (rate, frames, channels) is read once on first need, and loaded audio is kept through a soft
 * reference, so memory pressure or unload releases it and the next get reads the file again.
 */
package org.galbenia.audio.data;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.ref.SoftReference;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.galbenia.audio.WavFile;

/**
 * Supplies the audio of a WAV file.
 */
public class FileWaveDataProvider implements WaveDataProvider, PathResource {
	/** Digests already computed, by path, valid while the size and modification time hold. */
	private static final Map<String, CachedIdentifier> identifiers = new ConcurrentHashMap<>();

	private final String resourcePath;
	private int sampleRate = -1;
	private int count = -1;
	private int channelCount = -1;
	private SoftReference<WaveData> cache;

	/** A provider for the file at the given path. */
	public FileWaveDataProvider(String resourcePath) {
		if (resourcePath == null) throw new IllegalArgumentException("No path");
		this.resourcePath = resourcePath;
	}

	/** A provider for the given file. */
	public FileWaveDataProvider(File file) {
		this(file.getPath());
	}

	@Override
	public String getResourcePath() { return resourcePath; }

	/** The file this provider reads. */
	public File getFile() { return new File(resourcePath); }

	/** The key of a file is its path. */
	@Override
	public String getKey() { return resourcePath; }

	/**
	 * The MD5 digest of the file's bytes in hexadecimal, or null when the file cannot be read.
	 */
	@Override
	public String getIdentifier() {
		File file = getFile();
		if (!file.isFile()) return null;

		long size = file.length();
		long modified = file.lastModified();
		CachedIdentifier cached = identifiers.get(resourcePath);
		if (cached != null && cached.size == size && cached.modified == modified) {
			return cached.identifier;
		}

		try {
			String id = digest(file);
			identifiers.put(resourcePath, new CachedIdentifier(id, size, modified));
			return id;
		} catch (IOException e) {
			return null;
		}
	}

	@Override
	public int getSampleRate() {
		readHeader();
		return sampleRate;
	}

	@Override
	public int getCount() {
		readHeader();
		return count;
	}

	@Override
	public int getChannelCount() {
		readHeader();
		return channelCount;
	}

	/**
	 * The audio of the file.
	 *
	 * @throws UncheckedIOException when the file cannot be read as WAV
	 */
	@Override
	public synchronized WaveData get() {
		WaveData data = cache == null ? null : cache.get();
		if (data != null) return data;

		try {
			data = WaveData.load(getFile());
		} catch (IOException e) {
			throw new UncheckedIOException("Unable to read " + resourcePath, e);
		}

		sampleRate = data.getSampleRate();
		count = data.getFrameCount();
		channelCount = data.getChannelCount();
		cache = new SoftReference<>(data);
		return data;
	}

	/** Drops the loaded audio, so the next {@link #get()} reads the file again. */
	public synchronized void unload() {
		cache = null;
	}

	private synchronized void readHeader() {
		if (sampleRate >= 0) return;

		try (WavFile wav = WavFile.openWavFile(getFile())) {
			sampleRate = (int) wav.getSampleRate();
			count = (int) Math.min(Integer.MAX_VALUE, wav.getNumFrames());
			channelCount = wav.getNumChannels();
		} catch (IOException e) {
			throw new UncheckedIOException("Unable to read " + resourcePath, e);
		}
	}

	/** The hexadecimal MD5 digest of a file's bytes. */
	static String digest(File file) throws IOException {
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}

		byte[] buffer = new byte[65536];
		try (InputStream in = Files.newInputStream(file.toPath())) {
			int n;
			while ((n = in.read(buffer)) > 0) md.update(buffer, 0, n);
		}

		StringBuilder hex = new StringBuilder();
		for (byte b : md.digest()) hex.append(String.format("%02x", b));
		return hex.toString();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof FileWaveDataProvider && ((FileWaveDataProvider) o).resourcePath.equals(resourcePath);
	}

	@Override
	public int hashCode() { return resourcePath.hashCode(); }

	@Override
	public String toString() { return resourcePath; }

	private record CachedIdentifier(String identifier, long size, long modified) { }
}
