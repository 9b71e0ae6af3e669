/*
 * Stores and reads the pitch a captured audio layer was played at. Capture tools know the MIDI
 * note they rendered; the library keeps keys of the piano keyboard (WesternChromatic, A0 to C8,
 * which MIDI notes 21 to 108 cover). This class turns a MIDI note into its key, a key into the
 * KeyPositionData a layer stores as captured_pitch (the key type's name and its position), and a
 * stored layer back into its key and its note name ("C4" for the key MIDI calls 60). A note
 * outside the keyboard has no key, and a layer without a pitch, or with one of another key type
 * or outside the keyboard, gives none back.
 */
package org.galbenia.studio.persistence;

import java.util.Optional;

import org.galbenia.audio.api.Audio;
import org.galbenia.audio.midi.MidiNotes;
import org.galbenia.audio.tone.KeyPosition;
import org.galbenia.audio.tone.WesternChromatic;

/**
 * The captured pitch of an {@link Audio.AudioLayer}, between MIDI notes, keyboard keys and the
 * stored form.
 */
public final class AudioLayerPitch {
	/** The MIDI note of the lowest key, A0. */
	private static final int LOWEST_MIDI_NOTE = 21;

	/** The type name stored for keys of the piano keyboard. */
	private static final String WESTERN_CHROMATIC = WesternChromatic.class.getSimpleName();

	private AudioLayerPitch() { }

	/**
	 * The key of the piano keyboard that a MIDI note sounds.
	 *
	 * @param midiNote the MIDI note number
	 * @return the key (MIDI 60 gives C4), or null when the note lies outside 21 to 108
	 */
	public static KeyPosition<?> midiToKeyPosition(int midiNote) {
		int position = midiNote - LOWEST_MIDI_NOTE;
		WesternChromatic[] keys = WesternChromatic.values();
		return position < 0 || position >= keys.length ? null : keys[position];
	}

	/**
	 * The stored form of a key: the name of its key type and its position.
	 *
	 * @param key the key
	 * @return the data to set as a layer's captured pitch
	 */
	public static Audio.KeyPositionData toKeyPositionData(KeyPosition<?> key) {
		Class<?> type = key instanceof Enum ? ((Enum<?>) key).getDeclaringClass() : key.getClass();
		return Audio.KeyPositionData.newBuilder()
				.setType(type.getSimpleName())
				.setPosition(key.position())
				.build();
	}

	/**
	 * The key a layer was captured at.
	 *
	 * @param layer the layer
	 * @return the key, or null when the layer stores no pitch, or one this class cannot read
	 */
	public static KeyPosition<?> capturedKeyPosition(Audio.AudioLayer layer) {
		if (layer == null || !layer.hasCapturedPitch()) return null;

		Audio.KeyPositionData data = layer.getCapturedPitch();
		if (!WESTERN_CHROMATIC.equals(data.getType())) return null;

		WesternChromatic[] keys = WesternChromatic.values();
		int position = data.getPosition();
		return position < 0 || position >= keys.length ? null : keys[position];
	}

	/**
	 * The name of the note a layer was captured at, as capture tools name notes.
	 *
	 * @param layer the layer
	 * @return the note name, e.g. "C4" or "F#2", or empty when the layer has no readable pitch
	 */
	public static Optional<String> capturedNoteName(Audio.AudioLayer layer) {
		KeyPosition<?> key = capturedKeyPosition(layer);
		return key == null ? Optional.empty()
				: Optional.of(MidiNotes.noteName(key.position() + LOWEST_MIDI_NOTE));
	}
}
