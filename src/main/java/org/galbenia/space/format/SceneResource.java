/*
 * Wraps an in-memory Scene as a Resource, the same way MeshResource wraps a mesh. It stores the
 * scene, a settable URI and a fresh Permissions, and returns the scene from getData and getScene.
 * Every load, send, save and stream call throws the exception from MeshResource.unserializable.
 */
package org.galbenia.space.format;

import io.galbenia.resource.IOStreams;
import io.galbenia.resource.Permissions;
import io.galbenia.resource.Resource;

import java.io.InputStream;

import org.galbenia.color.ShadableSurface;
import org.galbenia.space.Scene;

public class SceneResource<T extends ShadableSurface> implements Resource<Scene<T>> {
	private final Scene<T> scene;
	private final Permissions permissions;

	private String uri;

	public SceneResource(Scene<T> scene) {
		this.scene = scene;
		this.permissions = new Permissions();
	}

	@Override
	public void load(byte[] data, long offset, int len) { throw MeshResource.unserializable(); }

	@Override
	public void load(IOStreams io) { throw MeshResource.unserializable(); }

	@Override
	public void loadFromURI() { throw MeshResource.unserializable(); }

	@Override
	public void send(IOStreams io) { throw MeshResource.unserializable(); }

	@Override
	public void saveLocal(String file) { throw MeshResource.unserializable(); }

	@Override
	public String getURI() { return uri; }

	@Override
	public void setURI(String uri) { this.uri = uri; }

	@Override
	public Scene<T> getData() { return getScene(); }

	public Scene<T> getScene() { return scene; }

	/**
	 * Throws rather than returning null, so a caller that tries to stream the scene fails at once
	 * with the conversion hint.
	 */
	@Override
	public InputStream getInputStream() { throw MeshResource.unserializable(); }

	@Override
	public Permissions getPermissions() { return permissions; }
}
