/*
 * Checks that the views of a four-channel line play on their own stereo pair, that the device is
 * written only as far as every writing view has frames, and that a view more than a device buffer
 * behind is filled with silence.
 */
package org.galbenia.audio.line;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.galbenia.collect.PackedCollection;
import org.junit.Test;

public class MultiChannelOutputLineTest {
	/** A four-channel device with a buffer of two frames that keeps what is written to it. */
	private static class Device implements OutputLine {
		final List<PackedCollection> written = new ArrayList<>();

		@Override
		public int getChannels() { return 4; }

		@Override
		public int getBufferSize() { return 8; }

		@Override
		public void write(PackedCollection sample) { written.add(sample); }
	}

	private static PackedCollection stereo(double... leftThenRight) {
		PackedCollection c = new PackedCollection(2, leftThenRight.length / 2);
		c.setMem(0, leftThenRight);
		return c;
	}

	@Test
	public void pairsPlayInStep() {
		Device device = new Device();
		MultiChannelOutputLine line = new MultiChannelOutputLine(device);

		// Only view 0 has written: its frames go out at once on channels 1-2
		line.getView(0).write(stereo(1, 2, 3, 4));
		assertEquals(1, device.written.size());
		assertArrayEquals(new double[] { 1, 2, 3, 4, 0, 0, 0, 0 }, device.written.get(0).toArray(), 0);

		// View 1 starts: 1 frame waits for view 0
		line.getView(1).write(stereo(5, 6, 7, 8));
		line.getView(0).write(stereo(9, 10));
		assertArrayEquals(new double[] { 9, 10, 5, 7 }, device.written.get(1).toArray(), 0);

		// View 1 is now 3 frames ahead of view 0, more than the 2-frame device buffer: the frame
		// beyond the buffer goes out, with silence for view 0
		line.getView(1).write(stereo(11, 12, 13, 14));
		assertEquals(3, device.written.size());
		assertArrayEquals(new double[] { 0, 0, 6, 8 }, device.written.get(2).toArray(), 0);
	}
}
