/*
 * Adapts a PlayerSettingsManager to the LivePlaybackHandle contract. beginLive creates the player
 * if needed and wraps it in a row target. It then asks the settings manager to start live
 * playback, passing the row's length in seconds; updateLive and endLive delegate in the same way.
 * Each successful state change fires the channelChanged callback. That field is volatile, so a
 * callback set from one thread is seen by the thread that runs it.
 */
package com.galbenia.audio.pattern.live;

import com.galbenia.audio.PlayerSettingsManager;

import java.util.function.Function;

import org.galbenia.studio.ScheduledOutputAudioPlayer;

/**
 * The live-audition handle over a {@link PlayerSettingsManager}: the
 * live-playback decisions stay in the settings manager, and this hands out a
 * row target for the current player and runs the channel-changed callback
 * whenever the live state changes.
 */
public class PlayerLivePlaybackHandle implements LivePlaybackHandle {
	private final PlayerSettingsManager settings;
	private final Runnable ensurePlayer;
	/**
	 * Builds the row target for a player; the short constructor uses PlayerRowTarget's
	 * constructor, while the long one lets a caller supply another target.
	 */
	private final Function<ScheduledOutputAudioPlayer, LivePlaybackTarget> targets;
	private volatile Runnable channelChanged = () -> {};

	/**
	 * @param settings      The settings manager (live-playback policy)
	 * @param ensurePlayer  Creates the player on demand, before it is read
	 */
	public PlayerLivePlaybackHandle(PlayerSettingsManager settings, Runnable ensurePlayer) {
		this(settings, ensurePlayer, PlayerRowTarget::new);
	}

	/** Supplies the row target for a player through {@code targets}. */
	public PlayerLivePlaybackHandle(PlayerSettingsManager settings, Runnable ensurePlayer,
									Function<ScheduledOutputAudioPlayer, LivePlaybackTarget> targets) {
		this.settings = settings;
		this.ensurePlayer = ensurePlayer;
		this.targets = targets;
	}

	@Override
	public LivePlaybackTarget beginLive(LiveChannelOwner owner, double patternSeconds) {
		// Must run before getAudioPlayer is read; if the player is still null afterwards,
		// beginLive returns null without firing the callback.
		ensurePlayer.run();
		ScheduledOutputAudioPlayer player = settings.getAudioPlayer();
		if (player == null) return null;
		LivePlaybackTarget target = targets.apply(player);

		// Row length in seconds, for example 441000 frames at 44100 Hz gives 10.0; the cast avoids
		// integer division.
		double rowSeconds = (double) target.rowFrames() / target.sampleRate();

		// A null result means the settings manager refused live playback, so the new target is
		// dropped and listeners are not notified.
		if (settings.beginLive(owner, patternSeconds, rowSeconds) == null) {
			return null;
		}

		channelChanged.run();
		return target;
	}

	@Override
	public boolean updateLive(LiveChannelOwner owner, double patternSeconds) {
		boolean applied = settings.updateLive(owner, patternSeconds) != null;
		if (applied) channelChanged.run();
		return applied;
	}

	@Override
	public void endLive(LiveChannelOwner owner) {
		settings.endLive(owner);
		// Fires unconditionally, unlike updateLive, which notifies only when the update was
		// applied.
		channelChanged.run();
	}

	/** Sets the callback run when the live channel state changes; null installs a no-op. */
	public void setChannelChanged(Runnable channelChanged) {
		this.channelChanged = channelChanged == null ? () -> {} : channelChanged;
	}

	/** Loads the given file for the owner through the settings manager. */
	@Override
	public void loadPrepared(LiveChannelOwner owner, String file) {
		settings.loadPrepared(owner, file);
	}

	/**
	 * Shared ritual for anything that swaps the live player: release every live
	 * engagement, then destroy and recreate.
	 */
	public void replacePlayer(Runnable destroyOld, Runnable createNew) {
		settings.endAnyLive();
		destroyOld.run();
		createNew.run();
	}
}
