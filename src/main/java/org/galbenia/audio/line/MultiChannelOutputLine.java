/*
 * Shares one many-channel device line among several stereo outputs. View i plays on the device's
 * channels 2i+1 and 2i+2 (pair i+1). Each view's frames wait in a queue; the device is written
 * as soon as every view that has written holds frames, with as many frames as the shortest
 * queue, so views that write at the same pace play in step. A view that stops writing does not
 * hold the others back for long: once another view is more than a device buffer ahead, the
 * frames it lacks are played as silence.
 */
package org.galbenia.audio.line;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.galbenia.collect.PackedCollection;

/**
 * A device line whose stereo pairs are written through separate views.
 */
public class MultiChannelOutputLine implements OutputLine {
	private final OutputLine device;
	private final List<View> views;

	/**
	 * Shares a device line among stereo views.
	 *
	 * @param device the line on all of the device's channels
	 */
	public MultiChannelOutputLine(OutputLine device) {
		this.device = device;
		this.views = new ArrayList<>();
		for (int i = 0; i < Math.max(1, device.getChannels() / 2); i++) {
			views.add(new View(i));
		}
	}

	/**
	 * The stereo view of a pair of the device's channels.
	 *
	 * @param index the view, 0 for channels 1-2, 1 for channels 3-4, and so on
	 * @return the view
	 * @throws IndexOutOfBoundsException when the device has no such pair
	 */
	public OutputLine getView(int index) {
		return views.get(index);
	}

	/** The device's sample rate. */
	@Override
	public int getSampleRate() {
		return device.getSampleRate();
	}

	/** The device's channel count. */
	@Override
	public int getChannels() {
		return device.getChannels();
	}

	/** The device's buffer size. */
	@Override
	public int getBufferSize() {
		return device.getBufferSize();
	}

	/**
	 * Writes all channels of the device directly, after any frames the views have already sent.
	 *
	 * @param sample the frames, shaped {@code [frames]} or {@code [channels, frames]}
	 */
	@Override
	public synchronized void write(PackedCollection sample) {
		device.write(sample);
	}

	/** Closes the device line. */
	@Override
	public synchronized void destroy() {
		device.destroy();
	}

	/** Queues a view's frames and writes the device as far as the queues allow. */
	private synchronized void queue(View view, PackedCollection sample) {
		Frames frames = new Frames(sample);
		view.append(frames);
		view.writing = true;

		int ready = Integer.MAX_VALUE;
		int ahead = 0;
		for (View v : views) {
			if (!v.writing) continue;
			ready = Math.min(ready, v.length);
			ahead = Math.max(ahead, v.length);
		}

		int deviceFrames = Math.max(1, device.getBufferSize() / Math.max(1, device.getChannels()));
		int count = ahead - ready > deviceFrames ? ahead - deviceFrames : ready;
		if (count > 0) flush(count);
	}

	/** Writes the first count frames of every queue to the device, silence where a queue is short. */
	private void flush(int count) {
		int channels = device.getChannels();
		PackedCollection out = new PackedCollection(channels, count);
		double[] values = new double[channels * count];

		for (View v : views) {
			for (int side = 0; side < 2; side++) {
				int channel = 2 * v.index + side;
				if (channel >= channels) continue;
				System.arraycopy(v.queue[side], 0, values, channel * count, Math.min(count, v.length));
			}

			v.drop(count);
		}

		out.setMem(0, values);
		device.write(out);
	}

	/** The stereo view of one pair of the device's channels. */
	private final class View implements OutputLine {
		private final int index;
		private double[][] queue = new double[2][0];
		private int length;
		private boolean writing;

		View(int index) {
			this.index = index;
		}

		@Override
		public int getSampleRate() {
			return device.getSampleRate();
		}

		@Override
		public int getBufferSize() {
			return device.getBufferSize() / Math.max(1, device.getChannels()) * 2;
		}

		@Override
		public void write(PackedCollection sample) {
			queue(this, sample);
		}

		/** Stops waiting for this view; its queued frames are dropped. */
		@Override
		public void destroy() {
			synchronized (MultiChannelOutputLine.this) {
				writing = false;
				length = 0;
			}
		}

		/** Adds frames to the end of the queue. */
		void append(Frames frames) {
			int needed = length + frames.frames();
			if (needed > queue[0].length) {
				int capacity = Math.max(needed, queue[0].length * 2);
				queue[0] = Arrays.copyOf(queue[0], capacity);
				queue[1] = Arrays.copyOf(queue[1], capacity);
			}

			for (int f = 0; f < frames.frames(); f++) {
				queue[0][length + f] = frames.value(0, f);
				queue[1][length + f] = frames.value(1, f);
			}

			length = needed;
		}

		/** Removes the first count frames, or all of them when fewer are queued. */
		void drop(int count) {
			int remove = Math.min(count, length);
			for (int side = 0; side < 2; side++) {
				System.arraycopy(queue[side], remove, queue[side], 0, length - remove);
			}

			length -= remove;
		}
	}
}
