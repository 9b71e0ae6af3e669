/*
 * The generative sources the program can use as synthesizers for note audio, kept in the models
 * destination. Each source is registered under a name with a factory that, given the audio of a
 * note, makes a synthesizer for it or declines. Which sources are enabled is saved to and loaded
 * from the destination; getSynthesizer asks the enabled sources in the order they were registered.
 */
package org.galbenia.studio.persistence;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.galbenia.audio.notes.NoteAudio;
import org.galbenia.audio.sources.StatelessSource;

/**
 * Synthesizers from generative sources.
 */
public class GeneratedSourceLibrary {
	/** The file, in the destination, naming the enabled sources one per line. */
	public static final String SOURCES_FILE = "sources.txt";

	private final LibraryDestination destination;
	private final Map<String, Function<NoteAudio, StatelessSource>> sources = new LinkedHashMap<>();
	private final Set<String> disabled = new LinkedHashSet<>();

	/** A library kept in the given destination. */
	public GeneratedSourceLibrary(LibraryDestination destination) {
		this.destination = destination;
	}

	/** Registers a source under a name; it is enabled unless a saved setting disables it. */
	public synchronized void register(String name, Function<NoteAudio, StatelessSource> factory) {
		sources.put(name, factory);
	}

	/**
	 * Reads which sources are enabled: a saved list names them, and any registered source left
	 * out of it is disabled. With no saved list every source is enabled.
	 */
	public synchronized void load() {
		File f = new File(destination.getDirectory(), SOURCES_FILE);
		disabled.clear();
		if (!f.isFile()) return;

		try {
			Set<String> enabled = new LinkedHashSet<>(Files.readAllLines(f.toPath(), StandardCharsets.UTF_8));
			sources.keySet().stream().filter(n -> !enabled.contains(n)).forEach(disabled::add);
		} catch (IOException e) {
			throw new UncheckedIOException("Unable to read " + f, e);
		}
	}

	/** Saves the names of the enabled sources. */
	public synchronized void save() throws IOException {
		File f = new File(destination.getDirectory(), SOURCES_FILE);
		StringBuilder text = new StringBuilder();
		sources.keySet().stream().filter(n -> !disabled.contains(n)).forEach(n -> text.append(n).append('\n'));
		Files.writeString(f.toPath(), text.toString(), StandardCharsets.UTF_8);
	}

	/**
	 * A synthesizer for the given note audio from the first enabled source that makes one, or
	 * null when none does.
	 */
	public synchronized StatelessSource getSynthesizer(NoteAudio input) {
		for (Map.Entry<String, Function<NoteAudio, StatelessSource>> e : sources.entrySet()) {
			if (disabled.contains(e.getKey())) continue;
			StatelessSource s = e.getValue().apply(input);
			if (s != null) return s;
		}
		return null;
	}
}
