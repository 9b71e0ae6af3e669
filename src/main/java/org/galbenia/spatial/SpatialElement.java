/*
 * The base of everything placed in the 3D view of a spatial layout: an element has a position.
 * Groups (SpatialGroup) and values (SpatialValue) are elements; the viewer turns each element into
 * a JavaFX node with com.galbenia.javafx3d.SpatialElementProcessor.
 */
package org.galbenia.spatial;

import org.galbenia.algebra.Vector;

/**
 * An element of a spatial layout, placed at a position.
 */
public class SpatialElement {
	private Vector position;

	/** An element at the origin. */
	public SpatialElement() {
		this(new Vector(0.0, 0.0, 0.0));
	}

	/**
	 * An element at the given position.
	 */
	public SpatialElement(Vector position) {
		this.position = position == null ? new Vector(0.0, 0.0, 0.0) : position;
	}

	/** Where the element is placed. */
	public Vector getPosition() { return position; }

	/** Moves the element. */
	public void setPosition(Vector position) { this.position = position; }
}
