/*
 * Exposes channel 0 of a ScheduledOutputAudioPlayer as a fixed-length row of samples that live
 * rendering writes into. The row collection, sample rate and scheduler tick size are read once in
 * the constructor, so a player whose channel data is replaced needs a new target. readPosition
 * finds the mixer clock lazily, and write and read both clip their ranges to the end of the row.
 */
package com.galbenia.audio.pattern.live;

import org.galbenia.audio.data.WaveData;
import org.galbenia.collect.PackedCollection;
import org.galbenia.graph.TimeCell;
import org.galbenia.hardware.MemoryData;
import org.galbenia.io.ConsoleFeatures;
import org.galbenia.studio.ScheduledOutputAudioPlayer;

/**
 * The player-backed {@link LivePlaybackTarget}: the audio row is the data of
 * channel 0 of the scheduled player, and writes land directly in that
 * collection.
 *
 * Position is the frame of the channel's clock. The guard adds the
 * scheduler's tick size, which is captured at construction.
 */
public class PlayerRowTarget implements LivePlaybackTarget, ConsoleFeatures {
	/** The player channel whose row is used. */
	public static final int CHANNEL = 0;

	private final ScheduledOutputAudioPlayer player;
	private final PackedCollection row;
	private final int sampleRate;
	private final int schedulerTickFrames;
	private TimeCell clock;

	public PlayerRowTarget(ScheduledOutputAudioPlayer player) {
		this.player = player;

		WaveData data = player.getPlayer().getData(CHANNEL);
		this.row = data.getData();
		this.sampleRate = data.getSampleRate();
		// With no scheduler the tick counts as 0, so guardFrames returns only the render buffer
		// size.
		this.schedulerTickFrames = player.getScheduler() == null ? 0 :
				player.getScheduler().getBuffer().getDetails().getFrames();

		// Only logs, and only when an output line exists, since its buffer size is read from it.
		if (player.getScheduler() != null && player.getScheduler().getOutputLine() != null) {
			log("Live playback: output tick " + schedulerTickFrames +
					" frames, line buffer " + player.getScheduler().getOutputLine().getBufferSize() +
					" frames, buffer gap " + player.getBufferGap() + " frames");
		}
	}

	@Override
	public boolean isPlaying() {
		return player.isPlaying();
	}

	@Override
	public double readPosition() {
		// The clock is looked up on the first call and cached; while it cannot be found, the
		// position reads as 0.0 and the lookup is retried on the next call.
		if (clock == null) {
			clock = player.getMixer().getSample(CHANNEL).getClock();
		}
		return clock == null ? 0.0 : clock.getFrame();
	}

	@Override
	public double loopSeconds() {
		return player.getPlaybackDuration(CHANNEL);
	}

	@Override
	public int sampleRate() {
		return sampleRate;
	}

	@Override
	public int guardFrames(int renderBufferFrames) {
		// For example, a 1024-frame scheduler tick and a 512-frame render buffer give a guard of
		// 1536 frames.
		return schedulerTickFrames + renderBufferFrames;
	}

	@Override
	public int rowFrames() {
		return row.getMemLength();
	}

	@Override
	public void write(double[] source, int srcOffset, int rowIndex, int length) {
		// The length is clamped to the frames left after rowIndex: with a 1000-frame row, rowIndex
		// 900 and length 200, only 100 frames are written, and an index at or past the end writes
		// nothing.
		int n = Math.min(length, rowFrames() - rowIndex);
		if (n <= 0) return;
		// row.getOffset() is added because the collection's data begins at that position within
		// its memory.
		MemoryData.setMem(row.getMem(), row.getOffset() + rowIndex, source, srcOffset, n);
	}

	@Override
	public double[] read(int rowIndex, int length) {
		// The result always has the requested length; frames past the end of the row stay zero,
		// and an index beyond the end gives a count of 0.
		int n = Math.max(0, Math.min(length, rowFrames() - rowIndex));
		double[] out = new double[length];
		if (n > 0) {
			System.arraycopy(row.toArray(rowIndex, n), 0, out, 0, n);
		}
		return out;
	}
}
