/*
 * A sound output device found through javax.sound.sampled: its name, the most channels it can
 * play at once, and the mixer that opens its lines. A device with more than two channels is
 * multi-channel, and its channels are offered in stereo pairs (1-2, 3-4, ...).
 */
package org.galbenia.audio.line;

import javax.sound.sampled.Mixer;

/**
 * An output device.
 *
 * @param name              the device's name
 * @param maxOutputChannels the most channels it plays at once
 * @param mixer             the mixer that opens its lines
 */
public record AudioDeviceInfo(String name, int maxOutputChannels, Mixer.Info mixer) {
	/**
	 * Whether the device has more than two output channels.
	 *
	 * @return true for three channels or more
	 */
	public boolean isMultiChannel() {
		return maxOutputChannels > 2;
	}

	/**
	 * The number of stereo pairs the device's channels make: 4 channels give 2 pairs, 5 give 2,
	 * and a mono or stereo device has 1.
	 *
	 * @return the pair count, at least 1
	 */
	public int getOutputPairCount() {
		return Math.max(1, maxOutputChannels / 2);
	}
}
