/*
 * Keeps one PlayerSettings per channel of a ScheduledOutputAudioPlayer and pushes their playback
 * durations and mute flags into that player. Each assignment goes through loadPlayer, which loads
 * the audio and records its duration, and may then be given a power-of-two loop length in
 * measures. updateLevels converts every loop length to seconds using the scene's current tempo,
 * and it runs again after each tempo change, assignment, loop edit or play-mode change. Channel 0
 * can also be taken over by a LiveChannelOwner through the synchronized beginLive, updateLive,
 * loadPrepared and endLive methods, which compare owners by identity. setAudioPlayer must be
 * called before any assignment, because loading dereferences the player.
 */
package com.galbenia.audio;

import com.galbenia.audio.pattern.live.LiveChannelOwner;
import com.galbenia.audio.ui.PlayerSettings;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.stream.IntStream;

import org.galbenia.audio.data.WaveData;
import org.galbenia.collect.PackedCollection;
import org.galbenia.io.ConsoleFeatures;
import org.galbenia.spatial.SoundData;
import org.galbenia.spatial.SoundDataListener;
import org.galbenia.studio.AudioScene;
import org.galbenia.studio.ScheduledOutputAudioPlayer;

/**
 * Manages the configuration of the player stored in a {@link ScheduledOutputAudioPlayer}, specifically
 * tracking the file for each channel and listening to tempo changes in order to re-calculate loop
 * lengths.
 */
public class PlayerSettingsManager implements ConsoleFeatures {
	/**
	 * Supplies the tempo, measure size and sample rate; every measure-to-seconds conversion in
	 * getDuration reads it at call time.
	 */
	private AudioScene<?> scene;

	/**
	 * Channels 1 up to playerCount - 1 are the ones muted together in SELECTED mode; channel 0 is
	 * handled separately.
	 */
	private final int playerCount;
	/**
	 * Keyed by channel index. A channel with no entry gets no playback duration from updateLevels.
	 */
	private final Map<Integer, PlayerSettings> settings;
	private boolean autoLoop;
	/**
	 * Null until setAudioPlayer is called; updateLevels skips its work while this is null.
	 */
	private ScheduledOutputAudioPlayer out;
	/**
	 * Starts as null, which updateLevels treats like any mode other than SELECTED.
	 */
	private SoundDataListener.PlayMode playMode;

	/**
	 * Largest auto-loop length, in measures. Anything not fitting in {@value #MAX_AUTO_LOOP_MEASURES}
	 * measures gets no loop at all rather than being clamped.
	 */
	public static final double MAX_AUTO_LOOP_MEASURES = 32.0;
	/**
	 * Smallest auto-loop length, in measures (quarter of a measure).
	 */
	public static final double MIN_AUTO_LOOP_MEASURES = 0.25;
	/**
	 * Seconds subtracted from a recorded duration when choosing the loop length, so a tiny
	 * overhang does not force the next larger loop.
	 */
	public static final double AUTO_LOOP_OVERHANG_SECONDS = 0.05;

	// The current holder of channel 0 during a live run, and the settings installed for it.
	// `liveOwner`/`liveSettings` let the caller of a run end only its OWN takeover. Both are
	// guarded by `synchronized`. When the slot is not live, both stay null.
	private LiveChannelOwner liveOwner;
	private PlayerSettings liveSettings;

	/**
	 * Constructs a new {@link PlayerSettingsManager}.
	 *
	 * @param scene  The scene containing the music being played
	 * @param playerCount  The total number of players in the OutputAudioPlayer
	 * @param autoLoop  If true, new file assignments will automatically loop to have the same (or closest possible) duration
	 */
	public PlayerSettingsManager(AudioScene<?> scene, int playerCount, boolean autoLoop) {
		this.scene = scene;
		this.playerCount = playerCount;
		this.autoLoop = autoLoop;
		this.settings = new HashMap<>();

		// Loop lengths are stored in measures, so their length in seconds changes with tempo;
		// recomputing the playback durations keeps loops on the beat after a tempo change.
		this.scene.addTempoListener(t -> updateLevels());
	}

	/**
	 * Returns the total number of players in the OutputAudioPlayer
	 *
	 * @return The total number of players in the OutputAudioPlayer
	 */
	public int getPlayerCount() { return playerCount; }

