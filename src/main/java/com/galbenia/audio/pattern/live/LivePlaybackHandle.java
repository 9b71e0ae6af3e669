package com.galbenia.audio.pattern.live;

/**
 * The channel-scoped gateway to a playback manager's live-loop operations.
 */
public interface LivePlaybackHandle {
	/** Begins a live loop of the given length; returns null if it cannot loop live. */
	LivePlaybackTarget beginLive(LiveChannelOwner owner, double loopSeconds);

	/** Updates the live loop length; returns false if it cannot loop live. */
	boolean updateLive(LiveChannelOwner owner, double loopSeconds);

	/** Ends the owner's live loop. */
	void endLive(LiveChannelOwner owner);

	/** Loads a rendered loop from the given file. */
	void loadPrepared(LiveChannelOwner owner, String wavPath);
}
