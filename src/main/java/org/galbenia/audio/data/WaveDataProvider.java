/*
 * A source of WaveData with its key, identifier, sample rate, frame and channel counts and
 * duration. get returns the audio at its own rate; get(rate) returns it at another rate,
 * resampled when the rates differ and unchanged when they match.
 */
package org.galbenia.audio.data;

import java.util.function.Supplier;

/**
 * Supplies audio as {@link WaveData}.
 */
public interface WaveDataProvider extends AudioDataProvider, Supplier<WaveData> {
	/** A key naming this source, unique among the sources in use. */
	String getKey();

	/** The identifier of the audio; by default the key. */
	@Override
	default String getIdentifier() { return getKey(); }

	/** The sample rate of the audio, in Hz. */
	int getSampleRate();

	/** The number of frames of the audio. */
	int getCount();

	/** The number of channels of the audio. */
	int getChannelCount();

	/** The length of the audio in seconds. */
	default double getDuration() {
		int rate = getSampleRate();
		return rate <= 0 ? 0.0 : getCount() / (double) rate;
	}

	/** The audio at its own sample rate, or null when it cannot be had. */
	@Override
	WaveData get();

	/**
	 * The audio at the given sample rate: the result of {@link #get()} when the rates match,
	 * otherwise a resampled copy.
	 */
	default WaveData get(int sampleRate) {
		WaveData data = get();
		if (data == null || data.getSampleRate() == sampleRate) return data;
		return data.resample(sampleRate);
	}
}
