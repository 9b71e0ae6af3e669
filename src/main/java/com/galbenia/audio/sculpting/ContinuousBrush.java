/*
 * Wraps another SpatialBrush so that a jump between successive stroke positions is filled with
 * interpolated stamps. The previous position is kept between calls, reset clears it, and radius
 * and density pass straight through to the wrapped brush.
 */
package com.galbenia.audio.sculpting;

import java.util.ArrayList;
import java.util.List;

import org.galbenia.algebra.Vector;
import org.galbenia.spatial.SpatialBrush;
import org.galbenia.spatial.SpatialValue;

/**
 * A {@link SpatialBrush} decorator that fills in the gap between successive
 * strokes with evenly spaced stamps of the wrapped brush.
 *
 * <p>This decorator keeps the previous stroke position and, on each call,
 * generates {@code ceil(distance / spacing)} samples linearly interpolated
 * between the two endpoints. The spacing is half the wrapped brush's
 * {@code radius}, so the stamps overlap and produce a continuous stroke
 * rather than a scatter of disconnected stamps.</p>
 *
 * <p>A {@link #reset()} call clears the previous position so the next
 * stroke does not bridge across the gap.</p>
 *
 * @see SpatialBrush
 */
public class ContinuousBrush implements SpatialBrush {
	private final SpatialBrush brush;
	/**
	 * Position from the previous stroke call; null before the first call and after reset, which
	 * makes the next stroke a single stamp.
	 */
	private Vector last;

	/**
	 * Constructs a wrapper around the given brush.
	 *
	 * @param brush the base spatial brush to decorate
	 */
	public ContinuousBrush(final SpatialBrush brush) {
		this.brush = brush;
	}

	@Override
	public List<SpatialValue<?>> stroke(Vector position, double pressure, double duration) {
		Vector previous = last;
		// last is updated before any early return, so every call, including a single stamp, starts
		// the next segment.
		last = position;

		// Stamp spacing is half the brush radius so intermediate stamps
		// overlap. If the brush has no radius or the gap is already below
		// that, just stamp the current position.
		double spacing = brush.getRadius() / 2.0;
		Vector delta = previous == null ? null : position.subtract(previous);
		double distance = delta == null ? 0 : delta.length();
		if (spacing <= 0 || distance <= spacing) {
			return brush.stroke(position, pressure, duration);
		}

		// Example: radius 4 gives spacing 2, and a jump of 5 gives ceil(2.5) = 3 stamps at 1/3,
		// 2/3 and the end, each with a third of the duration; the previous point is not stamped
		// again.
		int steps = (int) Math.ceil(distance / spacing);
		List<SpatialValue<?>> values = new ArrayList<>();
		for (int i = 1; i <= steps; i++) {
			// The final step uses position itself, so rounding in the interpolation never shifts
			// the endpoint.
			Vector point = (i == steps)
					? position
					: previous.add(delta.multiply((double) i / steps));
			values.addAll(brush.stroke(point, pressure, duration / steps));
		}
		return values;
	}

	@Override
	public void reset() {
		last = null;
		brush.reset();
	}

	@Override
	public double getRadius() { return brush.getRadius(); }

	@Override
	public void setRadius(double radius) { brush.setRadius(radius); }

	@Override
	public double getDensity() { return brush.getDensity(); }

	@Override
	public void setDensity(double density) { brush.setDensity(density); }
}
