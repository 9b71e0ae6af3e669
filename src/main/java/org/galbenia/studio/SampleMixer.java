/*
 * Mixes the samples of several players into stereo blocks. Each player slot holds a row: a mono
 * buffer of fixed capacity that a loaded sample is copied into (stereo samples are mixed down to
 * one side, heard on both) and that live rendering may write into while it plays; the slot plays
 * the row read as it stands at each block. A slot also has a volume, a mute, a playback length (the
 * sample is cut or padded with silence to it) and a clock telling the frame of its row to be read next.
 * All slots play from one shared position, and the longest playback length loops when looping is
 * on. next(frames) gives the next block and moves the position on; last(slots) gives that block
 * again as heard from some slots only, for routing slots to separate devices.
 */
package org.galbenia.studio;

import java.util.Collection;

import org.galbenia.collect.PackedCollection;
import org.galbenia.graph.TimeCell;

/**
 * A mixer of player slots.
 */
public class SampleMixer {
	/**
	 * One slot: its row, the frames of the loaded sample in it, and its clock.
	 */
	public static class Sample {
		private PackedCollection row;
		private int frames;
		private final TimeCell clock = new TimeCell();

		/** The row, shape [1, capacity], or null before anything is loaded. */
		public PackedCollection getRow() { return row; }

		/** The frames of the loaded sample, 0 when empty. */
		public int getFrames() { return frames; }

		/** The clock: the frame of the row to be read next. */
		public TimeCell getClock() { return clock; }
	}

	private final Sample[] samples;
	private final int rowFrames;
	private final double[] volumes;
	private final boolean[] muted;
	private final int[] playbackFrames;
	private double masterVolume = 1.0;
	private boolean looping = true;
	private long position;
	private long lastStart;
	private int lastFrames;
	private int lastLoop;

	/**
	 * A mixer whose rows are as long as the samples loaded into them.
	 *
	 * @param channels the number of player slots
	 */
	public SampleMixer(int channels) {
		this(channels, 0);
	}

	/**
	 * @param channels  the number of player slots
	 * @param rowFrames the least capacity of each row; a longer sample gets a longer, new row
	 */
	public SampleMixer(int channels, int rowFrames) {
		samples = new Sample[channels];
		for (int i = 0; i < channels; i++) samples[i] = new Sample();
		this.rowFrames = Math.max(0, rowFrames);
		volumes = new double[channels];
		muted = new boolean[channels];
		playbackFrames = new int[channels];
		java.util.Arrays.fill(volumes, 1.0);
		java.util.Arrays.fill(playbackFrames, -1);
	}

	/** The number of slots. */
	public int getChannelCount() { return samples.length; }

	/** The slot of an index. */
	public Sample getSample(int index) { return samples[index]; }

	/**
	 * The row of a slot, made (empty, at the least capacity) if the slot has none yet.
	 *
	 * @return shape [1, capacity]
	 */
	public synchronized PackedCollection getRow(int index) {
		Sample s = samples[index];
		if (s.row == null) s.row = new PackedCollection(1, Math.max(1, rowFrames));
		return s.row;
	}

	/**
	 * Loads a sample into a slot, copying it into the slot's row (mixed down to mono). The row is
	 * kept when the sample fits in it, else replaced by a longer one.
	 *
	 * @param index the slot
	 * @param data  shape [channels, frames] or [frames]; null empties the slot
	 */
	public synchronized void setSample(int index, PackedCollection data) {
		Sample s = samples[index];
		if (data == null) {
			s.frames = 0;
			if (s.row != null) s.row.clear();
			return;
		}

		boolean mono = data.getShape().getDimensions() == 1;
		int rows = mono ? 1 : data.getShape().length(0);
		int frames = mono ? data.getShape().length(0) : data.getShape().length(1);
		double[] mix = new double[frames];
		for (int r = 0; r < rows; r++) {
			double[] side = data.toArray(r * frames, frames);
			for (int f = 0; f < frames; f++) mix[f] += side[f] / rows;
		}

		if (s.row == null || s.row.getMemLength() < frames) {
			s.row = new PackedCollection(1, Math.max(Math.max(1, rowFrames), frames));
		} else {
			s.row.clear();
		}

		s.row.setMem(0, mix);
		s.frames = frames;
	}

	/** The frames of a slot's sample, 0 when empty. */
	public synchronized int getSampleFrames(int index) { return samples[index].frames; }

	/** Sets how many frames a slot plays, or -1 for its whole sample. */
	public synchronized void setPlaybackFrames(int index, int frames) { playbackFrames[index] = frames; }

	/** The frames a slot plays. */
	public synchronized int getPlaybackFrames(int index) {
		return playbackFrames[index] < 0 ? getSampleFrames(index) : playbackFrames[index];
	}

	/** The longest playback of the slots holding a sample, in frames; an empty slot adds none. */
	public synchronized int getLength() {
		int max = 0;
		for (int i = 0; i < samples.length; i++) {
			if (samples[i].frames > 0) max = Math.max(max, getPlaybackFrames(i));
		}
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
	public synchronized void setPosition(long position) {
		this.position = Math.max(0, position);
		for (Sample s : samples) s.clock.setFrame(this.position);
	}

	/**
	 * The next block of the mix, moving the position on. A slot plays the frames of its row below
	 * both its playback length and its row's capacity; the slots' clocks are left at the new
	 * position.
	 *
	 * @param frames the length of the block
	 * @return shape [2, frames]
	 */
	public synchronized PackedCollection next(int frames) {
		lastStart = position;
		lastFrames = frames;
		lastLoop = looping ? getLength() : 0;
		PackedCollection block = last(null);

		position += frames;
		if (lastLoop > 0) position %= lastLoop;
		for (Sample s : samples) s.clock.setFrame(position);
		return block;
	}

	/**
	 * The block last given by {@link #next}, mixed from some slots only.
	 *
	 * @param slots the slots heard, or null for all
	 * @return shape [2, frames]
	 */
	public synchronized PackedCollection last(Collection<Integer> slots) {
		int frames = lastFrames;
		double[] out = new double[2 * frames];
		for (int f = 0; f < frames; f++) {
			long p = lastStart + f;
			if (lastLoop > 0) p %= lastLoop;
			for (int i = 0; i < samples.length; i++) {
				PackedCollection row = samples[i].row;
				if (row == null || muted[i] || p >= getPlaybackFrames(i) || p >= row.getMemLength()) continue;
				if (slots != null && !slots.contains(i)) continue;
				double v = row.toDouble((int) p) * volumes[i] * masterVolume;
				out[f] += v;
				out[frames + f] += v;
			}
		}

		PackedCollection block = new PackedCollection(2, frames);
		block.setMem(0, out);
		return block;
	}
}
