/*
 * Tests the realtime delivery of a captured phrase: the channels are averaged to a mono mix, and
 * the scheduler it builds writes that mix to the output line in blocks of the line's buffer size
 * (8192 samples over 2 channels: 4096 frames), silence after the phrase, then ends.
 */
package com.galbenia.audio.auhost.pipeline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.galbenia.audio.line.BufferedOutputScheduler;
import org.galbenia.audio.line.OutputLine;
import org.galbenia.collect.PackedCollection;
import org.junit.Test;

public class RealtimeSchedulerSinkTest {
	@Test
	public void deliversTheMonoMixToTheLine() throws Exception {
		RealtimeSchedulerSink sink = new RealtimeSchedulerSink(
				new float[][] {{0.25f, 0.5f, -0.5f}, {0.75f, 0.0f, -0.25f}}, 1000);
		List<double[]> written = new ArrayList<>();
		OutputLine line = new OutputLine() {
			@Override
			public void write(PackedCollection sample) { written.add(sample.toArray()); }

			@Override
			public void destroy() { }
		};

		BufferedOutputScheduler scheduler = sink.deliver(line);
		scheduler.start();
		scheduler.getCompletion().get(10, TimeUnit.SECONDS);

		assertEquals(1, written.size());
		assertEquals(4096, written.get(0).length);
		assertArrayEquals(new double[] {0.5, 0.25, -0.375, 0.0},
				java.util.Arrays.copyOf(written.get(0), 4), 1e-6);
	}
}
