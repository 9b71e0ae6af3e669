/*
 * Converts WaveDetails to and from their stored form, Audio.WaveDetailData (with or without the
 * audio itself), and reads and writes the files of a LibraryDestination: single details saved to a
 * folder, length-delimited series of details, and recordings (samples kept in a folder per
 * recording group, in the order they were taken), which can be listed by group, loaded, and joined
 * back into one WaveData.
 */
package org.galbenia.studio.persistence;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.galbenia.audio.api.Audio;
import org.galbenia.audio.data.TagModelVersion;
import org.galbenia.audio.data.WaveData;
import org.galbenia.audio.data.WaveDetails;
import org.galbenia.audio.data.WaveFeatures;
import org.galbenia.audio.data.WaveTags;
import org.galbenia.collect.PackedCollection;
import org.galbenia.persist.assets.CollectionEncoder;

/**
 * Stored forms of wave details and recordings.
 */
public final class AudioLibraryPersistence {
	/** The extension of stored details. */
	public static final String EXTENSION = ".bin";

	private AudioLibraryPersistence() { }

	/**
	 * The stored form of the details.
	 *
	 * @param includeAudio whether the audio held by the details is stored too
	 */
	public static Audio.WaveDetailData encode(WaveDetails details, boolean includeAudio) {
		Audio.WaveDetailData.Builder data = Audio.WaveDetailData.newBuilder()
				.setIdentifier(details.getIdentifier())
				.setSampleRate(details.getSampleRate())
				.setChannelCount(details.getChannelCount())
				.setFrameCount(details.getFrameCount())
				.setFreqSampleRate(details.getFreqSampleRate())
				.setFreqChannelCount(details.getFreqChannelCount())
				.setFreqBinCount(details.getFreqBinCount())
				.setFreqFrameCount(details.getFreqFrameCount());

		if (includeAudio && details.getData() != null) {
			data.setData(CollectionEncoder.encode(details.getData()));
		}

		if (details.getFreqData() != null) {
			data.setFreqData(CollectionEncoder.encode(details.getFreqData()));
		}

		details.getFeatures().values().stream()
				.sorted(Comparator.comparing(WaveFeatures::getModelIdentifier))
				.forEach(f -> {
					Audio.WaveFeatureData.Builder fd = Audio.WaveFeatureData.newBuilder()
							.setModelIdentifier(f.getModelIdentifier())
							.setFeatureSampleRate(f.getFeatureSampleRate())
							.setFeatureChannelCount(f.getFeatureChannelCount())
							.setFeatureBinCount(f.getFeatureBinCount())
							.setFeatureFrameCount(f.getFeatureFrameCount())
							.putAllSimilarities(f.getSimilarities());
					if (f.getFeatureData() != null) fd.setFeatureData(CollectionEncoder.encode(f.getFeatureData()));
					data.addFeatures(fd);
				});

		synchronized (details.getAllTags()) {
			for (WaveTags tags : details.getAllTags().values()) {
				Audio.WaveTagData.Builder td = Audio.WaveTagData.newBuilder()
						.setModelIdentifier(tags.getVersion().modelIdentifier())
						.setVocabularyVersion(tags.getVersion().vocabularyVersion());
				tags.getTags().forEach((label, score) ->
						td.addTags(Audio.TagScoreData.newBuilder().setLabel(label).setScore(score)));
				data.addTags(td);
			}
		}

		if (details.getRank() != null) data.setRank(details.getRank());
		return data.build();
	}

	/** The details a stored form describes. */
	public static WaveDetails decode(Audio.WaveDetailData data) {
		WaveDetails details = new WaveDetails(data.getIdentifier(), data.getSampleRate());
		details.setChannelCount(data.getChannelCount());
		details.setFrameCount(data.getFrameCount());
		details.setFreqSampleRate(data.getFreqSampleRate());
		details.setFreqChannelCount(data.getFreqChannelCount());
		details.setFreqBinCount(data.getFreqBinCount());
		details.setFreqFrameCount(data.getFreqFrameCount());

		if (data.hasData()) details.setData(CollectionEncoder.decode(data.getData(), true));
		if (data.hasFreqData()) details.setFreqData(CollectionEncoder.decode(data.getFreqData(), true));

		for (Audio.WaveFeatureData f : data.getFeaturesList()) {
			details.putFeatures(new WaveFeatures(f.getModelIdentifier(), f.getFeatureSampleRate(),
					f.getFeatureChannelCount(), f.getFeatureBinCount(), f.getFeatureFrameCount(),
					f.hasFeatureData() ? CollectionEncoder.decode(f.getFeatureData(), true) : null,
					new HashMap<>(f.getSimilaritiesMap())));
		}

		for (Audio.WaveTagData t : data.getTagsList()) {
			Map<String, Double> scores = new LinkedHashMap<>();
			t.getTagsList().forEach(s -> scores.put(s.getLabel(), s.getScore()));
			details.putTags(new WaveTags(new TagModelVersion(t.getModelIdentifier(), t.getVocabularyVersion()), scores));
		}

		if (data.hasRank()) details.setRank(data.getRank());
		return details;
	}

