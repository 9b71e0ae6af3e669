/*
 * The plain brush: each stroke lays its points uniformly in a ball of the brush radius around the
 * pointer, each with the same amount.
 */
package org.galbenia.spatial;

import java.util.ArrayList;
import java.util.List;

import org.galbenia.algebra.Vector;

/**
 * Paints an even ball around the pointer.
 */
public class SphericalBrush extends SpatialBrushBase {
	@Override
	public List<SpatialValue<?>> stroke(Vector position, double pressure, double duration) {
		List<SpatialValue<?>> values = new ArrayList<>();
		double amount = amount(pressure, duration);
		for (int i = 0; i < pointCount(); i++) {
			values.add(new SpatialValue<>(pointInBall(position, getRadius()), amount));
		}
		return values;
	}
}