	/**
	 * Returns the associated {@link ScheduledOutputAudioPlayer}.
	 *
	 * @return The associated {@link ScheduledOutputAudioPlayer}
	 */
	public ScheduledOutputAudioPlayer getAudioPlayer() { return out; }

	/**
	 * Assigns the specified {@link ScheduledOutputAudioPlayer} to be managed.
	 *
	 * @param player  The player to set
	 */
	public void setAudioPlayer(ScheduledOutputAudioPlayer player) { this.out = player; }

	/**
	 * Returns the saved {@link PlayerSettings} for the specified index.
	 *
	 * @param index  The index of the desired player
	 */
	public PlayerSettings getSettings(int index) { return settings.get(index); }

	/**
	 * Returns the {@link PlayerSettings} for the specified {@link SoundData}.
	 *
	 * @param data  The desired {@link SoundData}.
	 * @return  The {@link PlayerSettings} for the specified {@link SoundData},
	 * if present among the saved player settings or a new {@link PlayerSettings}
	 * otherwise, or null if data is null
	 */
	public PlayerSettings getSettings(SoundData data) {
		// A null data never reaches the stream filter; setSettings(int, SoundData) sends null to
		// clearSettings before calling this.
		if (data == null) {
			return null;
		}

		// The first saved entry whose sound data is equal is reused, so it keeps its loop length.
		// Otherwise a new PlayerSettings is returned that is not stored until setSettings puts it
		// in the map.
		return settings.values().stream()
				.filter(s -> Objects.equals(data, s.getSoundData()))
				.findFirst().orElse(new PlayerSettings(data));
	}

	/**
	 * Assigns the specified {@link SoundData} to the player on the specified index.
	 *
	 * @param index  The index of the player to assign
	 * @param data  The {@link SoundData} to assign, or null to clear the player
	 */
	public void setSettings(int index, SoundData data) {
		// A null data clears the channel rather than loading an empty PlayerSettings.
		if (data == null) {
			clearSettings(index);
		} else {
			setSettings(index, getSettings(data));
		}
	}

	/**
	 * Assigns the specified {@link PlayerSettings} to the player on the specified index.
	 *
	 * @param index  The index of the player to assign
	 * @param settings  The {@link PlayerSettings} to assign
	 */
	public void setSettings(int index, PlayerSettings settings) {
		// Loading comes first because it sets the duration that the auto-loop below is computed
		// from.
		loadPlayer(index, settings);

		// Only fills in a loop length that is missing, so one already set on reused settings is
		// kept. A duration too long for 32 measures sets it to null, which means no loop.
		if (autoLoop && settings.getLoopLength() == null) {
			settings.setLoopLength(autoLoopMeasures(settings.getDuration()));
		}

		this.settings.put(index, settings);
		updateLevels();
	}

	/**
	 * Removes any assignment for the player on the specified index.
	 *
	 * @param index  The index of the player to clear
	 */
	public void clearSettings(int index) {
		// Loading empty settings unloads the channel in the player before the map entry is
		// dropped; on channel 0 this also ends any live run.
		loadPlayer(index, new PlayerSettings());
		settings.remove(index);
		updateLevels();
	}

	/**
	 * Changes the {@link org.galbenia.spatial.SoundDataListener.PlayMode PlayMode} of the manager.
	 *
	 * @param mode  The PlayMode to set
	 */
	public void setPlayMode(SoundDataListener.PlayMode mode) {
		playMode = mode;
		updateLevels();
	}

	/**
	 * Sets the loop length of the player on the specified index to be
	 * the specified number of beats.
	 *
	 * @param index  The index of the desired player
	 * @param beats  The number of beats to loop
	 */
	public void setLoop(int index, double beats) {
		// Calls for a channel with no settings are ignored; updateLevels runs only when something
		// changed.
		if (settings.containsKey(index)) {
			settings.get(index).setLoopLength(beats);
			updateLevels();
		}
	}

	/**
	 * Removes any loop set for the player on the specified index.
	 *
	 * @param index  The index of the desired player
	 */
	public void clearLoop(int index) {
		if (settings.containsKey(index)) {
			settings.get(index).setLoopLength(null);
			updateLevels();
		}
	}

