/*
 * A pinhole camera: light passes through a small round hole and falls on a film behind it. As a
 * scene's camera it gives the scene its viewpoint.
 */
package org.galbenia.primitives;

import java.beans.ConstructorProperties;

import org.galbenia.algebra.Vector;
import org.galbenia.space.Camera;

/**
 * A pinhole camera that takes in (absorbs) the light reaching its film. It looks along its
 * viewing direction, with its up direction towards the top of the picture.
 */
public class PinholeCameraAbsorber implements Camera {
	private final double pinholeRadius;
	private final double focalLength;
	private final Vector viewingDirection;
	private final Vector upDirection;

	/**
	 * A camera of the given pinhole radius, distance from pinhole to film, and directions.
	 */
	@ConstructorProperties({ "pinholeRadius", "focalLength", "viewingDirection", "upDirection" })
	public PinholeCameraAbsorber(double pinholeRadius, double focalLength,
								Vector viewingDirection, Vector upDirection) {
		this.pinholeRadius = pinholeRadius;
		this.focalLength = focalLength;
		this.viewingDirection = viewingDirection;
		this.upDirection = upDirection;
	}

	/** The radius of the pinhole. */
	public double getPinholeRadius() { return pinholeRadius; }

	/** The distance from the pinhole to the film. */
	public double getFocalLength() { return focalLength; }

	/** The direction the camera looks in. */
	public Vector getViewingDirection() { return viewingDirection; }

	/** The direction towards the top of the picture. */
	public Vector getUpDirection() { return upDirection; }
}
