/*
 * A pinhole camera carried by a rigid body, so that the camera can be placed and moved as a
 * physical object.
 */
package org.galbenia.primitives;

/**
 * A pinhole camera together with the rigid sphere that carries it.
 */
public class RigidBodyPinholeCamera {
	private final RigidSphere body;
	private final PinholeCameraAbsorber camera;

	/**
	 * The given camera carried by the given body.
	 */
	public RigidBodyPinholeCamera(RigidSphere body, PinholeCameraAbsorber camera) {
		this.body = body;
		this.camera = camera;
	}

	/** The body that carries the camera. */
	public RigidSphere getBody() { return body; }

	/** The camera. */
	public PinholeCameraAbsorber getCamera() { return camera; }
}
