/*
 * Mixes the samples of several players into stereo blocks. Each player slot holds a stereo sample
 * (mono samples play on both sides), a volume, a mute and a playback length (the sample is cut or
 * padded with silence to it); all slots play from one shared position, and the longest playback
 * length loops when looping is on. next(frames) gives the next block and moves the position on.
 */
package org.galbenia.studio;

import org.galbenia.collect.PackedCollection;

/**
 * A mixer of player slots.
 */
public class SampleMixer {
	private final double[][][] samples;
	private final double[] volumes;
	private final boolean[] muted;
	private final int[] playbackFrames;
	private double masterVolume = 1.0;
	private boolean looping = true;
	private long position;

	/**
	 * @param channels the number of player slots
	 */
	public SampleMixer(int channels) {
		samples = new double[channels][][];
		volumes = new double[channels];
		muted = new boolean[channels];
		playbackFrames = new int[channels];
		java.util.Arrays.fill(volumes, 1.0);
		java.util.Arrays.fill(playbackFrames, -1);
	}

	/** The number of slots. */
	public int getChannelCount() { return samples.length; }

	/**
	 * Loads a sample into a slot.
	 *
	 * @param index the slot
	 * @param data  shape [channels, frames] or [frames]; null empties the slot
	 */
	public synchronized void setSample(int index, PackedCollection data) {
		if (data == null) {
			samples[index] = null;
			return;
		}
		boolean mono = data.getShape().getDimensions() == 1;
		int rows = mono ? 1 : data.getShape().length(0);
		int frames = mono ? data.getShape().length(0) : data.getShape().length(1);
		double[][] s = new double[2][];
		for (int side = 0; side < 2; side++) s[side] = data.toArray(Math.min(side, rows - 1) * frames, frames);
		samples[index] = s;
	}

	/** The frames of a slot's sample, 0 when empty. */
	public synchronized int getSampleFrames(int index) {
		return samples[index] == null ? 0 : samples[index][0].length;
	}

	/** Sets how many frames a slot plays, or -1 for its whole sample. */
	public synchronized void setPlaybackFrames(int index, int frames) { playbackFrames[index] = frames; }

	/** The frames a slot plays. */
	public synchronized int getPlaybackFrames(int index) {
		return playbackFrames[index] < 0 ? getSampleFrames(index) : playbackFrames[index];
	}

	/** The longest playback of all slots, in frames. */
	public synchronized int getLength() {
		int max = 0;
		for (int i = 0; i < samples.length; i++) max = Math.max(max, getPlaybackFrames(i));
		return max;
	}

	/** Sets the volume of a slot. */
	public synchronized void setVolume(int index, double volume) { volumes[index] = volume; }

	/** Sets the volume of the mix. */
	public synchronized void setMasterVolume(double volume) { masterVolume = volume; }

	/** Mutes or unmutes a slot. */
	public synchronized void setMuted(int index, boolean mute) { muted[index] = mute; }

	/** True when a slot is muted. */
	public synchronized boolean isMuted(int index) { return muted[index]; }

	/** Sets whether playback loops over the longest slot. */
	public synchronized void setLooping(boolean looping) { this.looping = looping; }

	/** The position, in frames. */
	public synchronized long getPosition() { return position; }

	/** Moves to a position, in frames. */
	public synchronized void setPosition(long position) { this.position = Math.max(0, position); }

	/**
	 * The next block of the mix, moving the position on.
	 *
	 * @param frames the length of the block
	 * @return shape [2, frames]
	 */
	public synchronized PackedCollection next(int frames) {
		int length = getLength();
		double[] out = new double[2 * frames];
		for (int f = 0; f < frames; f++) {
			long p = position + f;
			if (looping && length > 0) p %= length;
			for (int i = 0; i < samples.length; i++) {
				if (samples[i] == null || muted[i] || p >= getPlaybackFrames(i) || p >= samples[i][0].length) continue;
				for (int side = 0; side < 2; side++) out[side * frames + f] += samples[i][side][(int) p] * volumes[i] * masterVolume;
			}
		}
		position += frames;
		if (looping && length > 0) position %= length;

		PackedCollection block = new PackedCollection(2, frames);
		block.setMem(0, out);
		return block;
	}
}
