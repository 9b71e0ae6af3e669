/*
 * Tests a stream's player: it plays a sample into the line of its mode and seeks, a reset opens
 * the direct line anew, and the scheduler counts the buffer gap and the underruns that make
 * degraded mode.
 */
package org.galbenia.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.galbenia.audio.data.WaveData;
import org.galbenia.audio.line.OutputLine;
import org.galbenia.collect.PackedCollection;
import org.galbenia.studio.stream.AudioStreamManager;
import org.junit.Test;

/**
 * Tests {@link StreamingAudioPlayer} and {@link PlayerOutputSchedule}.
 */
public class StreamingAudioPlayerTest {
	/** A line that keeps the left side of every block written to it. */
	static class Recording implements OutputLine {
		final List<double[]> blocks = new ArrayList<>();

		@Override
		public int getBufferSize() { return 4096; }

		@Override
		public void write(PackedCollection sample) {
			int frames = sample.getShape().length(1);
			blocks.add(sample.toArray(0, frames));
		}
	}

	@Test
	public void playsIntoTheLineOfItsModeAndSeeks() {
		PackedCollection ramp = new PackedCollection(1, 3000);
		for (int i = 0; i < 3000; i++) ramp.setMem(i, i / 3000.0);

		StreamingAudioPlayer stream = new AudioStreamManager(0, 1000)
				.createStream("s", 2, null, StreamingAudioPlayer.OutputMode.DIRECT);
		Recording device = new Recording();
		stream.setDirectOutput(device);
		stream.getPlayer().load(1, new WaveData(ramp, 1000));

		assertFalse(stream.pump()); // not playing yet
		stream.getPlayer().play();
		assertTrue(stream.pump());
		assertEquals(1023 / 3000.0, device.blocks.get(0)[1023], 1e-12);
		assertEquals(1.024, stream.getPlayer().getCurrentTime(), 1e-12);

		// 2.5 s is frame 2500: the block reads to the end of the sample and wraps to its start.
		stream.getPlayer().seek(2.5);
		stream.pump();
		assertEquals(2500 / 3000.0, device.blocks.get(1)[0], 1e-12);
		assertEquals(0.0, device.blocks.get(1)[500], 1e-12);
		assertEquals(0.524, stream.getPlayer().getCurrentTime(), 1e-12);
		assertTrue(stream.getBufferGap() > 0);

		// A reset opens the direct line anew; DAW mode writes to the shared line instead.
		Recording reopened = new Recording();
		stream.setLineSupplier(() -> reopened);
		assertTrue(stream.resetOutputLine());
		stream.pump();
		assertEquals(1, reopened.blocks.size());
		stream.setDawMode();
		stream.pump();
		assertEquals(1, reopened.blocks.size());
		assertEquals(2, device.blocks.size());
	}

	@Test
	public void countsTheBufferGapAndUnderruns() {
		long second = 1_000_000_000L;
		PlayerOutputSchedule s = new PlayerOutputSchedule(1000, 1000, () -> null);
		s.written(1000, 0);
		s.written(1000, second / 2);
		assertEquals(1500, s.getBufferGap(second / 2)); // 2000 written, 500 played
		assertEquals(0, s.getBufferGap(3 * second));    // all played, nothing waiting
		assertEquals(0.0, s.getBufferGapPercent(), 0.0); // no line

		// Each write after the line ran dry is an underrun; three in a row are degraded mode.
		s.written(1000, 3 * second);
		s.written(1000, 5 * second);
		assertFalse(s.isDegradedMode());
		s.written(1000, 7 * second);
		assertTrue(s.isDegradedMode());
		s.written(1000, 7 * second + second / 2); // on time again
		assertFalse(s.isDegradedMode());
	}
}
