/*
 * A soft brush: each stroke lays its points with normally distributed offsets (standard deviation
 * half the radius) around the pointer, and each point's amount falls off with its distance as the
 * normal density does, so the centre gets most paint.
 */
package org.galbenia.spatial;

import java.util.ArrayList;
import java.util.List;

import org.galbenia.algebra.Vector;

/**
 * Paints a soft spot that fades from the pointer outwards.
 */
public class GaussianBrush extends SpatialBrushBase {
	@Override
	public List<SpatialValue<?>> stroke(Vector position, double pressure, double duration) {
		double sigma = getRadius() / 2.0;
		double amount = amount(pressure, duration);

		List<SpatialValue<?>> values = new ArrayList<>();
		for (int i = 0; i < pointCount(); i++) {
			Vector offset = new Vector(random.nextGaussian() * sigma,
					random.nextGaussian() * sigma, random.nextGaussian() * sigma);
			double d = offset.length();
			double falloff = sigma > 0 ? Math.exp(-d * d / (2 * sigma * sigma)) : 1.0;
			values.add(new SpatialValue<>(position.add(offset), amount * falloff));
		}
		return values;
	}
}
