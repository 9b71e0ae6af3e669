package com.galbenia.audio.mcp;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;
import java.util.function.DoubleUnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.galbenia.audio.data.FileWaveDataProvider;
import org.galbenia.audio.data.WaveDataProvider;
import org.galbenia.audio.notes.NoteAudio;
import org.galbenia.audio.notes.NoteAudioProvider;
import org.galbenia.audio.tone.KeyboardTuning;
import org.galbenia.audio.tone.WesternChromatic;
import org.galbenia.music.data.ChannelInfo;
import org.galbenia.music.notes.FileNoteSource;
import org.galbenia.music.notes.NoteAudioChoice;
import org.galbenia.music.notes.NoteAudioContext;
import org.galbenia.music.notes.PatternNoteAudio;
import org.galbenia.music.notes.SimplePatternNote;

/**
 * A set of sounds that voices of a composed pattern are chosen between.
 *
 * <p>A note choice value {@code c} in {@code [0, 1)} plays sound
 * {@code floor(c * n)} of the {@code n} sounds the instrument supplies.
 * {@link #soundFor} performs the mapping on one value.</p>
 *
 * <p>{@link #toJson} describes an instrument so that each sound is listed
 * with the choice value at the middle of its range.</p>
 *
 * @see ComposedPattern
 */
public class PatternInstrument {
	/** The most sounds one error message lists, when the instrument has more. */
	private static final int LISTED_SOUNDS = 8;

	private final NoteAudioChoice choice;
	private final String description;
	private final boolean melodic;
	private final SampleLibrary library;
	/**
	 * The labels are computed once on first use; later changes to the choice's sources are not
	 * reflected.
	 */
	private List<String> cachedLabels;

	/**
	 * An instrument present in a scene.
	 *
	 * @param sceneInstrument the instrument, as the scene holds it
	 * @param library the library which names its samples
	 */
	public PatternInstrument(NoteAudioChoice sceneInstrument, SampleLibrary library) {
		this.choice = sceneInstrument;
		this.library = library;
		this.melodic = sceneInstrument.isMelodic();
		// The description is built after choice is set, because getName reads it.
		this.description = "instrument '" + getName() + "'";
	}

	/**
	 * An instrument named by a request, built from the library samples it names.
	 *
	 * <p>Every sample is given the root key the request gives.</p>
	 *
	 * @param library the library which resolves the samples
	 * @param samples the paths of the library samples the instrument plays
	 * @param rootKey the pitch the samples were recorded at
	 * @param tuning the tuning of the scene being composed
	 */
	public PatternInstrument(SampleLibrary library, List<String> samples,
								WesternChromatic rootKey, KeyboardTuning tuning) {
		// Sample-built instruments are never melodic by default; the request's melodic flag
		// overrides this.
		this.choice = new NoteAudioChoice("samples");
		this.library = library;
		this.melodic = false;
		this.description = "the " + samples.size() + " requested samples";
		samples.forEach(path ->
				choice.getSources().add(new FileNoteSource(library.resolve(path).getPath(), rootKey)));
		choice.setTuning(tuning);
	}

	/**
	 * Returns the id the scene gives this instrument's choice.
	 *
	 * @return the id
	 */
	public String getId() { return choice.getId(); }

	/**
	 * Returns the name a request refers to this instrument by.
	 *
	 * @return the name, or the id for an instrument which was never named
	 */
	public String getName() {
		return choice.getName() == null ? choice.getId() : choice.getName();
	}

	/**
	 * Returns true when renders of this instrument pitch notes to the scale
	 * unless the request says otherwise.
	 *
	 * @return true when melodic is the instrument's own way of rendering
	 */
	public boolean isMelodic() { return melodic; }

	/**
	 * Returns true when a name refers to this instrument, whether it refers to
	 * its name or to the id the scene gave it.
	 *
	 * @param idOrName the id or name asked for
	 * @return true when it refers to this instrument
	 */
	public boolean isNamed(String idOrName) {
		// equalsIgnoreCase returns false for a null name, so an unnamed choice matches only by its
		// id.
		return idOrName.equalsIgnoreCase(choice.getId()) || idOrName.equalsIgnoreCase(choice.getName());
	}

