/*
 * A WaveDataProvider over audio already in memory, under a key that also serves as its
 * identifier. unload lets go of the audio, after which get returns null.
 */
package org.galbenia.audio.data;

/**
 * Supplies audio held in memory.
 */
public class DynamicWaveDataProvider implements WaveDataProvider {
	private final String key;
	private volatile WaveData data;
	private final int sampleRate;
	private final int count;
	private final int channelCount;

	/**
	 * @param key  the key (and identifier) of this audio
	 * @param data the audio
	 */
	public DynamicWaveDataProvider(String key, WaveData data) {
		if (data == null) throw new IllegalArgumentException("No audio for " + key);
		this.key = key;
		this.data = data;
		this.sampleRate = data.getSampleRate();
		this.count = data.getFrameCount();
		this.channelCount = data.getChannelCount();
	}

	@Override
	public String getKey() { return key; }

	@Override
	public int getSampleRate() { return sampleRate; }

	@Override
	public int getCount() { return count; }

	@Override
	public int getChannelCount() { return channelCount; }

	/** The audio, or null once it has been unloaded. */
	@Override
	public WaveData get() { return data; }

	/** Lets go of the audio; the counts stay as they were. */
	public void unload() { data = null; }
}
