/*
 * A brush for painting into a spatial canvas: each stroke at a position, with a pressure and the
 * time the pointer spent there, gives the spatial values to add to the canvas. A brush has a
 * radius (its size in view units) and a density (how many values one stroke lays down); reset is
 * called when a new stroke begins.
 */
package org.galbenia.spatial;

import java.util.List;

import org.galbenia.algebra.Vector;

/**
 * Turns pointer positions into spatial values to paint.
 */
public interface SpatialBrush {

	/**
	 * The values laid down by the brush at a position.
	 *
	 * @param position the position, in canvas coordinates
	 * @param pressure how hard the brush is pressed, usually 1
	 * @param duration how long, in seconds, the pointer stayed at the position
	 */
	List<SpatialValue<?>> stroke(Vector position, double pressure, double duration);

	/** Forgets the previous stroke; called when a new stroke begins. */
	default void reset() { }

	/** The size of the brush, in view units. */
	double getRadius();

	/** Sets the size of the brush. */
	void setRadius(double radius);

	/** The number of values one stroke lays down. */
	double getDensity();

	/** Sets the number of values one stroke lays down. */
	void setDensity(double density);
}
