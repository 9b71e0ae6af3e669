/*
 * The sound a note of a pattern makes: a leaf sample, a choice among the samples of a channel, a
 * filtered layer, or a note mixing several of these. Each is played at a target key, and a choice
 * value is turned into a concrete sound by the audioSelection function the renderer supplies.
 */
package org.galbenia.music.notes;

import io.galbenia.relation.Factor;
import io.galbenia.relation.Producer;

import java.util.function.DoubleFunction;

import org.galbenia.audio.tone.KeyPosition;
import org.galbenia.audio.tone.KeyboardTuning;
import org.galbenia.collect.PackedCollection;

/**
 * Audio for a note of a pattern.
 */
public interface PatternNoteAudio {
	/**
	 * Sets the tuning of every sound under this one. Does nothing by default.
	 *
	 * @param tuning the tuning
	 */
	default void setTuning(KeyboardTuning tuning) { }

	/**
	 * Frames per second of the audio at a key.
	 *
	 * @param target         the key
	 * @param audioSelection turns a choice value into audio
	 */
	int getSampleRate(KeyPosition<?> target, DoubleFunction<PatternNoteAudio> audioSelection);

	/**
	 * The length of the audio at a key, in seconds.
	 *
	 * @param target         the key
	 * @param audioSelection turns a choice value into audio
	 */
	double getDuration(KeyPosition<?> target, DoubleFunction<PatternNoteAudio> audioSelection);

	/**
	 * The whole audio of one channel at a key, unfiltered by the note's length.
	 *
	 * @param target         the key
	 * @param channel        the stereo channel index
	 * @param audioSelection turns a choice value into audio
	 * @return a producer of a collection of shape [frames]
	 */
	Producer<PackedCollection> getAudio(KeyPosition<?> target, int channel,
										DoubleFunction<PatternNoteAudio> audioSelection);

	/**
	 * The audio of one channel at a key, shaped for a note held for a given time.
	 *
	 * @param target          the key
	 * @param channel         the stereo channel index
	 * @param noteDuration    how long the note is held, in seconds
	 * @param automationLevel scales the audio, or null
	 * @param audioSelection  turns a choice value into audio
	 * @param offset          the first value is the frame of the note to start at, or null for 0
	 * @param frameCount      the most frames to return, or 0 or less for all of them
	 * @return a producer of a collection of shape [frames]
	 */
	Producer<PackedCollection> getAudio(KeyPosition<?> target, int channel,
										double noteDuration, Factor<PackedCollection> automationLevel,
										DoubleFunction<PatternNoteAudio> audioSelection,
										PackedCollection offset, int frameCount);
}