	/**
	 * Returns how many measures a recording of {@code durationSeconds} should loop for, or null when
	 * no power-of-two length from 0.25 to 32 measures can cover it. The smallest candidate whose
	 * duration is at least the recording (less the overhang) is chosen.
	 */
	public Double autoLoopMeasures(double durationSeconds) {
		// Example with a scene where getDuration(1) is 2 seconds and a recording of 3.02 s:
		// covered is 2.97, so the loop tries 0.25 (0.5 s), 0.5 (1 s), 1 (2 s) and stops at 2 (4
		// s), giving 2 measures.
		double covered = durationSeconds - AUTO_LOOP_OVERHANG_SECONDS;
		double note = MIN_AUTO_LOOP_MEASURES;
		// Doubling stops at 32 even when still short, so the check below can reject lengths that
		// no candidate covers. In the example above, anything over 64.05 s returns null.
		while (getDuration(note) < covered && note < MAX_AUTO_LOOP_MEASURES) {
			note *= 2.0;
		}
		// A duration at or below the overhang makes covered zero or negative, so 0.25 is returned.
		return (getDuration(note) >= covered) ? note : null;
	}
	/**
	 * Seizes channel 0 for a live run, paired with {@link #updateLive} on every pattern change and
	 * {@link #endLive} when the run ends. Returns the preview's loop length (or {@code null} when
	 * the pattern is too long or does not fit in the row).
	 *
	 * @param owner Whoever raised this takeover; {@link #updateLive} and {@link #endLive} refuse
	 *              anyone else so a second caller can't clobber the session
	 */
	public synchronized Double beginLive(LiveChannelOwner owner,
										 double patternSeconds,
										 double rowSeconds) {
		// Fails before any state changes, so the current live owner and channel 0 stay untouched.
		if (out == null) throw new IllegalStateException("No player exists to hand channel 0 to");

		// The pattern must fit both a loop length and the row. For example, with getDuration(1) =
		// 2 s, a 3 s pattern gives 2 measures (4 s), which is rejected for a 3.5 s row.
		Double loop = autoLoopMeasures(patternSeconds);
		// On this early return the current owner, if any, keeps the channel.
		if (loop == null || getDuration(loop) > rowSeconds) {
			return null;  // Nothing a preview can be done with
		}

		// A different owner holds the channel: stop it properly before taking over.
		if (liveOwner != null && liveOwner != owner) {
			stopLiveOwner();
		}

		// Channel 0 gets a one-element buffer at the scene's sample rate, and the file name and
		// stems are cleared, so nothing from the previous assignment plays until loadPrepared
		// supplies the material.
		out.load(0, new WaveData(new PackedCollection(1), scene.getSampleRate()));
		out.setFileString(null);
		out.setStems(null);

		// A fresh settings object is installed on each begin. endLive later compares it by
		// identity to decide whether channel 0's entry is still the live one.
		PlayerSettings live = new PlayerSettings();
		live.setDuration(patternSeconds);
		live.setLoopLength(loop);
		liveSettings = live;
		liveOwner = owner;
		// Written straight into the map without loadPlayer, because loadPlayer on channel 0 would
		// stop the live owner that was just installed.
		settings.put(0, live);

		updateLevels();
		return loop;
	}

	/**
	 * Refreshes the duration and loop length of the live slot to match the latest pattern. Returns
	 * null, leaving the settings untouched, when the caller is not the current owner or the pattern
	 * no longer fits any loop length.
	 */
	public synchronized Double updateLive(LiveChannelOwner owner, double patternSeconds) {
		// Identity checks keep a stale or foreign owner from changing the slot. With no live run,
		// liveSettings is null, so the call returns null even for a null owner.
		if (owner != liveOwner || liveSettings == null) return null;

		Double loop = autoLoopMeasures(patternSeconds);
		if (loop == null) return null;

		// The same settings object is mutated in place, so channel 0's map entry follows it
		// without another put.
		liveSettings.setDuration(patternSeconds);
		liveSettings.setLoopLength(loop);
		updateLevels();

		return loop;
	}

