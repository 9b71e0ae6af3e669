/*
 * The sound of a note at any key: a recorded or generated sound that can be played at a target
 * key of a keyboard, under a tuning. Its duration and frames depend on the key it is played at.
 */
package org.galbenia.audio.notes;

import io.galbenia.relation.Producer;

import org.galbenia.audio.tone.KeyPosition;
import org.galbenia.audio.tone.KeyboardTuning;
import org.galbenia.collect.PackedCollection;

/**
 * Audio that can be played at a key.
 */
public interface NoteAudio {
	/**
	 * Sets the tuning that gives the frequencies of keys.
	 *
	 * @param tuning the tuning
	 */
	void setTuning(KeyboardTuning tuning);

	/**
	 * The sample rate of the audio at a key.
	 *
	 * @param target the key played
	 * @return frames per second
	 */
	int getSampleRate(KeyPosition<?> target);

	/**
	 * The length of the audio at a key.
	 *
	 * @param target the key played
	 * @return seconds
	 */
	double getDuration(KeyPosition<?> target);

	/**
	 * The frames of one channel of the audio at a key.
	 *
	 * @param target  the key played
	 * @param channel the channel
	 * @return a producer of a collection of shape [frames]
	 */
	Producer<PackedCollection> getAudio(KeyPosition<?> target, int channel);
}
