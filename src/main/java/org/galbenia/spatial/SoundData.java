/*
 * A sound that a view can load and play: either a file on disk (with optional stem files that
 * play alongside it) or audio already held in memory, under a key. SoundDataHub passes these
 * between the library, the player and the other views when a sound is selected or published.
 */
package org.galbenia.spatial;

import java.io.File;
import java.util.List;
import java.util.UUID;

import org.galbenia.audio.data.DynamicWaveDataProvider;
import org.galbenia.audio.data.FileWaveDataProvider;
import org.galbenia.audio.data.WaveData;
import org.galbenia.audio.data.WaveDataProvider;
import org.galbenia.audio.notes.NoteAudioProvider;
import org.galbenia.studio.persistence.LibraryDestination;
import org.galbenia.util.KeyUtils;

/**
 * A reference to a sound: a file path (and its stems), or in-memory audio with a key.
 */
public class SoundData {
	private final String file;
	private final List<String> stemFiles;
	private final String key;
	private final WaveData data;

	/**
	 * A sound stored in a file.
	 *
	 * @param file the path of the audio file (or, for a sound the library could not resolve, its
	 *             identifier)
	 */
	public SoundData(String file) {
		this(file, (List<String>) null);
	}

	/**
	 * A sound stored in a file, with stem files that play alongside it.
	 *
	 * @param file  the path of the audio file
	 * @param stems the paths of the stem files, or null
	 */
	public SoundData(String file, List<String> stems) {
		this.file = file;
		this.stemFiles = stems;
		this.key = null;
		this.data = null;
	}

	/**
	 * A sound held in memory.
	 *
	 * @param key  the key the sound is known by, or null
	 * @param data the audio
	 */
	public SoundData(String key, WaveData data) {
		this.file = null;
		this.stemFiles = null;
		this.key = key;
		this.data = data;
	}

	/**
	 * Makes the sound data for a library provider: a file provider gives a file reference, any
	 * other provider gives its audio in memory under its key. A null provider gives null.
	 */
	public static SoundData create(WaveDataProvider provider) {
		if (provider == null) return null;
		if (provider instanceof FileWaveDataProvider) {
			return new SoundData(((FileWaveDataProvider) provider).getResourcePath());
		}

		return new SoundData(provider.getKey(), provider.get());
	}

	/**
	 * Makes the sound data for a library note. A note that plays a whole file gives that file;
	 * any other note (a slice of a file, or generated audio) has its audio written to a WAV file
	 * named after its key in the destination's temporary folder, and gives that file. If the
	 * file cannot be written, the audio is kept in memory instead.
	 *
	 * @param destination the library destination whose temporary folder receives the audio
	 * @param note        the note
	 * @return the sound data, or null when the note has no provider
	 */
	public static SoundData create(LibraryDestination destination, NoteAudioProvider note) {
		WaveDataProvider provider = note == null ? null : note.getProvider();
		if (provider == null) return null;
		if (provider instanceof FileWaveDataProvider) return create(provider);
		return create(destination, provider.getKey(), provider.get());
	}

	/**
	 * Makes the sound data for audio held in memory: the audio is written to a WAV file in the
	 * destination's temporary folder, named after a hash of the key (or of a fresh unique name when
	 * there is no key), and the sound refers to that file. If the file cannot be written, the audio
	 * is kept in memory under the key instead.
	 */
	public static SoundData create(LibraryDestination destination, String key, WaveData data) {
		String name = key != null ? key : UUID.randomUUID().toString();
		File file = destination.getTemporaryFile(KeyUtils.hash(name), ".wav");
		return data.save(file) ? new SoundData(file.getPath()) : new SoundData(key, data);
	}

	/** The path of the audio file, or null for a sound held in memory. */
	public String getFile() { return file; }

	/** The stem files that play alongside the main file, or null. */
	public List<String> getStemFiles() { return stemFiles; }

	/** The key of a sound held in memory, or null. */
	public String getKey() { return key; }

	/** The audio of a sound held in memory, or null. */
	public WaveData getData() { return data; }

	/**
	 * A provider of the sound's audio: its file when it has one, else its audio in memory under
	 * its key; null when it has neither.
	 */
	public WaveDataProvider toProvider() {
		if (file != null) return new FileWaveDataProvider(file);
		if (data != null) return new DynamicWaveDataProvider(key, data);
		return null;
	}

	@Override
	public String toString() {
		return file != null ? file : String.valueOf(key);
	}
}