	/**
	 * Returns the name of the sound {@code floor(value * n)} of this
	 * instrument's {@code n} sounds.
	 *
	 * @param value a choice value offered by an {@code element} in the pattern
	 * @param where names the pattern construct which offered the value, for the
	 *              error message
	 * @return the name of the sound the value selects
	 * @throws PatternRequestException When the value is outside {@code [0, 1)}
	 */
	public String soundFor(double value, String where) {
		List<String> labels = soundLabels();
		// A NaN value fails both comparisons and is rejected, as is exactly 1.0.
		if (value >= 0 && value < 1) {
			// With 4 sounds, a choice of 0.6 gives (int)(2.4) = sound 2; an empty label list
			// throws IndexOutOfBoundsException here, not a request error.
			return labels.get((int) (value * labels.size()));
		} else {
			throw new PatternRequestException(where + " selects choice " + value +
					", but choices must be at least 0.0 and less than 1.0. " + this +
					" has " + labels.size() + " sounds and choice c plays sound" +
					" floor(c * " + labels.size() + "): " + describeSounds());
		}
	}

	/**
	 * Returns the context which builds the voices a note of this instrument
	 * plays from the instrument's own playable sounds.
	 *
	 * @param channel the channel the note plays on
	 * @param nextOnset when the notes after this one begin
	 * @return the context
	 */
	public NoteAudioContext audioContext(ChannelInfo.StereoChannel channel, DoubleUnaryOperator nextOnset) {
		return new NoteAudioContext(ChannelInfo.Voicing.MAIN, channel, playableSounds(), nextOnset);
	}

	/**
	 * Fails unless the instrument has playable sounds.
	 */
	public void checkPlayable() {
		// The result is discarded; the call exists only for the exception playableSounds throws
		// when none are valid.
		playableSounds();
	}

	/**
	 * Describes this instrument for a tool result.
	 *
	 * <p>The sounds are listed in order, each under the choice value a note
	 * selects it with (the middle of its range), so that the value a member
	 * chooses is readable from the listing itself.</p>
	 *
	 * @return a description of this instrument
	 */
	public ObjectNode toJson() {
		ObjectNode entry = JsonNodeFactory.instance.objectNode();
		entry.put("id", getId());
		entry.put("name", getName());
		entry.put("melodic", isMelodic());

		List<String> labels = soundLabels();
		ArrayNode sounds = entry.putArray("sounds");
		for (int i = 0; i < labels.size(); i++) {
			ObjectNode sound = sounds.addObject();
			// The value is the middle of sound i's range: with 4 sounds, sound 1 is listed at
			// 0.375, inside [0.25, 0.5).
			sound.put("choice", (i + 0.5) / labels.size());
			sound.put("sample", labels.get(i));
		}

		return entry;
	}

	@Override
	public String toString() { return description; }

	private List<PatternNoteAudio> playableSounds() {
		List<PatternNoteAudio> sounds = choice.getValidPatternNotes();
		if (sounds.isEmpty()) {
			throw new PatternRequestException(this + " has no playable samples; choose another"
					+ " instrument or name samples from list_samples");
		}

		return sounds;
	}

	/** The names of the instrument's sounds, in the order choices select them. */
	private List<String> soundLabels() {
		if (cachedLabels != null) {
			return cachedLabels;
		}

		List<PatternNoteAudio> sounds = choice.getValidPatternNotes();
		cachedLabels = IntStream.range(0, sounds.size()).mapToObj(i -> {
			// Only file-backed simple notes get a library path; any other sound is labelled by its
			// index.
			if (sounds.get(i) instanceof SimplePatternNote simple
					&& simple.getNoteAudio() instanceof NoteAudioProvider provider
					&& provider.getProvider() instanceof FileWaveDataProvider file) {
				return library.relativePath(file.getResourcePath());
			}

			return "sound " + i;
		}).collect(Collectors.toList());

		return cachedLabels;
	}

	private String describeSounds() {
		List<String> labels = soundLabels();
		int n = labels.size();
		// Only the first LISTED_SOUNDS ranges are spelled out, so that a large instrument's error
		// stays short.
		String listed = IntStream.range(0, Math.min(n, LISTED_SOUNDS))
				.mapToObj(i -> "[" + (double) i / n + ", " + (double) (i + 1) / n + ") " + labels.get(i))
				.collect(Collectors.joining("; "));
		return n > LISTED_SOUNDS ? listed + "; ... (call list_instruments for the rest)" : listed;
	}
}
