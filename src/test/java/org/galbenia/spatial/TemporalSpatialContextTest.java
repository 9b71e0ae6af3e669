/*
 * Tests of the mapping between timeseries points and view positions: a context in measures
 * spreads its duration over the time width, places channel rows and frequencies along y and
 * layers along z, and inverts a position back to seconds, channel, layer and frequency; a context
 * without spatial frequency ignores the frequency. Also the frequency analysis of a slice of a
 * sound: only the frames of the slice, and only the cells above the threshold, become values.
 */
package org.galbenia.spatial;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.galbenia.algebra.Vector;
import org.galbenia.audio.data.WaveDetails;
import org.galbenia.collect.PackedCollection;
import org.junit.Test;

public class TemporalSpatialContextTest {
	private static final double E = 1e-9;

	@Test
	public void mapsTimeChannelLayerAndFrequency() {
		// A measure lasts 2 seconds, so 8 seconds are 4 measures spread over 360: 90 per measure.
		TemporalSpatialContext context = new TemporalSpatialContext(() -> 0.5, true);
		context.setDurationSeconds(8.0);
		assertEquals(4.0, context.getDuration(), E);

		double time = context.getSecondsToTime().applyAsDouble(4.0);
		Vector p = context.position(time, 1, 2, 0.25);
		// Channel row 1 starts at 60 + 10 = 70; frequency 0.25 of 60 adds 15.
		assertEquals(180.0, p.getX(), E);
		assertEquals(85.0, p.getY(), E);
		assertEquals(20.0, p.getZ(), E);

		TemporalSpatialContext.Coordinates back = context.inverse(p);
		assertEquals(4.0, back.time(), E);
		assertEquals(1.0, back.channel(), E);
		assertEquals(2.0, back.layer(), E);
		assertEquals(0.25, back.frequency(), E);

		// Without a duration a time unit takes 10; without spatial frequency y is the row alone.
		TemporalSpatialContext plain = new TemporalSpatialContext();
		Vector q = plain.position(3.0, 2, 0, 0.9);
		assertEquals(30.0, q.getX(), E);
		assertEquals(20.0, q.getY(), E);
		assertEquals(0.0, plain.inverse(q).frequency(), E);
		assertEquals(3.0, plain.seconds(q), E);
	}

	@Test
	public void sliceOfWaveDetailsGivesItsFramesAboveThreshold() {
		// 100 samples per second, 10 analysis frames per second: 4 frames of 2 bins.
		WaveDetails wave = new WaveDetails("tone", 100);
		wave.setFreqSampleRate(10.0);
		wave.setFreqChannelCount(1);
		wave.setFreqFrameCount(4);
		wave.setFreqBinCount(2);
		PackedCollection data = new PackedCollection(8);
		data.setMem(0, 9, 0, 0, 2, 3, 0, 0, 0);
		wave.setFreqData(data);

		// Samples 10 to 30 are frames 1 and 2.
		SpatialWaveDetails slice = new SpatialWaveDetails(wave, 10, 20);
		TemporalSpatialContext context = new TemporalSpatialContext(() -> 1.0, true);
		List<SpatialValue> values = slice.elements(context);

		// Frame 1 bin 1 (2.0) is frame 0 of the slice at the upper bin centre 0.75; frame 2
		// bin 0 (3.0) is 0.1 seconds in at 0.25. Frame 0 (9.0) lies outside the slice.
		assertEquals(2, values.size());
		assertEquals(2.0, values.get(0).getValue(), E);
		assertEquals(0.0, values.get(0).getPosition().getX(), E);
		assertEquals(45.0, values.get(0).getPosition().getY(), E);
		assertEquals(0.25, values.get(0).getTemperature(), E);
		assertEquals(3.0, values.get(1).getValue(), E);
		assertEquals(1.0, values.get(1).getPosition().getX(), E);
		assertEquals(15.0, values.get(1).getPosition().getY(), E);
		assertEquals(0.2, slice.getDuration(context), E);
	}
}
