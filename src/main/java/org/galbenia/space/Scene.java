/*
 * A scene: a list of surfaces, with the lights that shine on them and the camera they are seen
 * from. It is a JavaBean, so java.beans.XMLEncoder writes it with its surfaces, lights and camera.
 */
package org.galbenia.space;

import java.util.ArrayList;
import java.util.List;

import org.galbenia.color.Light;
import org.galbenia.color.ShadableSurface;

/**
 * The surfaces of a scene, in order, with its lights and camera.
 *
 * @param <T> the type of the surfaces
 */
public class Scene<T extends ShadableSurface> extends ArrayList<T> {
	private static final long serialVersionUID = 1L;

	private final List<Light> lights = new ArrayList<>();
	private Camera camera;

	/**
	 * An empty scene with no lights and no camera.
	 */
	public Scene() { }

	/**
	 * The surfaces, as a list that does not change when the scene does.
	 */
	public List<T> getSurfaces() { return List.copyOf(this); }

	/**
	 * Adds a light to the scene.
	 */
	public void addLight(Light light) { lights.add(light); }

	/**
	 * The lights, in the order they were added, as a copy.
	 */
	public List<Light> getLights() { return new ArrayList<>(lights); }

	/**
	 * Replaces the lights with the given ones.
	 */
	public void setLights(List<Light> lights) {
		this.lights.clear();
		this.lights.addAll(lights);
	}

	/**
	 * The camera, or {@code null} if none is set.
	 */
	public Camera getCamera() { return camera; }

	/**
	 * Sets the camera.
	 */
	public void setCamera(Camera camera) { this.camera = camera; }
}
