/*
 * Tests of painting on the drawing canvas: a frequency region fills exactly its cells, values add
 * up so a second coat makes the drawing usable as a condition, the modified flag follows changes,
 * clearModified and clear, a brush dab at a view position lands in the bin the canvas maps it to,
 * values off the canvas are skipped, and a context without spatial frequency is refused.
 */
package com.galbenia.audio.sculpting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.galbenia.algebra.Vector;
import org.galbenia.collect.PackedCollection;
import org.galbenia.spatial.SpatialValue;
import org.galbenia.spatial.SphericalBrush;
import org.galbenia.spatial.TemporalSpatialContext;
import org.junit.Test;

public class DrawingCanvasPaintTest {
	private static final double E = 1e-9;

	/** 4 frames of 4 bins at 10 frames per second, in a context counting 2-second measures. */
	private final DrawingCanvas canvas = new DrawingCanvas("canvas", 4, 4, 100, 10.0);
	private final TemporalSpatialContext context = new TemporalSpatialContext(() -> 0.5, true);

	private double cell(int frame, int bin) {
		return canvas.getWave().getFreqData().toDouble(frame * 4 + bin);
	}

	@Test
	public void regionFillsItsCellsAndTracksModification() {
		assertFalse(canvas.isModified());
		// 0.1 s to 0.3 s are frames 1 and 2; centre 0.5 with width 0.5 covers bins 1 and 2.
		// Intensity e - 1 gives magnitude log(e) = 1.
		FrequencyRegion region = new FrequencyRegion(0.1, 0.3, 0.5, 0.5, Math.E - 1);
		assertEquals(4, canvas.applyValues(canvas.fill(region, context), context));

		PackedCollection data = canvas.getWave().getFreqData();
		assertEquals(4.0, data.doubleStream().sum(), E);
		assertEquals(1.0, cell(1, 1), E);
		assertEquals(1.0, cell(2, 2), E);
		assertTrue(canvas.isModified());
		// 1.0 is not above the drawn threshold; a second coat makes 2.0.
		assertFalse(canvas.isUsableAsCondition());
		canvas.applyValues(canvas.fill(region, context), context);
		assertEquals(2.0, cell(2, 1), E);
		assertTrue(canvas.isUsableAsCondition());

		canvas.clearModified();
		assertFalse(canvas.isModified());
		canvas.clear();
		assertTrue(canvas.isModified());
		assertEquals(0.0, data.doubleStream().sum(), E);
		assertFalse(canvas.isUsableAsCondition());

		// Clearing an empty canvas changes nothing.
		canvas.clearModified();
		canvas.clear();
		assertFalse(canvas.isModified());
	}

	@Test
	public void brushDabLandsWhereTheViewPositionMaps() {
		// View y 0 is the centre of the top bin; x 0.75 is 0.075 measures (10 per measure with no
		// duration set), which is 0.15 s: frame 1.
		SphericalBrush brush = new SphericalBrush();
		brush.setRadius(0.0);
		brush.setDensity(1);
		List<SpatialValue<?>> dab = brush.stroke(canvas.toCanvasPosition(new Vector(0.75, 0, 0)), 2.0, 2.0);
		// A dab before the canvas start is skipped.
		dab = new java.util.ArrayList<>(dab);
		dab.add(new SpatialValue<>(new Vector(-5.0, 10.0, 0.0), 7.0));

		assertEquals(1, canvas.applyValues(dab, context));
		assertEquals(2.0, cell(1, 3), E);
		assertEquals(2.0, canvas.getWave().getFreqData().doubleStream().sum(), E);
	}

	@Test(expected = IllegalArgumentException.class)
	public void regionNeedsSpatialFrequency() {
		canvas.fill(new FrequencyRegion(0.0, 0.1, 0.5, 0.1), new TemporalSpatialContext());
	}
}
