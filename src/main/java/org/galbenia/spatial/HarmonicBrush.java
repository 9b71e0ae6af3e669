/*
 * A brush that paints a tone with its overtones: the pointer's height is read as a fundamental
 * frequency, and each stroke paints a ball at that height and at each of its multiples (2, 3, ...
 * times the height above the frequency origin), harmonic k getting rolloff^(k - 1) of the amount.
 */
package org.galbenia.spatial;

import java.util.ArrayList;
import java.util.List;

import org.galbenia.algebra.Vector;

/**
 * Paints a fundamental and its harmonics.
 */
public class HarmonicBrush extends SpatialBrushBase {
	private int harmonicCount = 4;
	private double rolloff = 0.5;

	/** The number of tones painted, the fundamental included. */
	public int getHarmonicCount() { return harmonicCount; }

	/** Sets the number of tones painted, the fundamental included. */
	public void setHarmonicCount(int harmonicCount) { this.harmonicCount = harmonicCount; }

	/** The factor by which each harmonic's amount falls from the one below. */
	public double getRolloff() { return rolloff; }

	/** Sets the factor by which each harmonic's amount falls from the one below. */
	public void setRolloff(double rolloff) { this.rolloff = rolloff; }

	@Override
	public List<SpatialValue<?>> stroke(Vector position, double pressure, double duration) {
		double amount = amount(pressure, duration);

		List<SpatialValue<?>> values = new ArrayList<>();
		for (int k = 1; k <= harmonicCount; k++) {
			Vector centre = new Vector(position.getX(), position.getY() * k, position.getZ());
			double weight = amount * Math.pow(rolloff, k - 1);
			for (int i = 0; i < pointCount(); i++) {
				values.add(new SpatialValue<>(pointInBall(centre, getRadius()), weight));
			}
		}
		return values;
	}
}
