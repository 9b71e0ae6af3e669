/*
 * Controls of a player of audio: play, stop, seek, volume, and listeners told of the playing time.
 */
package org.galbenia.studio;

import io.galbenia.lifecycle.Destroyable;

import java.util.function.DoubleConsumer;

/**
 * A player of audio.
 */
public interface AudioPlayer extends Destroyable {
	/** Starts playing; false if there is nothing to play. */
	boolean play();

	/** Stops playing; false if it was not playing. */
	boolean stop();

	/** True while playing. */
	boolean isPlaying();

	/** True when audio is loaded. */
	boolean isReady();

	/** Moves to a time, in seconds. */
	void seek(double time);

	/** The playing time, in seconds. */
	double getCurrentTime();

	/** The length of the loaded audio, in seconds. */
	double getTotalDuration();

	/** Sets the volume, 0 to 1. */
	void setVolume(double volume);

	/** Adds a listener told of the playing time, in seconds, after each block played. */
	void addTimeListener(DoubleConsumer listener);
}
