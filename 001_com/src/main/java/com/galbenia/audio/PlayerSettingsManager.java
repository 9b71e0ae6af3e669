/*
 * Keeps a map from player index to PlayerSettings and pushes it onto a ScheduledOutputAudioPlayer.
 * Setting or clearing an index loads that player slot, records the clip's duration and then
 * recomputes loop lengths and mute states through updateLevels. updateLevels also runs on every
 * tempo change from the scene and does nothing until a player is set. loadPlayer uses the player
 * directly, so setAudioPlayer has to be called before setSettings or clearSettings.
 */
package com.galbenia.audio;

import com.galbenia.audio.ui.PlayerSettings;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.stream.IntStream;

import org.galbenia.io.ConsoleFeatures;
import org.galbenia.spatial.SoundData;
import org.galbenia.spatial.SoundDataListener;
import org.galbenia.studio.AudioScene;
import org.galbenia.studio.ScheduledOutputAudioPlayer;

public class PlayerSettingsManager implements ConsoleFeatures {
	private AudioScene<?> scene;

	private final int playerCount;
	private final Map<Integer, PlayerSettings> settings;
	private boolean autoLoop;

	private ScheduledOutputAudioPlayer out;
	private SoundDataListener.PlayMode playMode;

	public PlayerSettingsManager(AudioScene<?> scene, int playerCount, boolean autoLoop) {
		this.scene = scene;
		this.playerCount = playerCount;
		this.autoLoop = autoLoop;
		this.settings = new HashMap<>();
		this.scene.addTempoListener(t -> updateLevels());
	}

	public int getPlayerCount() { return playerCount; }

	public ScheduledOutputAudioPlayer getAudioPlayer() { return out; }

	public void setAudioPlayer(ScheduledOutputAudioPlayer player) {
		this.out = player;
	}

	public PlayerSettings getSettings(int index) {
		return settings.get(index);
	}

	/**
	 * Returns the first stored settings whose sound data equals data; if there is none, it returns
	 * a fresh PlayerSettings that is not stored until it is passed to setSettings.
	 */
	public PlayerSettings getSettings(SoundData data) {
		if (data == null) return null;

		return settings.values().stream()
				.filter(s -> Objects.equals(data, s.getSoundData()))
				.findFirst().orElse(new PlayerSettings(data));
	}

	public void setSettings(int index, SoundData data) {
		if (data == null) {
			clearSettings(index);
		} else {
			setSettings(index, getSettings(data));
		}
	}

	public void setSettings(int index, PlayerSettings settings) {
		loadPlayer(index, settings);

		// Starts at a quarter note and doubles until the note's duration covers the clip or the
		// note reaches 32. For example, if getDuration gives 0.5, 1, 2 and 4 seconds for 0.25,
		// 0.5, 1 and 2, a 3-second clip gets a loop of 2. A clip longer than 32 gets no loop.
		if (autoLoop && settings.getLoopLength() == null) {
			double note = 0.25;

			while (getDuration(note) < settings.getDuration() && note < 32) {
				note = note * 2;
			}

			settings.setLoopLength(getDuration(note) >= settings.getDuration() ?
					Double.valueOf(note) : null);
		}

		this.settings.put(index, settings);
		updateLevels();
	}

	public void clearSettings(int index) {
		loadPlayer(index, new PlayerSettings());
		settings.remove(index);
		updateLevels();
	}

	public void setPlayMode(SoundDataListener.PlayMode mode) {
		playMode = mode;
		updateLevels();
	}

	public void setLoop(int index, double beats) {
		if (settings.containsKey(index)) {
			settings.get(index).setLoopLength(beats);
			updateLevels();
		}
	}

	public void clearLoop(int index) {
		if (settings.containsKey(index)) {
			settings.get(index).setLoopLength(null);
			updateLevels();
		}
	}

	/**
	 * Data already in memory takes priority over the file. With a file, the duration is read back
	 * from the player after loading. Only slot 0 also receives the file string and stems.
	 */
	protected void loadPlayer(int index, PlayerSettings settings) {
		double duration;

		if (settings.getData() != null) {
			out.load(index, settings.getData());
			duration = settings.getData().getDuration();
		} else {
			out.load(index, settings.getFile());
			duration = out.getSampleDuration(index);
		}

		if (index == 0) {
			out.setFileString(settings.getFile());
			out.setStems(settings.getStems());
			log("playerStems=" + (settings.getStems() == null ? "null" : settings.getStems().size()));
		}

		settings.setDuration(duration);
	}

	protected double getDuration(double note) {
		return scene.getTempo().l(scene.getMeasureSize() * note);
	}

	/**
	 * Runs after every settings, loop or mode change, so playback durations always follow the
	 * current tempo.
	 */
	protected void updateLevels() {
		if (out == null) return;

		// In SELECTED mode, player 0 stays audible and all others are muted. Otherwise player 0 is
		// muted when any other index holds settings equal to index 0's. If index 0 has no
		// settings, nothing matches.
		boolean mute = playMode == SoundDataListener.PlayMode.SELECTED;
		boolean published = !mute && settings.keySet().stream()
				.filter(c -> c > 0)
				.map(settings::get)
				.anyMatch(p -> p.equals(settings.get(0)));
		out.setMuted(0, published);

		settings.forEach((index, player) -> {
			if (player.getLoopLength() == null) {
				out.setPlaybackDuration(index, player.getDuration());
			} else {
				out.setPlaybackDuration(index, getDuration(player.getLoopLength()));
			}
		});

		// Every index from 1 to playerCount − 1 is set, even indices with no settings.
		IntStream.range(1, playerCount).forEach(i -> out.setMuted(i, mute));
	}
}
