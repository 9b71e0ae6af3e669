/*
 * Tests of the brushes the drawing toolbar offers: the harmonic brush paints the fundamental and
 * its multiples with amounts falling by the rolloff, and the sample brush refuses a sample without
 * frequency data and stamps a usable one at the pointer's time, each cell at its own frequency.
 */
package org.galbenia.spatial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.galbenia.algebra.Vector;
import org.galbenia.audio.data.WaveDetails;
import org.galbenia.collect.PackedCollection;
import org.junit.Test;

public class SpatialBrushTest {
	private static final double E = 1e-9;

	@Test
	public void harmonicBrushPaintsMultiplesWithRolloff() {
		HarmonicBrush brush = new HarmonicBrush();
		brush.setRadius(0.0);
		brush.setDensity(1);
		brush.setHarmonicCount(3);
		brush.setRolloff(0.5);

		List<SpatialValue<?>> values = brush.stroke(new Vector(4.0, 10.0, 0.0), 2.0, 0.5);
		assertEquals(3, values.size());
		for (int k = 1; k <= 3; k++) {
			SpatialValue<?> v = values.get(k - 1);
			assertEquals(4.0, v.getPosition().getX(), E);
			assertEquals(10.0 * k, v.getPosition().getY(), E);
			assertEquals(2.0 * Math.pow(0.5, k - 1), v.getValue(), E);
		}
	}

	@Test
	public void sampleBrushStampsItsSourceAtThePointer() {
		SampleBrush brush = new SampleBrush();
		brush.setContext(new TemporalSpatialContext());
		assertTrue(brush.stroke(new Vector(0, 0, 0), 1.0, 1.0).isEmpty());
		assertFalse(brush.setSource(new WaveDetails("silent", 100)));

		// Two frames of two bins at 10 frames per second; only 4.0 (frame 1, bin 0) is above
		// the threshold.
		WaveDetails sample = new WaveDetails("hit", 100);
		sample.setFreqSampleRate(10.0);
		sample.setFreqChannelCount(1);
		sample.setFreqFrameCount(2);
		sample.setFreqBinCount(2);
		PackedCollection data = new PackedCollection(4);
		data.setMem(0, 0.0, 0.1, 4.0, 0.0);
		sample.setFreqData(data);
		assertTrue(brush.setSource(sample));

		List<SpatialValue<?>> values = brush.stroke(new Vector(100.0, 7.0, 3.0), 0.5, 0.5);
		assertEquals(1, values.size());
		// Frame 1's centre is 0.15 s, 1.5 view units after the pointer; bin 0's centre 0.25 of 60.
		assertEquals(101.5, values.get(0).getPosition().getX(), E);
		assertEquals(15.0, values.get(0).getPosition().getY(), E);
		assertEquals(3.0, values.get(0).getPosition().getZ(), E);
		assertEquals(2.0, values.get(0).getValue(), E);
	}
}
