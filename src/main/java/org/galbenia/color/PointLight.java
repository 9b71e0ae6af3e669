/*
 * A light that shines from one point in every direction.
 */
package org.galbenia.color;

import java.beans.ConstructorProperties;

import org.galbenia.algebra.Vector;

/**
 * A light at one location, shining equally in every direction.
 */
public class PointLight implements Light {
	private final Vector location;

	/**
	 * A light at the given location.
	 */
	@ConstructorProperties({ "location" })
	public PointLight(Vector location) {
		this.location = location;
	}

	/** Where the light is. */
	public Vector getLocation() { return location; }
}