	/**
	 * Releases channel 0 if the specified owner holds it, removing the live settings and
	 * unloading the channel.
	 */
	public synchronized void endLive(LiveChannelOwner owner) {
		// A null owner is rejected first, so a call with null can never end a run.
		if (owner == null || owner != liveOwner) return;

		liveOwner = null;
		// The entry is removed only if it is still the live object. A different object stored at
		// key 0 is left in place.
		if (settings.get(0) == liveSettings) {
			settings.remove(0);
		}
		liveSettings = null;

		// Unloading channel 0 relies on the player; when none is set, only the bookkeeping is
		// cleared.
		if (out != null) {
			out.load(0, (WaveData) null);
		}
		updateLevels();
	}


	/**
	 * Loads {@code file} into channel 0 for the current live owner. The loop settings were already
	 * installed by {@link #beginLive} and {@link #updateLive}.
	 *
	 * @param owner Whoever raised this takeover
	 * @param file  Path of the prepared material
	 */
	public synchronized void loadPrepared(LiveChannelOwner owner, String file) {
		// Material from a caller that no longer owns the channel is dropped silently, so a late
		// load cannot overwrite a newer run.
		if (owner != liveOwner || out == null) return;

		out.load(0, file);
		updateLevels();
	}

	/** Whether a live owner holds channel 0 right now. */
	public synchronized boolean isLive() {
		return liveOwner != null;
	}

	/**
	 * Not synchronized itself. The synchronized callers hold the monitor, and endLive can re-enter
	 * it because Java monitors are reentrant.
	 */
	private void stopLiveOwner() {
		LiveChannelOwner owner = liveOwner;
		if (owner == null) return;

		// The owner is told to stop before its slot is released, and the local copy keeps the
		// reference after endLive sets liveOwner to null.
		owner.stopLive();
		endLive(owner);
	}

	/**
	 * Ends whatever owns channel 0 if anything does, stopping it via the owner. Does nothing
	 * when the channel is not live.
	 */
	public synchronized void endAnyLive() {
		stopLiveOwner();
	}

	/**
	 * Requires a player. With in-memory data it loads that data and takes its duration; otherwise
	 * it loads the file path and asks the player for the loaded sample's duration.
	 */
	protected void loadPlayer(int index, PlayerSettings settings) {
		// Runs before loading so the live owner is stopped and its settings are removed before the
		// new material replaces them.
		if (index == 0) {
			// A manual assignment to channel 0, whether clearing it or loading a new file,
			// ends any live run.
			stopLiveOwner();
		}

		final double duration;

		if (settings.getData() != null) {
			out.load(index, settings.getData());
			duration = settings.getData().getDuration();
		} else {
			out.load(index, settings.getFile());
			duration = out.getSampleDuration(index);
		}

		// Only channel 0 carries the file name and stems in the player; the other channels get
		// audio and a duration only.
		if (index == 0) {
			out.setFileString(settings.getFile());
			out.setStems(settings.getStems());

			log("playerStems=" + (settings.getStems() == null ? "null" : settings.getStems().size()));
		}

		// The measured duration is written back into the settings and used later as the playback
		// length when no loop is set.
		settings.setDuration(duration);
	}

	protected double getDuration(double note) {
		// Converts a length in measures to seconds using the scene's measure size and current
		// tempo, so the result changes whenever the tempo does.
		return scene.getTempo().l(scene.getMeasureSize() * note);
	}

	protected void updateLevels() {
		if (out == null) return;

		// In SELECTED mode every channel above 0 is muted and channel 0 always plays.
		boolean mute = playMode == SoundDataListener.PlayMode.SELECTED;
		// Outside SELECTED mode, channel 0 is muted when any other channel holds settings equal to
		// channel 0's, so the same sound does not play twice.
		boolean published = !mute &&
							settings.keySet().stream().filter(c -> c > 0)
								.map(settings::get)
								.anyMatch(key -> key.equals(settings.get(0)));

		// Channel 0 is muted when its settings also appear on another channel
		out.setMuted(0, published);
		// The lambda's settings parameter is one entry's value and hides the map field. A null
		// loop length plays the whole recorded duration; otherwise the loop in measures is
		// converted to seconds.
		settings.forEach((index, settings) -> {
			if (settings.getLoopLength() == null)
				out.setPlaybackDuration(index, settings.getDuration());
			else
				out.setPlaybackDuration(index, getDuration(settings.getLoopLength()));
		});
		// Channel 0 is excluded from this range; its mute flag was set above.
		IntStream.range(1, playerCount).forEach(i -> out.setMuted(i, mute));
	}
}
