package com.galbenia.audio.pattern.live;

/**
 * Implemented by an owner of a channel's live playback, so that starting
 * another live source can stop the previous one first.
 */
public interface LiveChannelOwner {

	/** Stops any live playback this owner started. */
	void stopLive();
}
