/*
 * The schedule by which a player writes blocks to its output line, and the watch kept on it: each
 * block written is counted against the time the line takes to play it, which gives the buffer gap
 * (the frames written but not yet played). A write that finds everything before it played already
 * is an underrun; several in a row put the schedule in degraded mode until a block is on time
 * again or the schedule is reset.
 */
package org.galbenia.studio;

import java.util.function.Supplier;

import org.galbenia.audio.line.OutputLine;

/**
 * Block size, output line and buffer health of a player's writes.
 */
public class PlayerOutputSchedule {
	/** Underruns in a row that make degraded mode. */
	public static final int DEGRADED_UNDERRUNS = 3;

	/** The frames and rate of the blocks written. */
	public static class BufferDetails {
		private final int frames;
		private final int sampleRate;

		/**
		 * @param frames     frames per block
		 * @param sampleRate frames per second
		 */
		public BufferDetails(int frames, int sampleRate) {
			this.frames = frames;
			this.sampleRate = sampleRate;
		}

		/** Frames per block. */
		public int getFrames() { return frames; }

		/** Frames per second. */
		public int getSampleRate() { return sampleRate; }
	}

	/** The block buffer the player fills each tick. */
	public static class Buffer {
		private final BufferDetails details;

		/** @param details its frames and rate */
		public Buffer(BufferDetails details) { this.details = details; }

		/** Its frames and rate. */
		public BufferDetails getDetails() { return details; }
	}

	private final Buffer buffer;
	private final Supplier<OutputLine> line;
	private long start;
	private long written;
	private int underruns;

	/**
	 * @param frames     frames per block
	 * @param sampleRate frames per second
	 * @param line       gives the line written to at present, or null
	 */
	public PlayerOutputSchedule(int frames, int sampleRate, Supplier<OutputLine> line) {
		this.buffer = new Buffer(new BufferDetails(frames, sampleRate));
		this.line = line;
	}

	/** The block buffer. */
	public Buffer getBuffer() { return buffer; }

	/** The line written to, or null. */
	public OutputLine getOutputLine() { return line.get(); }

	/**
	 * Counts a block written to the line at the present time.
	 *
	 * @param frames the frames of the block
	 */
	public void written(int frames) { written(frames, System.nanoTime()); }

	/** Counts a block written at the given time (nanoseconds). */
	synchronized void written(int frames, long now) {
		if (written > 0 && played(now) >= written) {
			// Everything written before has been played: the line ran dry before this block.
			underruns++;
			start = now;
			written = 0;
		} else if (written == 0) {
			start = now;
		} else {
			underruns = 0;
		}

		written += frames;
	}

	private long played(long now) {
		return (now - start) * buffer.getDetails().getSampleRate() / 1_000_000_000L;
	}

	/** The frames written but not yet played, 0 when nothing is waiting. */
	public int getBufferGap() { return getBufferGap(System.nanoTime()); }

	/** The buffer gap at the given time (nanoseconds). */
	synchronized int getBufferGap(long now) {
		if (written == 0) return 0;
		return (int) Math.max(0, written - played(now));
	}

	/**
	 * The buffer gap as a percentage of the line's buffer, in frames; 0 without a line.
	 */
	public double getBufferGapPercent() {
		OutputLine out = getOutputLine();
		if (out == null) return 0;
		double bufferFrames = out.getBufferSize() / (double) Math.max(1, out.getChannels());
		return bufferFrames <= 0 ? 0 : 100.0 * getBufferGap() / bufferFrames;
	}

	/** True after {@link #DEGRADED_UNDERRUNS} underruns in a row. */
	public synchronized boolean isDegradedMode() { return underruns >= DEGRADED_UNDERRUNS; }

	/** Forgets the blocks written and the underruns, as for a new line. */
	public synchronized void reset() {
		written = 0;
		underruns = 0;
	}
}
