/*
 * The layer groups of a sample library: sounds kept together as one instrument (the notes of one
 * capture). A group is stored in the ProtobufLayerGroupStore with each layer referring to its
 * sound by identifier; the library resolves those to files. Adding a group copies each layer's
 * WAV into the library root, adds it to the library and stores the group. A group is placed in
 * the folder of its first member; its members are claimed, so the browser can show them only
 * under the group. The pitch each member was captured at is known from its layer.
 */
package org.galbenia.studio.persistence;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import org.galbenia.audio.AudioLibrary;
import org.galbenia.audio.api.Audio;
import org.galbenia.audio.data.FileWaveDataProvider;
import org.galbenia.audio.data.WaveDetails;
import org.galbenia.audio.tone.KeyPosition;
import org.galbenia.io.ConsoleFeatures;
import org.galbenia.music.notes.GroupNoteSource;
import org.galbenia.music.notes.NoteAudioSource;
import org.galbenia.util.KeyUtils;

/**
 * The layer groups of an {@link AudioLibrary}.
 */
public class AudioLayerGroupLibrary implements ConsoleFeatures {
	private final AudioLibrary library;
	private final ProtobufLayerGroupStore store;
	private final File root;

	/**
	 * @param library the library the members belong to
	 * @param store   the store of the groups
	 * @param root    the library's root folder, where added members are copied
	 */
	public AudioLayerGroupLibrary(AudioLibrary library, ProtobufLayerGroupStore store, File root) {
		this.library = library;
		this.store = store;
		this.root = root;
	}

	/** Every stored group. */
	public List<Audio.AudioLayerGroup> allGroups() {
		return store.allGroups();
	}

	/** The files of a group's layers that the library can find, in layer order. */
	public List<File> membersOf(Audio.AudioLayerGroup group) {
		List<File> members = new ArrayList<>();
		for (Audio.AudioLayer layer : group.getLayersList()) {
			File f = fileOf(layer);
			if (f != null) members.add(f);
		}
		return members;
	}

	/** The file of a layer's sound, or null when the library cannot find it. */
	private File fileOf(Audio.AudioLayer layer) {
		String id = switch (layer.getContentCase()) {
			case AUDIO_REF -> layer.getAudioRef();
			case AUDIO -> layer.getAudio().getIdentifier();
			default -> null;
		};
		return id == null || id.isEmpty() ? null : library.fileFor(id);
	}

	/**
	 * A note source for every stored group, in store order: each plays the group's layers that
	 * the library can find, from the pitch each was captured at. Groups with no such layer give
	 * no source.
	 */
	public List<NoteAudioSource> groupSources() {
		List<NoteAudioSource> sources = new ArrayList<>();
		for (Audio.AudioLayerGroup group : allGroups()) {
			List<GroupNoteSource.Layer> layers = new ArrayList<>();
			for (Audio.AudioLayer layer : group.getLayersList()) {
				File f = fileOf(layer);
				if (f != null) layers.add(new GroupNoteSource.Layer(new FileWaveDataProvider(f),
						AudioLayerPitch.capturedKeyPosition(layer)));
			}
			if (!layers.isEmpty()) sources.add(new GroupNoteSource(group.getKey(), layers));
		}
		return sources;
	}

	/** The groups placed in the given folder: those whose first member lies in it. */
	public List<Audio.AudioLayerGroup> groupsIn(File directory) {
		Path dir = canonical(directory);
		List<Audio.AudioLayerGroup> groups = new ArrayList<>();
		for (Audio.AudioLayerGroup group : allGroups()) {
			List<File> members = membersOf(group);
			if (!members.isEmpty() && dir != null && dir.equals(canonical(members.get(0).getParentFile()))) {
				groups.add(group);
			}
		}
		return groups;
	}

	/** The canonical paths of every member of every group. */
	public Set<String> claimedPaths() {
		Set<String> paths = new HashSet<>();
		for (Audio.AudioLayerGroup group : allGroups()) {
			for (File f : membersOf(group)) {
				Path p = canonical(f);
				if (p != null) paths.add(p.toString());
			}
		}
		return paths;
	}

	/** The pitch each member was captured at, by member file, for members that record one. */
	public Map<File, KeyPosition<?>> capturedPitches() {
		Map<File, KeyPosition<?>> pitches = new HashMap<>();
		for (Audio.AudioLayerGroup group : allGroups()) {
			for (Audio.AudioLayer layer : group.getLayersList()) {
				KeyPosition<?> key = AudioLayerPitch.capturedKeyPosition(layer);
				File f = key == null ? null : fileOf(layer);
				if (f != null) pitches.put(f, key);
			}
		}
		return pitches;
	}

	/**
	 * Adds a group: copies each layer's WAV (as {@code wavSource} gives it) into the library,
	 * to the file {@code naming} gives or else to a free name after the layer id in the root,
	 * adds it to the library, and stores the group with its layers referring to the sounds.
	 *
	 * @return the key of the stored group, or empty when a layer has no readable WAV (then
	 *         nothing is stored)
	 */
	public Optional<String> includeGroup(Audio.AudioLayerGroup group,
										 Function<Audio.AudioLayer, File> wavSource,
										 Function<Audio.AudioLayer, File> naming) {
		Map<Audio.AudioLayer, File> sources = new LinkedHashMap<>();
		for (Audio.AudioLayer layer : group.getLayersList()) {
			File source = wavSource.apply(layer);
			if (source == null || !source.isFile()) {
				warn("No audio for layer " + layer.getLayerId() + " of group " + group.getKey());
				return Optional.empty();
			}
			sources.put(layer, source);
		}

		String key = group.getKey().isEmpty() ? KeyUtils.generateKey() : group.getKey();
		Audio.AudioLayerGroup.Builder stored = group.toBuilder().clearLayers().setKey(key);

		for (Map.Entry<Audio.AudioLayer, File> e : sources.entrySet()) {
			Audio.AudioLayer layer = e.getKey();
			File named = naming == null ? null : naming.apply(layer);
			File target = named != null ? named : available(layer.getLayerId().isEmpty() ? "layer" : layer.getLayerId());

			try {
				if (!e.getValue().getCanonicalFile().equals(target.getCanonicalFile())) {
					Files.createDirectories(target.getAbsoluteFile().getParentFile().toPath());
					Files.copy(e.getValue().toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			} catch (IOException ex) {
				warn("Unable to copy " + e.getValue() + " into the library", ex);
				return Optional.empty();
			}

			String id = library.getDetailsForFileNow(target.getPath(), true)
					.map(WaveDetails::getIdentifier)
					.orElseGet(() -> new FileWaveDataProvider(target).getIdentifier());
			stored.addLayers(layer.toBuilder().setAudioRef(id));
		}

		store.put(stored.build());
		return Optional.of(key);
	}

	/** A free file in the root named after the given stem. */
	private File available(String stem) {
		String name = stem.replaceAll("[/\\\\]", "_");
		File f = new File(root, name + ".wav");
		for (int i = 0; f.exists(); i++) f = new File(root, name + "_" + i + ".wav");
		return f;
	}

	private static Path canonical(File f) {
		if (f == null) return null;
		try {
			return f.getCanonicalFile().toPath();
		} catch (IOException e) {
			return f.getAbsoluteFile().toPath().normalize();
		}
	}
}