	/**
	 * Saves details, with their audio, to the folder as {@code <identifier>.bin}.
	 *
	 * @throws IOException when the file cannot be written
	 */
	public static void saveWaveDetails(WaveDetails details, String directory) throws IOException {
		File dir = new File(directory);
		if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Unable to create " + dir);

		try (OutputStream out = new BufferedOutputStream(new FileOutputStream(new File(dir, details.getIdentifier() + EXTENSION)))) {
			encode(details, true).writeTo(out);
		}
	}

	/**
	 * A consumer that saves each details it is given to the folder, as
	 * {@link #saveWaveDetails(WaveDetails, String)} does.
	 *
	 * @throws UncheckedIOException from the consumer, when a file cannot be written
	 */
	public static Consumer<WaveDetails> saveWaveDetails(String directory) {
		return details -> {
			try {
				saveWaveDetails(details, directory);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		};
	}

	/** Writes the stored forms as a length-delimited series. */
	static void writeDelimited(File file, Iterable<Audio.WaveDetailData> records) throws IOException {
		try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file), 65536)) {
			for (Audio.WaveDetailData d : records) d.writeDelimitedTo(out);
		}
	}

	/** Reads a length-delimited series of stored forms. */
	static List<Audio.WaveDetailData> readDelimited(File file) throws IOException {
		List<Audio.WaveDetailData> result = new ArrayList<>();
		try (InputStream in = new BufferedInputStream(new FileInputStream(file), 65536)) {
			Audio.WaveDetailData d;
			while ((d = Audio.WaveDetailData.parseDelimitedFrom(in)) != null) result.add(d);
		}
		return result;
	}

	/**
	 * The recordings of a destination: each recording group's key with the keys of its samples
	 * in the order they were taken. Groups come oldest first, or newest first when asked.
	 *
	 * @throws IOException when the destination cannot be read
	 */
	public static Map<String, List<String>> listRecordingsGrouped(LibraryDestination destination,
																  boolean newestFirst) throws IOException {
		File root = destination.getDirectory();
		Map<String, List<String>> groups = new LinkedHashMap<>();
		File[] dirs = root.listFiles(File::isDirectory);
		if (dirs == null) return groups;

		Comparator<File> order = Comparator.comparingLong(File::lastModified).thenComparing(File::getName);
		Arrays.sort(dirs, newestFirst ? order.reversed() : order);

		for (File dir : dirs) {
			List<String> samples = new ArrayList<>();
			for (File f : sampleFiles(dir)) samples.add(sampleKey(f));
			if (!samples.isEmpty()) groups.put(dir.getName(), samples);
		}

		return groups;
	}

	/**
	 * The stored samples of a recording: every sample of the group with the given key, in
	 * order, or the one sample with that key.
	 *
	 * @throws IOException when a sample cannot be read, or none has the key
	 */
	public static List<Audio.WaveDetailData> loadRecording(String key, LibraryDestination destination,
														   boolean group) throws IOException {
		File root = destination.getDirectory();
		List<Audio.WaveDetailData> result = new ArrayList<>();

		if (group) {
			for (File f : sampleFiles(new File(root, key))) result.add(read(f));
		} else {
			File[] dirs = root.listFiles(File::isDirectory);
			for (File dir : dirs == null ? new File[0] : dirs) {
				for (File f : sampleFiles(dir)) {
					if (sampleKey(f).equals(key)) result.add(read(f));
				}
			}
		}

		if (result.isEmpty()) throw new IOException("No recording " + key + " in " + root);
		return result;
	}

	/**
	 * The audio of the stored samples joined end to end, at the rate and with the channels of
	 * the first; null when there are none or they hold no audio.
	 */
	public static WaveData toWaveData(List<Audio.WaveDetailData> data) {
		if (data == null || data.isEmpty()) return null;

		int rate = data.get(0).getSampleRate();
		int channels = Math.max(1, data.get(0).getChannelCount());
		List<WaveData> parts = new ArrayList<>();
		int frames = 0;

		for (Audio.WaveDetailData d : data) {
			if (!d.hasData()) continue;
			WaveData w = decode(d).getWaveData();
			if (w.getSampleRate() != rate) w = w.resample(rate);
			parts.add(w);
			frames += w.getFrameCount();
		}

		if (parts.isEmpty()) return null;

		PackedCollection out = new PackedCollection(channels, frames);
		int position = 0;
		for (WaveData w : parts) {
			PackedCollection conformed = w.conform(channels, w.getFrameCount());
			for (int c = 0; c < channels; c++) {
				out.setMem(c * frames + position, conformed.toArray(c * w.getFrameCount(), w.getFrameCount()));
			}
			position += w.getFrameCount();
		}

		return new WaveData(out, rate);
	}

	/** The sample files of a recording group folder, in the order they were written. */
	static List<File> sampleFiles(File groupDir) {
		File[] files = groupDir.listFiles(f -> f.isFile() && f.getName().endsWith(EXTENSION));
		if (files == null) return List.of();
		Arrays.sort(files, Comparator.comparing(File::getName));
		return Arrays.asList(files);
	}

	/** The key of a sample file named {@code <sequence>_<key>.bin}. */
	static String sampleKey(File f) {
		String name = f.getName().substring(0, f.getName().length() - EXTENSION.length());
		int underscore = name.indexOf('_');
		return underscore < 0 ? name : name.substring(underscore + 1);
	}

	private static Audio.WaveDetailData read(File f) throws IOException {
		try (InputStream in = new BufferedInputStream(new FileInputStream(f))) {
			return Audio.WaveDetailData.parseFrom(in);
		}
	}
}
