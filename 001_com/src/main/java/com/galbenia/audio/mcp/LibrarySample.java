package com.galbenia.audio.mcp;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.galbenia.audio.data.FileWaveDataProvider;

/**
 * An audio file of the sample library as the tools describe it.
 *
 * @see SampleLibrary
 */
public class LibrarySample {
	private final String path;
	private final FileWaveDataProvider provider;

	/**
	 * A sample with the path its listing shows.
	 *
	 * @param path the path relative to the library root
	 * @param provider the sample's wave data
	 */
	public LibrarySample(String path, FileWaveDataProvider provider) {
		this.path = path;
		this.provider = provider;
	}

	/**
	 * Returns the path of this sample relative to the library root.
	 *
	 * @return the relative path
	 */
	public String getPath() { return path; }

	/**
	 * Returns the listing of this sample.
	 *
	 * <p>A file which cannot be read is still listed, flagged as unreadable.</p>
	 *
	 * @return the listing of this sample
	 */
	public ObjectNode toJson() {
		ObjectNode sample = JsonNodeFactory.instance.objectNode();
		sample.put("path", path);

		try {
			// Duration and channel count are read in this one try, so a failure on either leaves
			// the listing with only path and unreadable.
			sample.put("seconds", provider.getDuration());
			sample.put("channels", provider.getChannelCount());
		} catch (RuntimeException e) {
			// A broken file is still listed rather than silently skipped
			sample.put("unreadable", String.valueOf(e.getMessage()));
		}

		return sample;
	}
}
