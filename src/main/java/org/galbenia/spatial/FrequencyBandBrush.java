/*
 * A brush for frequency bands: each stroke lays its points across the brush radius in time (x)
 * but only within the bandwidth in frequency (y), so dragging it paints a band of steady
 * frequencies.
 */
package org.galbenia.spatial;

import java.util.ArrayList;
import java.util.List;

import org.galbenia.algebra.Vector;

/**
 * Paints a band of frequencies: wide in time, as tall as the bandwidth.
 */
public class FrequencyBandBrush extends SpatialBrushBase {
	private double bandwidth = 1.0;

	/** The height of the band along the frequency axis, in view units. */
	public double getBandwidth() { return bandwidth; }

	/** Sets the height of the band along the frequency axis. */
	public void setBandwidth(double bandwidth) { this.bandwidth = bandwidth; }

	@Override
	public List<SpatialValue<?>> stroke(Vector position, double pressure, double duration) {
		double amount = amount(pressure, duration);

		List<SpatialValue<?>> values = new ArrayList<>();
		for (int i = 0; i < pointCount(); i++) {
			double x = (2 * random.nextDouble() - 1) * getRadius();
			double y = (random.nextDouble() - 0.5) * bandwidth;
			values.add(new SpatialValue<>(
					new Vector(position.getX() + x, position.getY() + y, position.getZ()), amount));
		}
		return values;
	}
}
