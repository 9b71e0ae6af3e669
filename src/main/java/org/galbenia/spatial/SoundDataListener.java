/*
 * What a view implements to follow the sound selection: SoundDataHub calls selected when the
 * user picks a sound, published when a sound is placed in a numbered slot, setPlayMode when
 * playback switches between all published sounds and the selected one, and the transport calls
 * (play, pause, seek, togglePlay) and channel name updates. Only the two sound events must be
 * written; the rest do nothing unless a listener cares.
 */
package org.galbenia.spatial;

import java.util.List;
import java.util.function.Consumer;

/**
 * Receives sound selection, publication, play mode and transport events from a
 * {@link SoundDataHub}.
 */
public interface SoundDataListener {

	/** Which sounds playback covers. */
	enum PlayMode {
		/** Every published sound plays together. */
		ALL,
		/** Only the selected sound plays; the others are muted. */
		SELECTED
	}

	/**
	 * A sound was selected.
	 *
	 * @param d the sound, or null when the selection was cleared
	 */
	void selected(SoundData d);

	/**
	 * A sound was placed in a slot.
	 *
	 * @param index the slot
	 * @param d     the sound, or null when the slot was cleared
	 */
	void published(int index, SoundData d);

	/** The play mode changed. */
	default void setPlayMode(PlayMode mode) { }

	/** The names of the scene's channels changed. */
	default void updatedChannels(List<String> channels) { }

	/** Playback should start. */
	default void play() { }

	/** Playback should pause. */
	default void pause() { }

	/** Playback should move to the given time, in seconds. */
	default void seek(double time) { }

	/** Playback should start if paused, or pause if playing. */
	default void togglePlay() { }

	/**
	 * A listener that passes each selected sound to the given consumer and ignores every other
	 * event.
	 */
	static SoundDataListener onSelected(Consumer<SoundData> consumer) {
		return new SoundDataListener() {
			@Override
			public void selected(SoundData d) { consumer.accept(d); }

			@Override
			public void published(int index, SoundData d) { }
		};
	}
}
