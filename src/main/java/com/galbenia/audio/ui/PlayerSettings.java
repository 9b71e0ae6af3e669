/*
 * Holds playback settings for one sound. Duration and loop length are stored directly, while file,
 * stems and wave data are read through the current SoundData, and each returns null when no sound
 * is set.
 */
package com.galbenia.audio.ui;

import java.util.List;

import org.galbenia.audio.data.WaveData;
import org.galbenia.spatial.SoundData;

public class PlayerSettings {
	private double duration;
	private SoundData sound;
	/**
	 * Boxed so that null can mean no loop length has been set.
	 */
	private Double loopLength;

	public PlayerSettings() {
		this(null);
	}

	public PlayerSettings(SoundData data) {
		setSoundData(data);
	}

	/**
	 * The key is the sound's file, so it is null while no sound is set.
	 */
	public String getKey() { return getFile(); }

	public String getFile() { return sound == null ? null : sound.getFile(); }

	public List<String> getStems() { return sound == null ? null : sound.getStemFiles(); }

	public WaveData getData() { return sound == null ? null : sound.getData(); }

	public double getDuration() { return duration; }
	public void setDuration(double duration) { this.duration = duration; }

	public SoundData getSoundData() { return sound; }
	public void setSoundData(SoundData sound) { this.sound = sound; }

	public Double getLoopLength() { return loopLength; }
	public void setLoopLength(Double loopLength) { this.loopLength = loopLength; }
}
