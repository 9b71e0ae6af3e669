/*
 * Writes recorded samples into a LibraryDestination, grouped into recordings. Each sample is
 * stored with its audio as Audio.WaveDetailData in the folder of its group, named by its position
 * in the group and its key. A group holds at most a set number of frames; a sample that would pass
 * that limit starts a new group, whose key the group key provider supplies (or a new key when
 * there is none). The sample listener hears the key of each sample written.
 */
package org.galbenia.studio.persistence;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.galbenia.audio.data.WaveData;
import org.galbenia.audio.data.WaveDetails;
import org.galbenia.util.KeyUtils;

/**
 * Keeps recorded samples.
 */
public class AudioLibraryDataWriter {
	private final LibraryDestination destination;
	private int groupFrameLimit = Integer.MAX_VALUE;
	private Supplier<String> groupKeyProvider;
	private Consumer<String> sampleListener;

	private String groupKey;
	private long groupFrames;
	private int groupSamples;

	/** A writer into the given destination. */
	public AudioLibraryDataWriter(LibraryDestination destination) {
		this.destination = destination;
	}

	/** The most frames a group holds before a new one is started. */
	public void setGroupFrameLimit(int groupFrameLimit) { this.groupFrameLimit = groupFrameLimit; }

	/** Supplies the key of each group started because the last one was full. */
	public void setGroupKeyProvider(Supplier<String> groupKeyProvider) { this.groupKeyProvider = groupKeyProvider; }

	/** Hears the key of each sample written. */
	public void setSampleListener(Consumer<String> sampleListener) { this.sampleListener = sampleListener; }

	/** The key of the current group, or null when none is started. */
	public synchronized String getGroupKey() { return groupKey; }

	/**
	 * Starts a new group.
	 *
	 * @return its key
	 */
	public synchronized String start() {
		return startGroup(KeyUtils.generateKey());
	}

	private String startGroup(String key) {
		groupKey = key;
		groupFrames = 0;
		groupSamples = 0;
		return key;
	}

	/** Ends the current group; the next sample starts another. */
	public synchronized void reset() {
		groupKey = null;
		groupFrames = 0;
		groupSamples = 0;
	}

	/**
	 * Stores a recorded sample in the current group, starting a group when there is none or
	 * the sample would pass the group's limit.
	 *
	 * @return the key of the sample
	 * @throws UncheckedIOException when it cannot be written
	 */
	public String write(WaveData sample) {
		String key = KeyUtils.generateKey();
		File file;

		synchronized (this) {
			if (groupKey == null || (groupSamples > 0 && groupFrames + sample.getFrameCount() > groupFrameLimit)) {
				String next = groupKeyProvider == null ? null : groupKeyProvider.get();
				startGroup(next == null ? KeyUtils.generateKey() : next);
			}

			File dir = new File(destination.getDirectory(), groupKey);
			file = new File(dir, String.format("%06d_%s%s", groupSamples, key, AudioLibraryPersistence.EXTENSION));
			groupSamples++;
			groupFrames += sample.getFrameCount();

			WaveDetails details = new WaveDetails(key, sample.getSampleRate());
			details.setChannelCount(sample.getChannelCount());
			details.setFrameCount(sample.getFrameCount());
			details.setData(sample.getData());

			try {
				Files.createDirectories(dir.toPath());
				try (OutputStream out = Files.newOutputStream(file.toPath())) {
					AudioLibraryPersistence.encode(details, true).toBuilder()
							.setGroupKey(groupKey).build().writeTo(out);
				}
			} catch (IOException e) {
				throw new UncheckedIOException("Unable to write " + file, e);
			}
		}

		Consumer<String> listener = sampleListener;
		if (listener != null) listener.accept(key);
		return key;
	}
}
